package sim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shows the simulated reader as a USB serial device under Robolectric: a device with one
 * interface whose bulk OUT endpoint carries the host's bytes to the reader and whose bulk IN
 * endpoint carries the replies. Robolectric's UsbRequest completes only when its buffer is full,
 * so the IN endpoint's packets are one byte long: the driver reads one packet per request and
 * replies of any length get through. The two shadows below (named in robolectric.properties) play
 * Android's USB service: they hand the connection that claims the interface to the link, and keep
 * a permission request for answerPermission, which answers it as the user would.
 */
public class UsbLink {
    public static final String NAME = "SimReader";
    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    static UsbLink current;

    final UsbInterface dataInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
    final UsbDevice device;
    final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    volatile UsbDeviceConnection connection;
    volatile PendingIntent permissionRequest;
    volatile boolean stopped;

    UsbLink(SimulatedReader reader) {
        dataInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{dataInterface});
        device = new UsbDevice.Builder(DEVICE_NAME, 0x1209, 0x0001, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
                NAME, NAME, "1.00", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return reader.serial;
                    }
                });
    }

    public static UsbDevice device() {
        return current.device;
    }

    static synchronized void install(SimulatedReader reader) {
        if (current != null) {
            current.stopped = true;
        }
        current = new UsbLink(reader);
        // Plugged in from the start, so no USB_DEVICE_ATTACHED: as a device is before the app starts.
        shadowOf(usbManager()).addOrUpdateUsbDevice(current.device, false);
        current.serve(reader);
    }

    static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs the device in again: it is listed, without permission, and USB_DEVICE_ATTACHED is sent. */
    public static void plugIn() {
        shadowOf(usbManager()).addOrUpdateUsbDevice(current.device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    /** Pulls the device out: it leaves the list, its connection is no longer served, and USB_DEVICE_DETACHED is sent. */
    public static void unplug() {
        shadowOf(usbManager()).removeUsbDevice(current.device);
        current.connection = null;
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, current.device));
    }

    /**
     * Answers the pending permission request for the device as the user would: a grant gives the
     * permission, and the request's intent is sent with EXTRA_PERMISSION_GRANTED. False if no
     * request is pending.
     */
    public static boolean answerPermission(boolean granted) {
        UsbLink link = current;
        PendingIntent request = link == null ? null : link.permissionRequest;
        if (request == null) {
            return false;
        }
        link.permissionRequest = null;
        if (granted) {
            usbManager().grantPermission(link.device);
        }
        Application application = RuntimeEnvironment.getApplication();
        try {
            request.send(application, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, link.device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    public static boolean permissionPending() {
        return current != null && current.permissionRequest != null;
    }

    void serve(SimulatedReader reader) {
        start("sim-usb-out", () -> {
            // The host's bulk transfers, polled since nothing wakes a blocked read.
            UsbDeviceConnection host = connection;
            InputStream fromHost = host == null ? null : shadowOf(host).getOutgoingDataStream();
            int available = fromHost == null ? 0 : fromHost.available();
            if (available == 0) {
                Thread.sleep(2);
                return;
            }
            byte[] bytes = new byte[available];
            reader.consume(Arrays.copyOf(bytes, fromHost.read(bytes)), replies::add);
        });
        start("sim-usb-in", () -> {
            byte[] bytes = replies.poll(100, TimeUnit.MILLISECONDS);
            UsbDeviceConnection host = connection;
            while (bytes != null && host != null && host == connection && !stopped) {
                try {
                    UsbRequest request = host.requestWait();
                    shadowOf(host).writeIncomingData(bytes);
                    // Robolectric writes to the request's pipe without a flush, which would leave
                    // a read waiting on the empty pipe asleep for up to a second.
                    ReflectionHelpers.<PipedOutputStream>getField(Shadow.extract(request), "incomingDataPipedOutputStream").flush();
                    return;
                } catch (IllegalStateException e) {
                    // The host has not queued its UsbRequest yet.
                    Thread.sleep(2);
                }
            }
        });
    }

    void start(String name, BluetoothLink.Step step) {
        BluetoothLink.loop(name, () -> stopped, step);
    }

    /** Android's USB service for requestPermission: the request waits for answerPermission. */
    @Implements(UsbManager.class)
    public static class SimUsbManager extends ShadowUsbManager {
        /**
         * Every request for the simulated device is held until answerPermission, even when
         * permission was already granted, where Android would send the intent at once with the
         * grant; a request for any other device is dropped and its intent is never sent.
         */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            UsbLink link = current;
            if (link != null && link.device.equals(device)) {
                link.permissionRequest = pi;
            }
        }
    }

    /** A connection that claims the reader's interface is the one the link serves. */
    @Implements(UsbDeviceConnection.class)
    public static class SimUsbDeviceConnection extends ShadowUsbDeviceConnection {
        @RealObject
        UsbDeviceConnection realConnection;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            boolean claimed = super.claimInterface(usbInterface, force);
            UsbLink link = current;
            if (claimed && link != null && link.dataInterface == usbInterface) {
                link.connection = realConnection;
            }
            return claimed;
        }
    }
}
