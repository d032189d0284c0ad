/*
 * Turns discovery start and finish broadcasts into true and false on the sink while unpaused,
 * giving a classic survey the same start and end events as the BLE one; other actions pass
 * silently.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;

/**
 * Reports a classic survey's start (true) and end (false) on the sink, unless paused.
 */
public class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    public EventChannel.EventSink eventSink;
    /**
     * Starts paused, so broadcasts before the first survey are ignored and need no sink.
     */
    public boolean paused = true;

    public void setEventSink(EventChannel.EventSink eventSink) {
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
            eventSink.success(true);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            eventSink.success(false);
        }
    }
}
