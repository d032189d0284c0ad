/*
 * Turns ACL connect and disconnect broadcasts into callback calls. While listen has set a sink, it
 * also sends each new state's code on it. Any other action is ignored, and cancel only clears the
 * sink, so the callback keeps firing.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;

import app.reader.EvreTorPlugin.ConnectionState;

/**
 * Follows the classic Bluetooth link: calls the callback when it comes up or goes down and, while
 * listening, reports the new state's code on the sink.
 */
public class AclConnectionReceiver extends BroadcastReceiver {
    public EventChannel.EventSink eventSink;
    public ScanStateCallback callback;

    public void listen(Object arguments, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    public void cancel(int type) {
        this.eventSink = null;
    }

    public void setCallback(ScanStateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectionState state;
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            // The callback runs on every connect or disconnect even with no sink, so it must be
            // set before the first broadcast.
            callback.onConnected();
            state = ConnectionState.CONNECTED;
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            callback.onDisconnected();
            state = ConnectionState.DISCONNECTED;
        } else {
            return;
        }
        if (eventSink != null) {
            eventSink.success(state.getCode());
        }
    }
}
