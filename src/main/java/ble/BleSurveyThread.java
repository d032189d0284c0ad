/*
 * Runs one BLE survey off the main thread and relays every result through the handler, so the sink
 * is only used there. It checks the adapter first, then reports true before BleReader.scan starts
 * and false from onScanFinished. Each new reader is recorded in the shared devices map, which also
 * lets repeat finds be skipped. stopRequested silences further finds, while cancelScan wakes the
 * waiting scan.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.reader.RfidError;
import ble.reader.BleReader;
import ble.reader.ScanListener;
import bluetooth.BluetoothDeviceFinder;

/**
 * Runs one BLE survey through BleReader.scan: reports its start (true) and end (false) on the sink,
 * and puts each reader found in devices under its address and reports it, until discoveryTime (ms)
 * has passed or cancelScan ends the scan.
 */
public class BleSurveyThread extends Thread {
    public final EventChannel.EventSink eventSink;
    public final AtomicBoolean stopRequested;
    public final long discoveryTime;
    public final Handler handler;
    public final Context context;
    public final HashMap<String, Object> devices;

    public BleSurveyThread(EventChannel.EventSink eventSink, AtomicBoolean stopRequested, long discoveryTime, Handler handler, Context context, HashMap<String, Object> devices) {
        this.eventSink = eventSink;
        this.stopRequested = stopRequested;
        this.discoveryTime = discoveryTime;
        this.handler = handler;
        this.context = context;
        this.devices = devices;
    }

    /**
     * Only wakes BleReader's scan waiter and leaves stopRequested alone, so finds that still
     * arrive are recorded unless the caller also raises that flag.
     */
    public void cancelScan() {
        BleReader.wakeScanWaiter();
    }

    /**
     * Errors are posted rather than sent because run executes on this thread, not the handler's.
     */
    public void report(RfidError error) {
        handler.post(() -> eventSink.error(error.getCode(), error.getMessage(), error.getDescription()));
    }

    @Override
    public void run() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A missing or disabled adapter ends the survey with an error, and neither start nor end
        // is reported.
        if (adapter == null || !adapter.isEnabled()) {
            report(RfidError.ADAPTER_BLUETOOTH_NOT_FOUND_ERROR);
            return;
        }
        // Reported before the scan starts, since its first results may come before onScanStarted.
        handler.post(() -> eventSink.success(true));
        try {
            BleReader.scan(discoveryTime, new ScanListener() {
                @Override
                public void onScanStarted() {
                }

                @Override
                public void onScanFinished() {
                    handler.post(() -> eventSink.success(false));
                }

                @Override
                public void onDeviceFound(BluetoothDevice device) {
                    // Repeats are dropped by address, so a device seen twice, or already in a map
                    // shared with an earlier survey, is reported once.
                    if (stopRequested.get() || devices.containsKey(device.getAddress())) {
                        return;
                    }
                    devices.put(device.getAddress(), device);
                    handler.post(() -> eventSink.success(BluetoothDeviceFinder.deviceInfo(device.getName(), device.getAddress())));
                }
            });
        } catch (SecurityException e) {
            report(RfidError.PERMISSION_BLUETOOTH_DENIED);
        }
    }
}
