/*
 * Shared instance created on the first getInstance call, with its profile starting as
 * ReaderModel.WP_1170X05. hasFlag tests data against that profile's mask.
 */
package rfid;

public class Reader
{
    public ReaderModel profile;
    
    public static Reader instance;
    
    public Reader()
    {
        this.profile = ReaderModel.WP_1170X05;
    }
    
    public static Reader getInstance()
    {
        if( Reader.instance == null )
        {
            Reader.instance = new Reader();
        }
        return( Reader.instance );
    }
    
    /**
     * The test is > 0, so an AND result with its sign bit set is negative and gives false.
     */
    public boolean hasFlag( int data )
    {
        return( ( data & this.profile.getMask() ) > 0 );
    }
}
