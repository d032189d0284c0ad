package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports a classic survey's start (true) and end (false) on the sink, unless paused.
 */
public class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    public t3.c_2.b_2 eventSink;
    public boolean paused = true;

    public void setEventSink(t3.c_2.b_2 eventSink) {
        this.eventSink = eventSink;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (paused) {
            return;
        }
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
            eventSink.b(true);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            eventSink.b(false);
        }
    }
}
