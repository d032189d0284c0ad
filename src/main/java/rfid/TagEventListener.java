/*
 * Event listener with a single callback that receives a TagEvent.
 */
package rfid;

import java.util.EventListener;

public interface TagEventListener extends EventListener
{
	public void onTagsReported( TagEvent tagEvent );
}
