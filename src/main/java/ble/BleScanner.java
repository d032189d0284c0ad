/*
 * Turns the reader's connection events into callback calls. When listen has set a sink, it also
 * turns them into state codes posted on the main thread. listen and cancel only swap the sink, so
 * events that arrive while nothing listens still reach the callback but send nothing.
 */
package ble;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

import app.reader.EvreTorPlugin.ConnectionState;
import app.reader.RfidError;
import ble.reader.ConnectionEvent;
import bluetooth.ScanStateCallback;
import rfid.ReadHandler;
import rfid.RfidReader;

/**
 * Follows the BLE link through the reader's connection events: calls the callback when it comes
 * up or goes down and, while listening, reports the new state's code on the sink, or
 * DEVICE_DISCONNECTED when the link was lost.
 */
public class BleScanner implements ReadHandler {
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
    public void handle(RfidReader reader, ConnectionEvent connectionEvent) {
        // An event without a state is dropped whole, reaching neither the callback nor the sink.
        ConnectionEvent.ConnectionState state = connectionEvent.getState();
        if (state == null) {
            return;
        }
        // Every state other than CONNECTION_ESTABLISHED counts as a disconnect for the callback,
        // which must be set before the first event.
        if (state == ConnectionEvent.ConnectionState.CONNECTION_ESTABLISHED) {
            callback.onConnected();
        } else {
            callback.onDisconnected();
        }
        // Connection events come from the GATT callback's thread; the sink is used on the main one.
        new Handler(Looper.getMainLooper()).post(() -> {
            // The sink is read when the post runs, so a cancel between the event and the post
            // drops the report.
            if (eventSink == null) {
                return;
            }
            if (state == ConnectionEvent.ConnectionState.CONNECTION_LOST) {
                RfidError error = RfidError.DEVICE_DISCONNECTED;
                eventSink.error(error.getCode(), error.getMessage(), error.getDescription());
            } else if (state == ConnectionEvent.ConnectionState.CONNECTION_ESTABLISHED) {
                eventSink.success(ConnectionState.CONNECTED.getCode());
            } else {
                eventSink.success(ConnectionState.DISCONNECTED.getCode());
            }
        });
    }
}
