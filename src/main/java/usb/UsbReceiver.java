/*
 * Broadcast receiver for USB attach and detach intents, which also relays link state set by its
 * owner. Results go to the event sink only while listen has set one and cancel has not cleared it.
 * The callback hears of every detach and every notify call. devices is the shared map of surveyed
 * devices, supplied through setDevices.
 */
package usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;

import app.reader.EvreTorPlugin.ConnectionState;
import app.reader.RfidError;
import bluetooth.BluetoothDeviceFinder;

/**
 * Follows USB devices and the USB link. While listening it reports an attached device as a survey
 * reports one, a detached one as DEVICE_DISCONNECTED, and the link's state codes from
 * notifyConnected and notifyDisconnected. A detached device leaves the surveyed devices, so it can
 * no longer be connected to, and the callback hears that the link went down.
 */
public class UsbReceiver extends BroadcastReceiver {
    public EventChannel.EventSink eventSink;
    public UsbStateCallback callback;
    public HashMap<String, Object> devices;

    public void listen(EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    /**
     * type is ignored; any cancel drops the sink.
     */
    public void cancel(int type) {
        this.eventSink = null;
    }

    public void setCallback(UsbStateCallback callback) {
        this.callback = callback;
    }

    public void setDevices(HashMap<String, Object> devices) {
        this.devices = devices;
    }

    public void notifyConnected() {
        // callback is used without a null check, so setCallback must come before any notify call
        // or detach broadcast.
        callback.onConnected();
        if (eventSink != null) {
            eventSink.success(ConnectionState.CONNECTED.getCode());
        }
    }

    public void notifyDisconnected() {
        callback.onDisconnected();
        if (eventSink != null) {
            eventSink.success(ConnectionState.DISCONNECTED.getCode());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            if (eventSink != null) {
                eventSink.success(BluetoothDeviceFinder.deviceInfo(device.getProductName(), device.getDeviceName()));
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            if (devices != null) {
                // The entry is keyed by the device name, the same string deviceInfo reports as the
                // address on attach.
                devices.remove(device.getDeviceName());
            }
            // Runs whether or not a sink is listening, and before the error is sent.
            callback.onDisconnected();
            if (eventSink != null) {
                RfidError error = RfidError.DEVICE_DISCONNECTED;
                // A detach goes out as an error event with code, message and description, not as a
                // success value.
                eventSink.error(error.getCode(), error.getMessage(), error.getDescription());
            }
        }
    }
}
