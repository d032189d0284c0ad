package com.valrinor.VCPSerialPort;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import androidx.annotation.Keep;

import com.valrinor.VCPSerialPort.driver.UsbSerialDriver;
import com.valrinor.VCPSerialPort.driver.UsbSerialPort;
import com.valrinor.VCPSerialPort.driver.UsbSerialProber;
import com.valrinor.VCPSerialPort.util.SerialInputOutputManager;

import events.ListenerRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.Executors;

import rfid.RfidException;

/**
 * Class allowing to communicate via virtual serial port
 */
@Keep
public class VCPSerialPort {

    public static final int DATABITS_5 = 5;
    public static final int DATABITS_6 = 6;
    public static final int DATABITS_7 = 7;
    public static final int DATABITS_8 = 8;
    public static final int PARITY_EVEN = 2;
    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_1_5 = 3;
    public static final int STOPBITS_2 = 2;

    private static final int TIMEOUT = 4000;
    private static UsbManager mUsbManager;
    public ListenerRegistry mListenerList = new ListenerRegistry();
    private final UsbSerialPort usbSerialPort;
    private SerialInputOutputManager mSerialInputOutputManager;

    private VCPSerialPort(UsbSerialPort usbSerialPort) {
        this.usbSerialPort = usbSerialPort;
        this.mListenerList = new ListenerRegistry();
    }

    /**
     * Method for looking for virtual serial ports
     *
     * @param context       The application's context
     * @return              A list of VCPSerialPort objects representing a virtual serial port
     */
    public static List<VCPSerialPort> findVCPDevice(Context context){

        List<VCPSerialPort> serialPorts = new ArrayList<>();

        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getInstance().findAllDrivers(mUsbManager);

        for (UsbSerialDriver driver : availableDrivers) {
            for (UsbSerialPort port : driver.getPorts()) {
                serialPorts.add(new VCPSerialPort(port));
            }
        }

        return serialPorts;
    }

    /**
     * Method to close the virtual serial port
     *
     * @throws IOException              for failing communications
     */
    private void pclose() throws IOException {
        usbSerialPort.close();
    }

    /**
     * Method to request a specific serial event
     *
     * @param listener                  A specific event listener
     */
    public void addEventListener(VCPSerialPortEventListener listener) throws TooManyListenersException {
        mListenerList.addListener(VCPSerialPortEventListener.class, listener);
    }

    /**
     * Method to close the virtual serial port
     *
     * @throws RfidException for failing communications
     */
    public void close() throws RfidException {
        try {
            mSerialInputOutputManager.stop();
            try {
                pclose();
            } catch (IOException e) {
                throw new RfidException("Error on closing device");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Method to open the virtual serial port with default parameters: baudrate = 115200,
     * data bits = 8, stop bits = 1, parity = 0
     *
     * @throws IOException              for failing communications
     */
    public void connect() throws IOException {
        connect(115200, 8, 1, 0);
    }

    /**
     * Method to open the virtual serial port by requesting specific serial
     * configuration parameters
     *
     * @param baudrate                  The serial port baud rate
     * @param databits                  The serial port data bits
     * @param stopbits                  The serial port stop bits
     * @param parity                    The serial port parity
     * @throws IOException              for failing communications
     */
    public void connect(int baudrate, int databits, int stopbits, int parity) throws IOException {

        if (!mUsbManager.hasPermission(usbSerialPort.getDriver().getDevice())) {
            throw new IOException("UsbManager doesn't have permission to work with this vcp.");
        }

        UsbDeviceConnection connection = mUsbManager.openDevice(usbSerialPort.getDriver().getDevice());
        if (connection == null) {
            throw new IOException("Cannot open device");
        }

        try {
            usbSerialPort.open(connection);

            usbSerialPort.setParameters(baudrate, databits, stopbits, parity);

        } catch (IOException e) {
            try {
                usbSerialPort.close();
            } catch (IOException e2) {
                // Ignore.
            }
            throw e;
        }

        mSerialInputOutputManager = new SerialInputOutputManager(usbSerialPort);
        mSerialInputOutputManager.setTimeout(TIMEOUT);
        mSerialInputOutputManager.setListener(new SerialInputOutputManager.Listener() {

            @Override
            public void onRunError(Exception e) {
                try {
                    pclose();
                } catch (IOException e2) {
                    // Ignore.
                }
            }

            @Override
            public void onNewData(final byte[] data) {
                byte[] newData = new byte[data.length];

                System.arraycopy(data, 0, newData, 0, data.length);
                fireOnDataEvent(new VCPSerialPortEvent(this, newData));
            }
        });

        Executors.newSingleThreadExecutor().submit(mSerialInputOutputManager);
    }

    /**
     * Method dispatching a data event to the registered listeners
     *
     * @param event                 A serial port event
     */
    public void fireOnDataEvent(VCPSerialPortEvent event) {
        Object[] listeners = mListenerList.getListenerList();
        for (int i=0; i < listeners.length; i+=2) {
            if (listeners[i] == VCPSerialPortEventListener.class) {
                ((VCPSerialPortEventListener)listeners[i+1]).onDataEvent(event);
            }
        }
    }

    /**
     * Getter method for the driver class.
     *
     * @return String represents the serial port driver in a string format
     */
    public String getDriverClassName() {
        return usbSerialPort.getDriver().getClass().getSimpleName();
    }

    /**
     * Getter method for the driver device.
     *
     * @return The actual driver device
     */
    public UsbDevice getDriverDevice() {
        return usbSerialPort.getDriver().getDevice();
    }

    /**
     * Getter method for the serial port USB device name.
     *
     * @return The actual driver device name
     */
    public String getUsbDeviceName() {
        return usbSerialPort.getDriver().getDevice().getDeviceName();
    }

    /**
     * A method allowing to determine if the physical device is an "Easy2 Read" device
     *
     * @return The result indicating if the physical device is an "Easy2 Read" device
     */
    public boolean isEasy2ReadPort() {
        return usbSerialPort.isEasy2ReadSerialPort();
    }

    /**
     * Method removing a previously added listener.
     *
     * @param listener                  A specific event listener
     */
    public void removeEventListener(VCPSerialPortEventListener listener) {
        mListenerList.removeListener(VCPSerialPortEventListener.class, listener);
    }

    /**
     * Write to a serial port
     *
     * @param message                   Message to send to the serial port
     */
    public void write(byte [] message) {
        mSerialInputOutputManager.writeAsync(message);
    }

    /**
     * Rethrows any throwable without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
