/*
 * Handles adapter state broadcasts. The callback hears every one, paused or not, but only a switch
 * to STATE_OFF while unpaused is sent as an error on the sink.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;

import app.reader.RfidError;

/**
 * Calls the callback on every change of the adapter's state and, unless paused, reports on the sink
 * that Bluetooth went off.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    public EventChannel.EventSink eventSink;
    public boolean paused = true;
    public AdapterStateCallback callback;

    public void setEventSink(EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setCallback(AdapterStateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The callback runs before the pause check, so it must be set before any broadcast
        // arrives.
        callback.onStateChanged();
        // A missing EXTRA_STATE reads as -1, which never equals STATE_OFF, so such a broadcast
        // reports nothing.
        if (!paused && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
            RfidError error = RfidError.ADAPTER_BLUETOOTH_NOT_FOUND_ERROR;
            eventSink.error(error.getCode(), error.getMessage(), error.getDescription());
        }
    }
}
