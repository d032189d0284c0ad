/*
 * Background polling loop for USB serial devices, run on its own thread. Every sink call is posted
 * to handler, so events reach the sink on the handler's thread in posting order. The shared
 * devices map is written directly from this thread. Polling ends on the stop flag, the deadline or
 * an interrupt.
 */
package usb;

import android.content.Context;
import android.os.Handler;

import io.flutter.plugin.common.EventChannel;

import com.valrinor.VCPSerialPort.VCPSerialPort;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import bluetooth.BluetoothDeviceFinder;

/**
 * Runs one USB survey: reports its start (true) and end (false) on the sink and, until
 * discoveryTime (ms) has passed or a stop is requested, looks for virtual serial ports, putting
 * each new one in devices under its USB device name (the address connectTo takes) and reporting
 * it.
 */
public class UsbSurveyThread extends Thread {
    public final long discoveryTime;
    public final AtomicBoolean stopRequested;
    public final EventChannel.EventSink eventSink;
    public final Context context;
    public final Handler handler;
    public final HashMap<String, Object> devices;

    public UsbSurveyThread(long discoveryTime, AtomicBoolean stopRequested, EventChannel.EventSink eventSink, Context context, Handler handler, HashMap<String, Object> devices) {
        this.discoveryTime = discoveryTime;
        this.stopRequested = stopRequested;
        this.eventSink = eventSink;
        this.context = context;
        this.handler = handler;
        this.devices = devices;
    }

    @Override
    public void run() {
        // Posted before the deadline is computed, so listeners hear the start even when
        // discoveryTime is 0 and the loop never runs.
        handler.post(() -> eventSink.success(true));
        long end = System.currentTimeMillis() + discoveryTime;
        try {
            // The flag is checked once per pass, so a stop takes effect within one scan plus 100
            // ms.
            while (!stopRequested.get() && System.currentTimeMillis() < end) {
                for (VCPSerialPort port : VCPSerialPort.findVCPDevice(context)) {
                    String address = port.getUsbDeviceName();
                    // Ports already in the map, whether found in this survey or an earlier one,
                    // are not reported again.
                    if (!devices.containsKey(address)) {
                        devices.put(address, port);
                        String name = port.getDriverDevice().getProductName();
                        // name and address are fresh locals on each iteration, so each posted
                        // lambda sends its own port's values.
                        handler.post(() -> eventSink.success(BluetoothDeviceFinder.deviceInfo(name, address)));
                    }
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException ignored) {
        }
        // Always posted last, after every device report from this run.
        handler.post(() -> eventSink.success(false));
    }
}
