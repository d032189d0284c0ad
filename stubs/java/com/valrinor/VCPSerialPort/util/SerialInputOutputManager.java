/*
 * Reads on the thread running run() and writes on the caller's thread; unlike the library,
 * writeAsync blocks there rather than queueing data for the I/O thread.
 */
package com.valrinor.VCPSerialPort.util;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import com.valrinor.VCPSerialPort.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the USB serial driver library's I/O manager. run() reads the open port with a
 * UsbRequest of the IN endpoint's packet size, handing each completed transfer to the listener,
 * until stop(); writeAsync sends at once with a bulk transfer, waiting at most the timeout.
 */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean stopped;
    private int timeout;
    private UsbRequest request;

    public SerialInputOutputManager(UsbSerialPort port) {
        this.port = port;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void stop() {
        stopped = true;
        if (request != null) {
            request.close();
        }
    }

    public synchronized void writeAsync(byte[] data) {
        UsbDeviceConnection connection = port.getConnection();
        if (connection != null) {
            // Its result is ignored, so failed writes never reach onRunError, unlike the library.
            connection.bulkTransfer(port.getWriteEndpoint(), data, data.length, timeout);
        }
    }

    @Override
    public void run() {
        try {
            UsbDeviceConnection connection = port.getConnection();
            ByteBuffer buffer = ByteBuffer.allocate(port.getReadEndpoint().getMaxPacketSize());
            synchronized (this) {
                request = new UsbRequest();
                if (stopped || !request.initialize(connection, port.getReadEndpoint())) {
                    throw new IOException("Cannot read the port");
                }
            }
            while (!stopped) {
                buffer.clear();
                if (!request.queue(buffer, buffer.capacity()) || connection.requestWait() != request) {
                    throw new IOException("USB read failed");
                }
                Listener current = listener;
                if (buffer.position() > 0 && current != null) {
                    current.onNewData(Arrays.copyOf(buffer.array(), buffer.position()));
                }
            }
        } catch (Exception e) {
            Listener current = listener;
            if (!stopped && current != null) {
                current.onRunError(e);
            }
        }
    }
}
