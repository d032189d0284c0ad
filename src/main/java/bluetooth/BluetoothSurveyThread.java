/*
 * Drives one classic discovery on its own thread. It checks the adapter, starts discovery, polls
 * every 20 ms until the deadline or stopRequested, then cancels discovery. Found devices and start
 * and end events come through the receivers, not through this class; failures are posted through
 * the handler to the discovery receiver's sink.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import app.reader.RfidError;

/**
 * Runs one classic survey: starts discovery, waits until discoveryTime (ms) has passed or a stop
 * is requested, then cancels discovery. The receivers report what discovery finds; a survey that
 * cannot start is reported through the discovery receiver's sink.
 */
public class BluetoothSurveyThread extends Thread {
    public final long discoveryTime;
    public final AtomicBoolean stopRequested;
    public final BluetoothDiscoveryReceiver discoveryReceiver;
    public final Handler handler;
    public final Context context;

    public BluetoothSurveyThread(long discoveryTime, AtomicBoolean stopRequested, BluetoothDiscoveryReceiver discoveryReceiver, Handler handler, Context context) {
        this.discoveryTime = discoveryTime;
        this.stopRequested = stopRequested;
        this.discoveryReceiver = discoveryReceiver;
        this.handler = handler;
        this.context = context;
    }

    /**
     * discoveryReceiver.eventSink is read when the post runs, so whichever sink is set at that
     * time gets the error.
     */
    public void report(RfidError error) {
        handler.post(() -> discoveryReceiver.eventSink.error(error.getCode(), error.getMessage(), error.getDescription()));
    }

    @Override
    public void run() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            report(RfidError.ADAPTER_BLUETOOTH_NOT_FOUND_ERROR);
            return;
        }
        try {
            if (!adapter.startDiscovery()) {
                report(RfidError.DEVICE_SURVEY_ERROR);
                return;
            }
            // With discoveryTime 12000 the loop runs about 600 times at 20 ms each unless stopped;
            // zero or a negative value ends it at once.
            long end = System.currentTimeMillis() + discoveryTime;
            while (!stopRequested.get() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } catch (SecurityException e) {
            report(RfidError.PERMISSION_BLUETOOTH_DENIED);
            return;
        } catch (InterruptedException ignored) {
        }
        adapter.cancelDiscovery();
    }
}
