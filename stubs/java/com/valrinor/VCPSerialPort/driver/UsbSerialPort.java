package com.valrinor.VCPSerialPort.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * Stand-in for the USB serial driver library's port: it claims the device's bulk data interface;
 * on a CDC ACM device (one with a communication interface) setParameters sends SET_LINE_CODING.
 */
public class UsbSerialPort {

    private static final int SET_LINE_CODING = 0x20;
    private static final int CLASS_REQUEST_TO_INTERFACE = 0x21;

    private final UsbSerialDriver driver;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    UsbSerialPort(UsbSerialDriver driver) {
        this.driver = driver;
    }

    /** The first interface with a bulk IN and a bulk OUT endpoint, or null. */
    static UsbInterface findDataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        UsbInterface found = findDataInterface(driver.getDevice());
        if (found == null || !connection.claimInterface(found, true)) {
            throw new IOException("Cannot claim the data interface");
        }
        this.connection = connection;
        this.dataInterface = found;
        this.readEndpoint = bulkEndpoint(found, UsbConstants.USB_DIR_IN);
        this.writeEndpoint = bulkEndpoint(found, UsbConstants.USB_DIR_OUT);
    }

    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
    }

    /**
     * dataBits 5 to 8, stopBits 1, 2 or 3 (one and a half), parity 0 none, 1 odd, 2 even.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (baudRate <= 0 || dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 3 || parity < 0 || parity > 2) {
            throw new IllegalArgumentException("Invalid serial parameters");
        }
        if (!isEasy2ReadSerialPort()) {
            return;
        }
        // Line coding: baud rate (little-endian), stop bits (0 one, 1 one and a half, 2 two),
        // parity, data bits.
        byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2), (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(CLASS_REQUEST_TO_INTERFACE, SET_LINE_CODING, 0, 0, coding, coding.length, 5000) < 0) {
            throw new IOException("SET_LINE_CODING failed");
        }
    }

    /** True for a device that is itself a CDC ACM port (it has a communication interface). */
    public boolean isEasy2ReadSerialPort() {
        UsbDevice device = driver.getDevice();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                return true;
            }
        }
        return false;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public UsbEndpoint getReadEndpoint() {
        return readEndpoint;
    }

    public UsbEndpoint getWriteEndpoint() {
        return writeEndpoint;
    }
}
