/*
 * Handles ACTION_FOUND broadcasts during a classic survey. It records each device by address in
 * the map given to setDevices and sends the device's name and address through the sink. The map
 * and the sink must both be set, and paused cleared, before it reports; other actions are ignored.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;

/**
 * Receives the devices that a classic survey finds. Unless paused, it puts each one in the
 * survey's map under its address and reports it on the sink.
 */
public class BluetoothDeviceFinder extends BroadcastReceiver {
    public EventChannel.EventSink eventSink;
    public HashMap<String, Object> devices;
    // Paused until a survey starts, so a stray broadcast finds no sink missing.
    public boolean paused = true;

    /**
     * What every survey reports of a device it finds: its name, and the address that connectTo
     * takes.
     */
    public static HashMap<String, Object> deviceInfo(String name, String address) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("name", name);
        info.put("address", address);
        return info;
    }

    public void setEventSink(EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    public void setDevices(HashMap<String, Object> devices) {
        this.devices = devices;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Paused is checked first, so nothing is read from the intent while idle.
        if (paused || !BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A device found again replaces its entry under the same address and is reported again,
        // unlike the BLE survey, which skips repeats.
        devices.put(device.getAddress(), device);
        eventSink.success(deviceInfo(device.getName(), device.getAddress()));
    }
}
