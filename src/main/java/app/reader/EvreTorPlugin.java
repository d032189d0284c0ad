/*
 * Bridges Flutter channels to a single RFID reader reached over BLE, classic Bluetooth or a USB
 * serial port. onAttachedToEngine creates the method and event channels, and onAttachedToActivity
 * registers the broadcast receivers whose callbacks drive the shared connected flag. A survey
 * started through onListen fills the devices map. connect looks the chosen address up in that map
 * and stores a new RfidReader in reader, and later commands run through executeReaderCall against
 * that reader. connect, disconnect and reader commands are queued on readerExecutor, and their
 * replies are posted back to the main looper. The expected order is engine attach, activity
 * attach, survey, connect, then commands.
 */
package app.reader;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import ble.BleScanner;
import ble.BleSurveyThread;

import bluetooth.AclConnectionReceiver;
import bluetooth.AdapterStateCallback;
import bluetooth.BluetoothDeviceFinder;
import bluetooth.BluetoothDiscoveryReceiver;
import bluetooth.BluetoothStateReceiver;
import bluetooth.BluetoothSurveyThread;
import bluetooth.ScanStateCallback;

import com.valrinor.VCPSerialPort.VCPSerialPort;
import com.evretor.caenrfidapi_plugin.usb.UsbPermissionReceiver;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import rfid.LockTarget;
import rfid.Mode;
import rfid.Opcode;
import rfid.Parameter;
import rfid.RfidException;
import rfid.RfidReader;
import rfid.ReaderIdentity;
import rfid.Tag;
import rfid.TagHandle;

import app.rfid.tags.ByteUtils;
import app.rfid.tags.SensorAccess;
import app.rfid.tags.SensorReader;

import usb.UsbReceiver;
import usb.UsbStateCallback;
import usb.UsbSurveyThread;

/**
 * Keeps a single reader connection in reader: connect() replaces it and disconnect() clears it.
 * Survey results go to devices, and the connected flag is kept by receiver callbacks. Reader work
 * runs on one executor thread, with replies posted to the main looper.
 */
public class EvreTorPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
        ActivityAware, PluginRegistry.RequestPermissionsResultListener {


    // due to changes in the Android Version Permission handling
    public static final String[] permissionsLegacy = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    /**
     * Index-aligned with permissionsLegacy, because onRequestPermissionsResult() overwrites
     * entries by position. Starting as DENIED keeps getPermissionStatus false until a real result
     * arrives. The array reference is final, but its entries are shared, mutable state.
     */
    public static final int[] permissionResultsLegacy = {
            PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED
    };

    /**
     * Requested instead of permissionsLegacy when SDK_INT is at least S. It holds nine names: the
     * six legacy names without WRITE_EXTERNAL_STORAGE, plus POST_NOTIFICATIONS and the three
     * Bluetooth scan, connect and advertise permissions. ACCESS_NETWORK_STATE sits at index 4 here
     * but at index 5 in the legacy array, so results cached for one array must never be read
     * against the other.
     */
    public static final String[] permissionsApi31 = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE
    };

    /**
     * Has nine entries, matching permissionsApi31 position by position. On Android 12 and higher,
     * onRequestPermissionsResult writes entry i from grantResults[i]. Every entry starts as
     * DENIED, so getPermissionStatus reports false for all keys until the user has answered a
     * request.
     */
    public static final int[] permissionResultsApi31 = {
            PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED
    };

    /**
     * Each state carries a lowercase label and a code equal to its declaration position, from 0
     * for CONNECTING up to 3 for DISCONNECTED. getCode returns that code.
     */
    public enum ConnectionState {
        CONNECTING("connecting", 0),
        CONNECTED("connected", 1),
        DISCONNECTING("disconnecting", 2),
        DISCONNECTED("disconnected", 3);

        public final String label;
        public final int code;

        ConnectionState(String label, int code) {
            this.label = label;
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The four transports a connection can use. fromCode turns the integer type sent from the Dart
     * side into one of them.
     */
    public enum ConnectionType {
        BLE, BLUETOOTH, USB_SERIAL, NETWORK;

        /**
         * 0 is BLE, 1 is BLUETOOTH and 2 is USB_SERIAL. Every other code, negatives included, is
         * NETWORK. These are the same "type" numbers used by onListen(), onCancel(), connect() and
         * disconnect().
         */
        public static ConnectionType fromCode(int i) {
            switch (i) {
                case 0:
                    return ConnectionType.BLE;
                case 1:
                    return ConnectionType.BLUETOOTH;
                case 2:
                    return ConnectionType.USB_SERIAL;
                default:
                    return ConnectionType.NETWORK;
            }
        }
    }

    // field declaration area
    public static NotificationChannel notificationChannel;
    /**
     * Empty static method. The ANTENNA_STATUS case posts it to the main looper when an antenna
     * query throws IllegalStateException, so that antenna contributes nothing to the reply list.
     */
    public static void doNothing() {
    }

    /**
     * Runs on readerExecutor's thread.
     */
    private void dispatchReaderCall(MethodCall call, MethodChannel.Result result) {
        // Called only from the lambda submitted in onMethodCall, so reader commands are serialized
        // with connect and disconnect on the same single thread.
        executeReaderCall(call, result);
    }

    /**
     * Maps an RfidException to one of three RfidError codes by searching its getMessage() text.
     * "Communication" is tested first, then "Invalid", and anything else becomes RFID_INVALID_CMD,
     * so a message holding both words is reported as RFID_COMM_ERROR. The callers decide whether
     * to report by testing describe(), while this method classifies by getMessage(). A null
     * message throws NullPointerException at the first contains call. The reply is posted to the
     * main looper because the callers run on readerExecutor's thread.
     */
    public static void reportError(RfidException exception, final MethodChannel.Result result) {
        String mess = exception.getMessage();
        RfidError error;
        if(mess.contains("Communication")) error = RfidError.RFID_COMM_ERROR;
        else if(mess.contains("Invalid")) error = RfidError.RFID_INVALID_PARAM;
        else error = RfidError.RFID_INVALID_CMD;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The code and message come from the chosen RfidError, and the raw exception
                // message travels as the details argument.
                result.error(error.getCode(), error.getMessage(), mess);
            }
        });
    }

    /**
     * Application context taken from the activity in onAttachedToActivity and set back to null in
     * onDetachedFromActivity. connect, the surveys and SEND_NOTIFICATION read it.
     */
    public Context context;
    /**
     * Receives every registerReceiver call and the permission requests, so unregistering in
     * onDetachedFromActivity must go through this same object.
     */
    public Activity activity;
    /**
     * methodChannel delivers commands to onMethodCall. cancelChannel goes to a CancelStreamHandler
     * that shares the cancelled flag.
     */
    public MethodChannel methodChannel, cancelChannel;
    /**
     * finderChannel and connectionStatusChannel both use this class as their stream handler, and
     * asyncCommandsChannel uses inventoryHandler. All three are created in onAttachedToEngine and
     * are null before it.
     */
    public EventChannel finderChannel, connectionStatusChannel, asyncCommandsChannel;

    /**
     * The receivers below are built once with the plugin and reused. onAttachedToActivity gives
     * them callbacks and registers them, the survey methods retarget their event sinks, and
     * onDetachedFromActivity unregisters them.
     */
    public final BluetoothDeviceFinder deviceFinder = new BluetoothDeviceFinder();
    public final BluetoothDiscoveryReceiver discoveryReceiver  = new BluetoothDiscoveryReceiver();
    public final AclConnectionReceiver aclReceiver = new AclConnectionReceiver();
    public final BleScanner bleScanner = new BleScanner();
    public final BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver();
    public final UsbReceiver usbReceiver = new UsbReceiver();
    public final UsbPermissionReceiver usbPermissionReceiver = new UsbPermissionReceiver();
    /**
     * Created in onAttachedToEngine and paired with inventoryTask there, so the inventory commands
     * need the engine attach to have happened first.
     */
    public InventoryPerformer inventoryHandler;

    /**
     * The only reader connection. connect assigns a new RfidReader before it knows whether the
     * link works. closeReader and disconnect clear it only after a successful disconnect, and the
     * USB failure handlers in connect clear it on the main thread.
     */
    public RfidReader reader;
    /**
     * Has one worker thread, so submitted tasks run strictly in submission order. connect,
     * disconnect and every reader command share this queue.
     */
    public final ExecutorService readerExecutor = Executors.newSingleThreadExecutor();
    /**
     * Obtained in onAttachedToActivity. The USB branch of connect uses it to check for device
     * permission and to request it.
     */
    public UsbManager usbManager;
    /**
     * Holds the transport of the last connectByType or cancelByType call. connect and disconnect
     * take their type from the call arguments instead.
     */
    public ConnectionType connectionType;

    /**
     * Each survey thread stays null until its start method runs once. The cancel methods call
     * isAlive on these fields without a null check, so a cancel of a type must follow a start of
     * that type.
     */
    public BluetoothSurveyThread btSurveyThread;
    public BleSurveyThread bleSurveyThread;
    public UsbSurveyThread usbSurveyThread;

    /**
     * Discovered devices keyed by address. The survey threads fill it. connect casts the value to
     * BluetoothDevice for types 0 and 1 and to VCPSerialPort for type 2. Every survey start clears
     * the map, so after a BLE survey, a classic Bluetooth address found earlier can no longer be
     * connected. usbReceiver is handed this same map after a USB connect.
     */
    public final HashMap<String,Object> devices = new HashMap<>();
    /**
     * Written by the receiver callbacks set in onAttachedToActivity(), not by connect().
     */
    public final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * The same flag is handed to CancelStreamHandler in onAttachedToEngine() and to every
     * SensorAccess and SensorReader call.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Handed to inventoryHandler through setTask in onAttachedToEngine. The field is final, so the
     * same task object serves every engine attach.
     */
    public final InventoryTask inventoryTask = new InventoryTask();

    /**
     * One flag shared by all three survey threads. Each start method that is not rejected resets
     * it to false, and each cancel method sets it to true while its own thread is alive.
     */
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);

    /**
     * A second start while this thread is alive is rejected with DEVICE_SURVEY_RUNNING through
     * eventSink. Only this survey's thread is checked, so a BLE or USB survey may still be
     * running and sharing devices and stopRequested.
     */
    public final void startBluetoothSurvey(EventChannel.EventSink eventSink, int discoveryTime) {

        if (btSurveyThread != null && btSurveyThread.isAlive()) {
            RfidError error = RfidError.DEVICE_SURVEY_RUNNING;
            eventSink.error(error.getCode(), error.getMessage(), error.getDescription());
            return;
        }

        // Cleared before the thread starts, because the flag may still be true from an earlier
        // cancel of any survey type.
        stopRequested.set(false);
        // Emptied so that the map holds only this survey's finds. connect rejects any address that
        // is not in it.
        devices.clear();

        // registering broadcast receiver callbacks
        deviceFinder.setEventSink(eventSink);
        // deviceFinder writes into the same devices map that connect later reads.
        deviceFinder.setDevices(devices);
        // These three receivers are unpaused here, and startBleSurvey sets the same three
        // receivers paused.
        deviceFinder.setPaused(false);


        discoveryReceiver.setEventSink(eventSink);
        discoveryReceiver.setPaused(false);

        stateReceiver.setEventSink(eventSink);
        stateReceiver.setPaused(false);

        // The thread gets the discovery time, the shared stop flag, the discovery receiver, a
        // main-looper handler and the application context. It receives no event sink itself; the
        // sink was given to the receivers above.
        btSurveyThread = new BluetoothSurveyThread(discoveryTime, stopRequested, discoveryReceiver, new Handler(Looper.getMainLooper()), context);
        btSurveyThread.start();
    }

    /**
     * Uses the same single-run rule as startBluetoothSurvey, checked against its own thread.
     * Unlike the Bluetooth survey, it touches no receiver: the thread gets the event sink and the
     * devices map directly.
     */
    public final void startUsbSurvey(EventChannel.EventSink eventSink, int discoveryTime) {
        if (usbSurveyThread != null && usbSurveyThread.isAlive()) {
            RfidError error = RfidError.DEVICE_SURVEY_RUNNING;
            eventSink.error(error.getCode(), error.getMessage(), error.getDescription());
            return;
        }

        stopRequested.set(false);
        devices.clear();

        // The USB thread receives the shared stop flag, so cancelUsbSurvey only has to raise that
        // flag.
        usbSurveyThread = new UsbSurveyThread(
                discoveryTime,
                stopRequested,
                eventSink,
                context,
                new Handler(Looper.getMainLooper()),
                devices
        );
        usbSurveyThread.start();
    }

    /**
     * Uses the same single-run rule, checked against the BLE thread. The classic Bluetooth
     * receivers are paused rather than retargeted, and the BLE thread gets the event sink and the
     * devices map directly.
     */
    public final void startBleSurvey(EventChannel.EventSink eventSink, int discoveryTime) {
        if (bleSurveyThread != null && bleSurveyThread.isAlive()) {
            RfidError error = RfidError.DEVICE_SURVEY_RUNNING;
            eventSink.error(error.getCode(), error.getMessage(), error.getDescription());
            return;
        }

        stopRequested.set(false);
        devices.clear();

        deviceFinder.setPaused(true);
        discoveryReceiver.setPaused(true);
        stateReceiver.setPaused(true);

        bleSurveyThread = new BleSurveyThread(
                eventSink,
                stopRequested,
                discoveryTime,
                new Handler(Looper.getMainLooper()),
                context,
                devices
        );
        bleSurveyThread.start();
    }

    /**
     * Acts only while a reader is set. A failed disconnect is ignored and leaves reader set.
     */
    public final void closeReader() {
        if (reader != null) {
            try {
                reader.disconnect();
                reader = null;
            } catch (RfidException ignored) {
            }
        }
    }

    /**
     * Returns the constant's name by testing 25 Opcode constants with equals in a fixed order. It
     * returns "UNKNOWN" when none matches, including for a null mode. Every other name it returns
     * is mapped back to the same constant by airlinkFromName.
     */
    public final String airlinkToName(Opcode mode)
    {
        if (Opcode.DSB_ASK_FM0_TX10RX40.equals(mode)) return "DSB_ASK_FM0_TX10RX40";
        if (Opcode.DSB_ASK_FM0_TX40RX40.equals(mode)) return "DSB_ASK_FM0_TX40RX40";
        if (Opcode.DSB_ASK_FM0_TX40RX160.equals(mode)) return "DSB_ASK_FM0_TX40RX160";
        if (Opcode.DSB_ASK_FM0_TX160RX400.equals(mode)) return "DSB_ASK_FM0_TX160RX400";

        if (Opcode.DSB_ASK_M2_TX40RX160.equals(mode)) return "DSB_ASK_M2_TX40RX160";
        if (Opcode.PR_ASK_M4_TX40RX250.equals(mode)) return "PR_ASK_M4_TX40RX250";
        if (Opcode.PR_ASK_M4_TX40RX300.equals(mode)) return "PR_ASK_M4_TX40RX300";
        if (Opcode.PR_ASK_M2_TX40RX250.equals(mode)) return "PR_ASK_M2_TX40RX250";
        if (Opcode.DSB_ASK_M4_TX40RX256.equals(mode)) return "DSB_ASK_M4_TX40RX256";

        if (Opcode.PR_ASK_M4_TX40RX320.equals(mode)) return "PR_ASK_M4_TX40RX320";
        if (Opcode.PR_ASK_FM0_TX40RX640.equals(mode)) return "PR_ASK_FM0_TX40RX640";
        if (Opcode.PR_ASK_M4_TX80RX320.equals(mode)) return "PR_ASK_M4_TX80RX320";
        if (Opcode.PR_ASK_M4_TX40RX256.equals(mode)) return "PR_ASK_M4_TX40RX256";

        if (Opcode.DSB_ASK_M8_TX40RX256.equals(mode)) return "DSB_ASK_M8_TX40RX256";
        if (Opcode.PR_ASK_M2_TX133RX640.equals(mode)) return "PR_ASK_M2_TX133RX640";
        if (Opcode.PR_ASK_M2_TX50RX320.equals(mode)) return "PR_ASK_M2_TX50RX320";
        if (Opcode.PR_ASK_M4_TX50RX320.equals(mode)) return "PR_ASK_M4_TX50RX320";

        if (Opcode.PR_ASK_M4_TX50RX250.equals(mode)) return "PR_ASK_M4_TX50RX250";
        if (Opcode.PR_ASK_FM0_TX133RX640.equals(mode)) return "PR_ASK_FM0_TX133RX640";
        if (Opcode.PR_ASK_M2_TX66RX320.equals(mode)) return "PR_ASK_M2_TX66RX320";
        if (Opcode.PR_ASK_M8_TX50RX160.equals(mode)) return "PR_ASK_M8_TX50RX160";
        if (Opcode.PR_ASK_M4_TX133RX640.equals(mode)) return "PR_ASK_M4_TX133RX640";

        if (Opcode.DSB_ASK_FM0_TX160RX640.equals(mode)) return "DSB_ASK_FM0_TX160RX640";
        if (Opcode.DSB_ASK_M2_TX160RX640.equals(mode)) return "DSB_ASK_M2_TX160RX640";
        if (Opcode.PR_ASK_FM0_TX66RX426.equals(mode)) return "PR_ASK_FM0_TX66RX426";
        // Reached for any Opcode outside the 25 above. GET_READER_SETTINGS and SET_READER_SETTINGS
        // then send this text as the airlink value.
        return "UNKNOWN";
    }

    /**
     * Inverse of airlinkToName, with 24 explicit tests. Every other string falls through to
     * PR_ASK_FM0_TX66RX426, including null, a lowercase spelling or "UNKNOWN". Example:
     * "pr_ask_m4_tx40rx250" fails the case-sensitive equals tests and returns
     * PR_ASK_FM0_TX66RX426, which SET_READER_SETTINGS would then write.
     */
    public final Opcode airlinkFromName(String name)
    {
        if ("DSB_ASK_FM0_TX10RX40".equals(name)) return Opcode.DSB_ASK_FM0_TX10RX40;
        if ("DSB_ASK_FM0_TX40RX40".equals(name)) return Opcode.DSB_ASK_FM0_TX40RX40;
        if ("DSB_ASK_FM0_TX40RX160".equals(name)) return Opcode.DSB_ASK_FM0_TX40RX160;
        if ("DSB_ASK_FM0_TX160RX400".equals(name)) return Opcode.DSB_ASK_FM0_TX160RX400;

        if ("DSB_ASK_M2_TX40RX160".equals(name)) return Opcode.DSB_ASK_M2_TX40RX160;
        if ("PR_ASK_M4_TX40RX250".equals(name)) return Opcode.PR_ASK_M4_TX40RX250;
        if ("PR_ASK_M4_TX40RX300".equals(name)) return Opcode.PR_ASK_M4_TX40RX300;
        if ("PR_ASK_M2_TX40RX250".equals(name)) return Opcode.PR_ASK_M2_TX40RX250;
        if ("DSB_ASK_M4_TX40RX256".equals(name)) return Opcode.DSB_ASK_M4_TX40RX256;

        if ("PR_ASK_M4_TX40RX320".equals(name)) return Opcode.PR_ASK_M4_TX40RX320;
        if ("PR_ASK_FM0_TX40RX640".equals(name)) return Opcode.PR_ASK_FM0_TX40RX640;
        if ("PR_ASK_M4_TX80RX320".equals(name)) return Opcode.PR_ASK_M4_TX80RX320;
        if ("PR_ASK_M4_TX40RX256".equals(name)) return Opcode.PR_ASK_M4_TX40RX256;

        if ("DSB_ASK_M8_TX40RX256".equals(name)) return Opcode.DSB_ASK_M8_TX40RX256;
        if ("PR_ASK_M2_TX133RX640".equals(name)) return Opcode.PR_ASK_M2_TX133RX640;
        if ("PR_ASK_M2_TX50RX320".equals(name)) return Opcode.PR_ASK_M2_TX50RX320;
        if ("PR_ASK_M4_TX50RX320".equals(name)) return Opcode.PR_ASK_M4_TX50RX320;

        if ("PR_ASK_M4_TX50RX250".equals(name)) return Opcode.PR_ASK_M4_TX50RX250;
        if ("PR_ASK_FM0_TX133RX640".equals(name)) return Opcode.PR_ASK_FM0_TX133RX640;
        if ("PR_ASK_M2_TX66RX320".equals(name)) return Opcode.PR_ASK_M2_TX66RX320;
        if ("PR_ASK_M8_TX50RX160".equals(name)) return Opcode.PR_ASK_M8_TX50RX160;
        if ("PR_ASK_M4_TX133RX640".equals(name)) return Opcode.PR_ASK_M4_TX133RX640;

        if ("DSB_ASK_FM0_TX160RX640".equals(name)) return Opcode.DSB_ASK_FM0_TX160RX640;
        if ("DSB_ASK_M2_TX160RX640".equals(name)) return Opcode.DSB_ASK_M2_TX160RX640;
        return Opcode.PR_ASK_FM0_TX66RX426;
    }

    /**
     * Builds a new list on each call, so the caller may change it freely. It holds 22 names, the
     * last 22 in airlinkToName's order. DSB_ASK_FM0_TX10RX40, DSB_ASK_FM0_TX40RX40 and
     * DSB_ASK_FM0_TX40RX160 are accepted by both converters but are not offered here.
     */
    public final List<String> getAirlinkProfiles() {
        List<String> modes = new ArrayList<>();
        modes.add("DSB_ASK_FM0_TX160RX400");
        modes.add("DSB_ASK_M2_TX40RX160");
        modes.add("PR_ASK_M4_TX40RX250");
        modes.add("PR_ASK_M4_TX40RX300");
        modes.add("PR_ASK_M2_TX40RX250");

        modes.add("DSB_ASK_M4_TX40RX256");
        modes.add("PR_ASK_M4_TX40RX320");
        modes.add("PR_ASK_FM0_TX40RX640");
        modes.add("PR_ASK_M4_TX80RX320");
        modes.add("PR_ASK_M4_TX40RX256");

        modes.add("DSB_ASK_M8_TX40RX256");
        modes.add("PR_ASK_M2_TX133RX640");
        modes.add("PR_ASK_M2_TX50RX320");
        modes.add("PR_ASK_M4_TX50RX320");
        modes.add("PR_ASK_M4_TX50RX250");

        modes.add("PR_ASK_FM0_TX133RX640");
        modes.add("PR_ASK_M2_TX66RX320");
        modes.add("PR_ASK_M8_TX50RX160");
        modes.add("PR_ASK_M4_TX133RX640");

        modes.add("DSB_ASK_FM0_TX160RX640");
        modes.add("DSB_ASK_M2_TX160RX640");
        modes.add("PR_ASK_FM0_TX66RX426");
        return modes;
    }

    /**
     * Builds the int passed to lockTag from a target (actionBank) and a type (action). Each target
     * owns a fixed two-bit mask pair placed ten bits above its two-bit action field. Target 0 uses
     * bits 18-19 for the mask and bits 8-9 for the type, and target 4 uses bits 10-11 and bits
     * 0-1.
     */
    public final int buildLockFlags(int target, int type)
    {
        int result = -1;
        // Keeps 0 to 3 as they are and turns any other type into -1.
        switch (type) {
            case 0:
                type = 0;
                break;
            case 1:
                type = 1;
                break;
            case 2:
                type = 2;
                break;
            case 3:
                type = 3;
                break;
            default:
                type = -1;
                break;
        }
        // Shift binds tighter than |, so each case computes mask | (type << n). Example: target 2
        // with type 1 gives 49152 | 16 = 49168. A target outside 0 to 4 leaves the result at -1. A
        // type of -1 keeps every high bit set after shifting, so target 3 gives 12288 | -4 = -4.
        switch (target) {
            case 0:
                result = 786432 | type << 8;
                break;
            case 1:
                result = 196608 | type << 6;
                break;
            case 2:
                result = 49152 | type << 4;
                break;
            case 3:
                result = 12288 | type << 2;
                break;
            case 4:
                result = 3072 | type;
                break;
        }
        return result;
    }

    /**
     * Returns a new list of 28 region names, in the same order that regulationToName tests them.
     * regulationFromName accepts each of these names.
     */
    public final List<String> getRfRegulations() {
        List<String> regulations = new ArrayList<>();
        regulations.add("ETSI_302208");
        regulations.add("ETSI_300220");
        regulations.add("FCC_US");
        regulations.add("MALAYSIA");
        regulations.add("JAPAN");
        regulations.add("KOREA");
        regulations.add("AUSTRALIA");
        regulations.add("CHINA");
        regulations.add("TAIWAN");
        regulations.add("SINGAPORE");
        regulations.add("BRAZIL");
        regulations.add("JAPAN_STD_T106");
        regulations.add("JAPAN_STD_T107");
        regulations.add("PERU");
        regulations.add("SOUTH_AFRICA");
        regulations.add("CHILE");
        regulations.add("JAPAN_STD_T106_L");
        regulations.add("HONG_KONG");
        regulations.add("INDONESIA");
        regulations.add("ISRAEL");
        regulations.add("RUSSIA");
        regulations.add("NEW_ZELAND");
        regulations.add("ETSI_302208_UB");
        regulations.add("INDIA");
        regulations.add("THAILAND");
        regulations.add("URUGUAY");
        regulations.add("VIETNAM");
        regulations.add("PHILIPPINES");
        return regulations;
    }

    /**
     * Compares getValue() numbers rather than identity, walking the 28 regions in list order, so
     * the first region with an equal value names the result. Returns "UNKNOWN" when none matches.
     * A null region throws NullPointerException at the first getValue().
     */
    public final String regulationToName(Parameter region)
    {
        String param;
        if (Parameter.ETSI_302208.getValue() == region.getValue()) param="ETSI_302208";
        else if (Parameter.ETSI_300220.getValue() == region.getValue()) param="ETSI_300220";
        else if (Parameter.FCC_US.getValue() == region.getValue()) param="FCC_US";
        else if (Parameter.MALAYSIA.getValue() == region.getValue()) param="MALAYSIA";
        else if (Parameter.JAPAN.getValue() == region.getValue()) param="JAPAN";
        else if (Parameter.KOREA.getValue() == region.getValue()) param="KOREA";
        else if (Parameter.AUSTRALIA.getValue() == region.getValue()) param="AUSTRALIA";
        else if (Parameter.CHINA.getValue() == region.getValue()) param="CHINA";
        else if (Parameter.TAIWAN.getValue() == region.getValue()) param="TAIWAN";
        else if (Parameter.SINGAPORE.getValue() == region.getValue()) param="SINGAPORE";
        else if (Parameter.BRAZIL.getValue() == region.getValue()) param="BRAZIL";
        else if (Parameter.JAPAN_STD_T106.getValue() == region.getValue()) param="JAPAN_STD_T106";
        else if (Parameter.JAPAN_STD_T107.getValue() == region.getValue()) param="JAPAN_STD_T107";
        else if (Parameter.PERU.getValue() == region.getValue()) param="PERU";
        else if (Parameter.SOUTH_AFRICA.getValue() == region.getValue()) param="SOUTH_AFRICA";
        else if (Parameter.CHILE.getValue() == region.getValue()) param="CHILE";
        else if (Parameter.JAPAN_STD_T106_L.getValue() == region.getValue()) param="JAPAN_STD_T106_L";
        else if (Parameter.HONG_KONG.getValue() == region.getValue()) param="HONG_KONG";
        else if (Parameter.INDONESIA.getValue() == region.getValue()) param="INDONESIA";
        else if (Parameter.ISRAEL.getValue() == region.getValue()) param="ISRAEL";
        else if (Parameter.RUSSIA.getValue() == region.getValue()) param="RUSSIA";
        else if (Parameter.NEW_ZELAND.getValue() == region.getValue()) param="NEW_ZELAND";
        else if (Parameter.ETSI_302208_UB.getValue() == region.getValue()) param="ETSI_302208_UB";
        else if (Parameter.INDIA.getValue() == region.getValue()) param="INDIA";
        else if (Parameter.THAILAND.getValue() == region.getValue()) param="THAILAND";
        else if (Parameter.URUGUAY.getValue() == region.getValue()) param="URUGUAY";
        else if (Parameter.VIETNAM.getValue() == region.getValue()) param="VIETNAM";
        else if (Parameter.PHILIPPINES.getValue() == region.getValue()) param="PHILIPPINES";
        else param="UNKNOWN";
        return param;
    }

    /**
     * Inverse of regulationToName, with 27 explicit tests. Every other string becomes PHILIPPINES,
     * including null, a lowercase spelling or "UNKNOWN". Example: "fcc_us" misses the
     * case-sensitive "FCC_US" test, so SET_READER_SETTINGS would write PHILIPPINES.
     */
    public final Parameter regulationFromName(String name)
    {
        Parameter parameter;
        if ("ETSI_302208".equals(name)) parameter=Parameter.ETSI_302208;
        else if ("ETSI_300220".equals(name)) parameter=Parameter.ETSI_300220;
        else if ("FCC_US".equals(name)) parameter=Parameter.FCC_US;
        else if ("MALAYSIA".equals(name)) parameter=Parameter.MALAYSIA;
        else if ("JAPAN".equals(name)) parameter=Parameter.JAPAN;
        else if ("KOREA".equals(name)) parameter=Parameter.KOREA;
        else if ("AUSTRALIA".equals(name)) parameter=Parameter.AUSTRALIA;
        else if ("CHINA".equals(name)) parameter=Parameter.CHINA;
        else if ("TAIWAN".equals(name)) parameter=Parameter.TAIWAN;
        else if ("SINGAPORE".equals(name)) parameter=Parameter.SINGAPORE;
        else if ("BRAZIL".equals(name)) parameter=Parameter.BRAZIL;
        else if ("JAPAN_STD_T106".equals(name)) parameter=Parameter.JAPAN_STD_T106;
        else if ("JAPAN_STD_T107".equals(name)) parameter=Parameter.JAPAN_STD_T107;
        else if ("PERU".equals(name)) parameter=Parameter.PERU;
        else if ("SOUTH_AFRICA".equals(name)) parameter=Parameter.SOUTH_AFRICA;
        else if ("CHILE".equals(name)) parameter=Parameter.CHILE;
        else if ("JAPAN_STD_T106_L".equals(name)) parameter=Parameter.JAPAN_STD_T106_L;
        else if ("HONG_KONG".equals(name)) parameter=Parameter.HONG_KONG;
        else if ("INDONESIA".equals(name)) parameter=Parameter.INDONESIA;
        else if ("ISRAEL".equals(name)) parameter=Parameter.ISRAEL;
        else if ("RUSSIA".equals(name)) parameter=Parameter.RUSSIA;
        else if ("NEW_ZELAND".equals(name)) parameter=Parameter.NEW_ZELAND;
        else if ("ETSI_302208_UB".equals(name)) parameter=Parameter.ETSI_302208_UB;
        else if ("INDIA".equals(name)) parameter=Parameter.INDIA;
        else if ("THAILAND".equals(name)) parameter=Parameter.THAILAND;
        else if ("URUGUAY".equals(name)) parameter=Parameter.URUGUAY;
        else if ("VIETNAM".equals(name)) parameter=Parameter.VIETNAM;
        else parameter=Parameter.PHILIPPINES;
        return parameter;
    }

    /**
     * Maps the integer bank from the Dart side: 0 is RESERVED, 1 is EPC, 2 is TID, and every other
     * value, whether 3, 7 or -1, is USER. The tag commands cast getId() of the result to short and
     * pass it to SensorAccess.
     */
    public final Tag.BankType toMemoryBank(int area)
    {
        Tag.BankType result;
        if (area != 0) {
            if (area != 1) {
                if (area != 2) {
                    result = Tag.BankType.USER;
                } else {
                    result = Tag.BankType.TID;
                }
            } else {
                result = Tag.BankType.EPC;
            }
        } else {
            result = Tag.BankType.RESERVED;
        }
        return result;
    }

    /**
     * Starts the connection-status listener for the given type on the sink from onListen, with
     * null as the first argument. NETWORK starts nothing, so its sink gets no events from this
     * method. connectionType is overwritten on every call.
     */
    public final void connectByType(int type, EventChannel.EventSink eventSink)
    {
        connectionType = ConnectionType.fromCode(type);
        switch (connectionType) {
            case BLE:
                bleScanner.listen(null, eventSink);
                break;

            case BLUETOOTH:
                aclReceiver.listen(null, eventSink);
                break;

            case USB_SERIAL:
                usbReceiver.listen(eventSink);
                break;

            default:
            case NETWORK:
                break;
        }
    }

    /**
     * Stops the listener of the given type and passes the raw integer code on to it. Like
     * connectByType, it overwrites connectionType.
     */
    public final void cancelByType(int type)
    {
        connectionType = ConnectionType.fromCode(type);
        switch (connectionType) {
            case BLE:
                bleScanner.cancel(type);
                break;
            case BLUETOOTH:
                aclReceiver.cancel(type);
                break;
            case USB_SERIAL:
                usbReceiver.cancel(type);
                break;
            default:
            case NETWORK:
                break;
        }
    }

    /**
     * Sets the shared stop flag and cancels the scan only while the BLE thread is alive. A
     * finished thread leaves both untouched.
     */
    public final void cancelBleSurvey() {
        if (bleSurveyThread.isAlive()) {
            stopRequested.set(true);
            bleSurveyThread.cancelScan();
        }
    }

    /**
     * Only raises the shared flag. The Bluetooth survey thread was given stopRequested, and no
     * other cancel call is made.
     */
    public final void cancelBluetoothSurvey() {
        if (btSurveyThread.isAlive()) {
            stopRequested.set(true);
        }
    }

    /**
     * Works like the Bluetooth cancel: the USB thread was handed stopRequested, and nothing else
     * is signalled.
     */
    public final void cancelUsbSurvey() {
        if (usbSurveyThread.isAlive()) {
            stopRequested.set(true);
        }
    }

    /**
     * Reader commands, connect and disconnect run one at a time, in order, on readerExecutor, so
     * none of them replaces or clears reader while another uses it.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final String method = call.method;

        // reader commands run on a background executor
        if (ReaderCommand.isKnown(method)) {
            // Returns at once. The reply comes later from the executor thread through a
            // main-looper post.
            readerExecutor.submit(() -> {
                this.dispatchReaderCall(call, result);
            });
            return;

        } else if(method.equals("getPlatformVersion")) {
            // Answered directly, because onMethodCall runs on the platform thread, where Flutter
            // results may be sent.
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if(method.equals("getNativeVersion")) {
            // A fixed string reported as the native side's version.
            result.success("5.1.0");
        } else if(method.equals("updatePermissionStatus")) {
            // Returns the results cached by onRequestPermissionsResult(), not a fresh system
            // check.
            result.success(getPermissionStatus());
        } else if(method.equals("connectTo")) {
            // connectTo is queued on readerExecutor, so a reader command submitted earlier
            // finishes before the connection is replaced.
            readerExecutor.submit(new Runnable() {
                public void run() {
                    connect(call, result);
                }
            });
        }
        else if(method.equals("disconnectFrom"))
        {
            // Queued the same way, so the disconnect runs only after the commands submitted before
            // it.
            readerExecutor.submit(new Runnable() {
                public void run() {
                    disconnect(call, result);
                }
            });
        }

        else if (method.equals("requestPermissions")) {
            // request permissions for Bluetooth(Legacy) or New Permission model for Android 12 and higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Request code 1 is the code onRequestPermissionsResult() records. The reply true
                // is sent at once, before the user answers.
                ActivityCompat.requestPermissions(activity, permissionsApi31, 1);
            } else {
                // Below Android 12 the six legacy names are requested, and
                // onRequestPermissionsResult then fills permissionResultsLegacy.
                ActivityCompat.requestPermissions(activity, permissionsLegacy, 1);
            }
            result.success(true);
        }

        else {
            // Method names not matched above go to result.notImplemented().
            result.notImplemented();
        }
    }

    /**
     * Copies each grant result by position into the cached array for the running SDK level, and
     * returns true only when every result is GRANTED. Example: grantResults [GRANTED, DENIED]
     * returns false and stores both values. Any other request code returns true and leaves the
     * caches alone. An empty result, as when the request is interrupted, also returns true with
     * the caches unchanged. Index i must fit the cached array, which holds as long as the request
     * used the matching permissions array.
     */
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result = true;
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; ++i) {
                // The SDK test picks the same array that onMethodCall chose when requesting, so
                // the positions in permissions line up with the cache.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionResultsApi31[i] = grantResults[i];
                } else {
                    permissionResultsLegacy[i] = grantResults[i];
                }
                result = result && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return result;
    }

    // Detached from the engine: shuts the channels down
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Uses the channels created in onAttachedToEngine(). Called before it, they are null
        // and this throws.
        methodChannel.setMethodCallHandler(null);
        finderChannel.setStreamHandler(null);
        connectionStatusChannel.setStreamHandler(null);
        asyncCommandsChannel.setStreamHandler(null);
    }

    // Detached from the activity: deinitialization
    @Override
    public void onDetachedFromActivity() {
        // Called directly on the platform thread, not through readerExecutor. A failed disconnect
        // leaves reader set.
        closeReader();

        // One call per receiver is enough, even for discoveryReceiver, aclReceiver and
        // usbReceiver, which were each registered twice, because unregisterReceiver removes every
        // filter registered for that receiver.
        activity.unregisterReceiver(deviceFinder);
        activity.unregisterReceiver(aclReceiver);
        activity.unregisterReceiver(discoveryReceiver);
        activity.unregisterReceiver(stateReceiver);
        activity.unregisterReceiver(usbReceiver);
        activity.unregisterReceiver(usbPermissionReceiver);

        // Finishes the host activity as part of detaching.
        activity.finish();

        // From here on, code that reads context or activity needs a new onAttachedToActivity
        // first.
        context = null;
        activity = null;
    }

    // Stream cancelled: stops a running survey or a connection listener
    @Override
    public void onCancel(Object arguments) {
        // The arguments must be a map with Integer "action" and "type" entries. Action 0 also
        // needs "discoveryTime", because it is unboxed below and a missing key throws
        // NullPointerException. Action 0 stops the survey of that type, action 1 stops the
        // connection listener, and other actions do nothing.
        HashMap map = (HashMap) arguments;
        int actionId = (int) map.get("action");
        int type = (int) map.get("type");
        switch (actionId) {
            case 0: {
                int time = (int) map.get("discoveryTime");
                switch (type) {
                    // stop BLE survey
                    case 0:
                    {
                        // The type codes match onListen: 0 is BLE, 1 is classic Bluetooth and 2 is
                        // USB. Each cancel assumes its survey was started at least once.
                        cancelBleSurvey();
                        break;
                    }
                    case 1:
                    {
                        cancelBluetoothSurvey();
                        break;
                    }
                    case 2:
                    {
                        cancelUsbSurvey();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 1: {
                // Action 1 stops the listener that connectByType started for this type.
                cancelByType(type);
                break;
            }
            default:
                break;
        }
    }

    // Called when attached to an activity: imports the contexts and registers the broadcast receivers
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // activity and context are set before registration and getSystemService use them. Each
        // callback is set before its registerReceiver, so the first broadcast already finds one.
        // Receivers are registered on the activity, so onDetachedFromActivity() unregisters
        // through the same activity.
        binding.addRequestPermissionsResultListener(this);

        activity = binding.getActivity();
        context = activity.getApplicationContext();
        // Cached for the USB branch of connect, which checks and requests permission through it.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Any adapter state broadcast clears connected, whatever the new state is.
        stateReceiver.setCallback(new AdapterStateCallback() {
            @Override
            public void onStateChanged() {
                connected.set(false);
            }
        });


        // Registered for ACTION_STATE_CHANGED only. deviceFinder gets ACTION_FOUND, and
        // discoveryReceiver gets the discovery start and finish actions through two separate
        // registrations.
        activity.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        activity.registerReceiver(deviceFinder, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        activity.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        activity.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // BLE link events set or clear connected. For type 0, connect adds bleScanner as a
        // connection listener on the new reader.
        bleScanner.setCallback(new ScanStateCallback() {
            @Override
            public void onConnected() {
                connected.set(true);
            }

            @Override
            public void onDisconnected() {
                connected.set(false);
            }
        });

        // ACL connect and disconnect broadcasts drive connected for classic Bluetooth.
        aclReceiver.setCallback(new ScanStateCallback() {
            @Override
            public void onConnected() {
                connected.set(true);
            }

            @Override
            public void onDisconnected() {
                connected.set(false);
            }
        });

        // Two registrations, one per action, both undone by the single unregisterReceiver call on
        // detach.
        activity.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        activity.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        // The USB callbacks set or clear connected. For type 2, connect and disconnect also call
        // notifyConnected and notifyDisconnected on usbReceiver directly.
        usbReceiver.setCallback(new UsbStateCallback() {
            @Override
            public void onConnected() {
                connected.set(true);
            }

            @Override
            public void onDisconnected() {
                connected.set(false);
            }
        });

        // The attach and detach broadcasts of any USB device reach usbReceiver.
        activity.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        activity.registerReceiver(usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));



        // This action must equal the one in the PendingIntent that connect builds, or
        // usbPermissionReceiver never sees the user's answer.
        String PERMISSION_USB = "com.evretor.caenrfidapi_plugin.usb.USB_PERMISSION";

        IntentFilter permissionUsbFilter = new IntentFilter(PERMISSION_USB);
        activity.registerReceiver(usbPermissionReceiver, permissionUsbFilter);
    }

    /**
     * Left empty, as is onDetachedFromActivityForConfigChanges. A configuration change therefore
     * neither unregisters the receivers nor updates activity and context.
     */
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    // Stream listened: starts a survey or a connection listener
    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        // Counterpart of onCancel() with the same codes. Action 0 starts the survey of that type with
        // discoveryTime, and action 1 starts the listener through connectByType. Other actions,
        // and survey types above 2, do nothing.
        HashMap map = (HashMap) arguments;
        // Both keys are unboxed straight away. Arguments without them throw NullPointerException,
        // and an argument that is not a map throws ClassCastException.
        int actionId = (int) map.get("action");
        int type = (int) map.get("type");
        switch(actionId)
        {
            case 0:
            {
                // discoveryTime is unboxed only for action 0 and is passed unchanged to the survey
                // thread.
                int time= (int)map.get("discoveryTime");
                switch (type) {
                    case 0: {
                        startBleSurvey(eventSink, time);
                        break;
                    }
                    case 1: {
                        startBluetoothSurvey(eventSink, time);
                        break;
                    }
                    case 2: {
                        startUsbSurvey(eventSink, time);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 1:
            {
                // The sink stays with the listener until onCancel with action 1 calls
                // cancelByType.
                connectByType(type, eventSink);
                break;
            }
        }
    }

    /**
     * Empty counterpart of onReattachedToActivityForConfigChanges.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    // Cumulative grant status per requested permission
    public final HashMap<String, Boolean> getPermissionStatus() {
        // Walks the cached results in permission order with a running AND, so once one entry is
        // not GRANTED, every later key maps to false. Example: cached [GRANTED, DENIED, GRANTED]
        // yields true, false, false. Only cached values are read; nothing here asks the system.
        HashMap<String, Boolean> hashMap = new HashMap<>();
        boolean result = true;

        // Android 12 and higher have new permission rules
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (int i = 0; i < permissionsApi31.length; i++) {
                result = result && permissionResultsApi31[i] == PackageManager.PERMISSION_GRANTED;
                hashMap.put(permissionsApi31[i], result);
            }
            return hashMap;
        }

        // Applies the same running AND over the six legacy entries below Android 12.
        for (int i = 0; i < permissionsLegacy.length; i++) {
            result = result && permissionResultsLegacy[i] == PackageManager.PERMISSION_GRANTED;
            hashMap.put(permissionsLegacy[i], result);
        }

        return hashMap;
    }

    /**
     * Runs on readerExecutor. It requires that a prior survey put the address in devices, closes
     * the old reader, and then opens a new one for the type. For type 2 without USB permission,
     * the connection is finished on a separate executor after the user answers.
     */
    public final void connect(MethodCall call, final MethodChannel.Result result) {
        // gather connection parameters from call
        HashMap connectionParams = (HashMap) call.arguments;
        // All six keys are unboxed for every type, so a BLE connect without baudRate still throws
        // NullPointerException before any reply is sent.
        int type = (int) connectionParams.get("type");
        String address = (String) connectionParams.get("address");
        int baudRate = (int) connectionParams.get("baudRate");
        int dataBits = (int) connectionParams.get("dataBits");
        int parity = (int) connectionParams.get("parity");
        int stopBits = (int) connectionParams.get("stopBits");

        // specified address is not within discovered devices
        if (!devices.containsKey(address)) {
            // Nothing is closed or replaced on this path; the current reader stays as it was.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    result.error(RfidError.DEVICE_NOT_FOUND.getCode(), RfidError.DEVICE_NOT_FOUND.getMessage(), RfidError.DEVICE_NOT_FOUND.getDescription());
                }
            });
            return;
        }

        // The reader being replaced is closed first, so its connection does not stay open.
        closeReader();
        // The types follow ConnectionType.fromCode: 0 is BLE, 1 is classic Bluetooth and 2 is USB
        // serial.
        switch (type) {
            // open connection to ble device
            case 0: {
                // fetch found device and attach the scanner to the reader
                BluetoothDevice device = (BluetoothDevice) devices.get(address);

                // Each connect builds a fresh reader. bleScanner is removed and then added as a
                // connection listener on it, so its callback sees this reader's link events.
                reader = new RfidReader();
                reader.removeConnectionListener(bleScanner);
                reader.addConnectionListener(bleScanner);

                try {
                    reader.connectBle(context, device);
                    // Called right after connecting in every branch, before success is posted.
                    reader.abortAndWait(2000);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            // A reply of 1 means a connection was made, while disconnect replies
                            // with 0.
                            result.success(1);
                        }
                    });
                } catch (RfidException e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            result.error(RfidError.DEVICE_CONNECTION_ERROR.getCode(), RfidError.DEVICE_CONNECTION_ERROR.getMessage(), RfidError.DEVICE_CONNECTION_ERROR.getDescription());
                        }
                    });
                }
                break;
            }
            // open connection to bt device
            case 1: {
                // For a type 1 address, the stored value is the BluetoothDevice recorded by the
                // survey.
                BluetoothDevice device = (BluetoothDevice) devices.get(address);

                // A fixed service UUID, used to create the RFCOMM socket on every attempt.
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

                // Makes at most three attempts, each with a new socket and a new reader. Trace:
                // attempts 1 and 2 fail and raise the count to 1 and then 2. The third failure
                // makes it 3, posts DEVICE_CONNECTION_ERROR and ends the loop. The attempts follow
                // one another with no pause.
                int backoffCnt = 0;
                while (backoffCnt < 3) {
                    BluetoothSocket socket = null;
                    try {
                        socket = device.createRfcommSocketToServiceRecord(uuid);
                        reader = new RfidReader();
                        reader.connectBluetooth(socket);

                        reader.abortAndWait(2000);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                result.success(1);
                            }
                        });
                        // Returning here skips the error branch and the break after the loop.
                        return;
                    } catch (IOException | RfidException e) {
                        // close the failed socket before the next attempt
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                        // Counted after the failed socket is closed, so the next attempt starts
                        // with that socket released.
                        backoffCnt++;

                        // check for number of socket re-create attempts and return an error here
                        if (backoffCnt == 3) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    result.error(RfidError.DEVICE_CONNECTION_ERROR.getCode(), RfidError.DEVICE_CONNECTION_ERROR.getMessage(), RfidError.DEVICE_CONNECTION_ERROR.getDescription());
                                }
                            });
                        }
                    }
                }
                break;
            }
            case 2: {
                // check for VCP device selection
                VCPSerialPort vcpPort = (VCPSerialPort) devices.get(address);

                try {
                    int flags;
                    // Apps targeting Android 12 and higher must set an explicit mutability flag on
                    // a PendingIntent, so FLAG_IMMUTABLE is added there. FLAG_UPDATE_CURRENT
                    // updates an existing matching PendingIntent instead of making a second one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                    } else {
                        flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    }

                    // Assigned before permission is known. The failure handlers below set it back
                    // to null.
                    reader = new RfidReader();
                    PendingIntent permissionIntent = null;
                    try {
                        // On failure the message is printed and permissionIntent stays null.
                        permissionIntent = PendingIntent.getBroadcast(context, 0,
                                new Intent("com.evretor.caenrfidapi_plugin.usb.USB_PERMISSION"), flags);
                    } catch (final RuntimeException e) {
                        System.out.println(e.getMessage());
                    }

                    // no permission yet: prompt the user
                    if (!usbManager.hasPermission(vcpPort.getDriverDevice())) {
                        // The answer arrives as a broadcast with the permissionIntent action, for
                        // which usbPermissionReceiver was registered in onAttachedToActivity.
                        usbManager.requestPermission(vcpPort.getDriverDevice(), permissionIntent);

                        // wait for permission approval within usb broadcast receiver
                        // Asynchronous permission check, therefore we need extra handling
                        ExecutorService executor = Executors.newSingleThreadExecutor();

                        // The wait runs on a new single-thread executor. connect therefore
                        // returns, and readerExecutor moves on to later calls, before this connect
                        // is answered.
                        executor.submit(new Callable<Void>() {
                            @Override
                            public Void call() {
                                // Blocks this helper thread until usbPermissionReceiver completes
                                // the future, then asks usbManager again whether permission is now
                                // held.
                                try {
                                    // blocking call to wait for permission
                                    usbPermissionReceiver.awaitPermission().get();

                                    // permission granted - do usb connection
                                    if (usbManager.hasPermission(vcpPort.getDriverDevice())) {
                                        // Only this path applies baudRate, dataBits, parity and
                                        // stopBits. The already-permitted path uses connectVcp
                                        // without them.
                                        reader.connectVcpWithParams(vcpPort, baudRate, dataBits, parity, stopBits);
                                        reader.abortAndWait(2000);
                                    } else {
                                        // A denial is turned into an RfidException whose text
                                        // holds "USB", which the handler below tests for.
                                        throw new RfidException("USB");
                                    }

                                } catch (RfidException e) {
                                    // communication error
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Any RfidException whose describe() contains "USB"
                                            // becomes PERMISSION_USB_DENIED. One raised by
                                            // connectVcpWithParams with that word is therefore
                                            // reported the same way.
                                            if (e.describe().contains("USB")) {
                                                result.error(RfidError.PERMISSION_USB_DENIED.code, RfidError.PERMISSION_USB_DENIED.getMessage(), RfidError.PERMISSION_USB_DENIED.getDescription());
                                            } else {
                                                result.error(RfidError.DEVICE_CONNECTION_ERROR.getCode(), RfidError.DEVICE_CONNECTION_ERROR.getMessage(), RfidError.DEVICE_CONNECTION_ERROR.getDescription());
                                            }

                                            // reader is cleared on the main thread, not on
                                            // readerExecutor.
                                            reader = null;
                                        }
                                    });
                                    return null;
                                } catch (InterruptedException | ExecutionException e) {
                                    // setup error
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // An interrupted wait or a failed future is reported
                                            // as APP_SYNC_ERROR, and reader is also cleared.
                                            result.error(RfidError.APP_SYNC_ERROR.getCode(), RfidError.APP_SYNC_ERROR.getMessage(), RfidError.APP_SYNC_ERROR.getDescription());
                                            reader = null;
                                        }
                                    });
                                    return null;
                                }

                                // success!
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // usbReceiver is told about the connection and given the
                                        // devices map before success is sent.
                                        usbReceiver.notifyConnected();
                                        usbReceiver.setDevices(devices);
                                        result.success(1);
                                    }
                                });
                                return null;
                            }
                        });

                    } else {
                        // With permission already granted, the connection is made synchronously on
                        // readerExecutor.
                        reader.connectVcp(vcpPort);
                        reader.abortAndWait(2000);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                usbReceiver.notifyConnected();
                                usbReceiver.setDevices(devices);
                                result.success(1);
                            }
                        });
                    }
                } catch (RfidException e) {
                    // connection error
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        // Covers the synchronous path only. Failures on the helper executor are
                        // answered inside its callable.
                        public void run() {
                            result.error(RfidError.DEVICE_CONNECTION_ERROR.getCode(), RfidError.DEVICE_CONNECTION_ERROR.getMessage(), RfidError.DEVICE_CONNECTION_ERROR.getDescription());
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * "type" and "handle" must both be present. reader is cleared only when disconnect succeeds;
     * with no reader the reply is 0 at once.
     */
    public final void disconnect(MethodCall call, final MethodChannel.Result result) {
        HashMap params = (HashMap) call.arguments;
        int type = (int) params.get("type");
        int handle = (int) params.get("handle");

        // a reader is set - shutdown its connection
        if (reader != null) {

            try {
                // reader is cleared only after disconnect returns without throwing.
                reader.disconnect();
                reader = null;

                // Types 0 and 1 share one reply. For type 2, usbReceiver is also told, on the main
                // thread, that the device is disconnected before the reply is sent.
                switch (type) {
                    case 0:
                    case 1:
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                result.success(0);
                            }
                        });

                        break;

                    case 2:
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                usbReceiver.notifyDisconnected();
                                result.success(0);
                            }
                        });
                        break;

                    default:
                        break;
                }
            } catch (RfidException e) {
                // reader stays set on failure, so a later closeReader or connect tries again on
                // the same object.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.error(RfidError.DEVICE_DISCONNECTION_ERROR.getCode(), RfidError.DEVICE_DISCONNECTION_ERROR.getMessage(), RfidError.DEVICE_DISCONNECTION_ERROR.getDescription());
                    }
                });
            }
        } else {
            // With no reader, the call still succeeds with 0.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    result.success(0);
                }
            });
        }
    }

    /**
     * Executes a reader-related Method Channel call.
     *
     * <p>Responsibilities:
     * <ul>
     *   <li>Map Flutter arguments to reader commands</li>
     *   <li>Enforce reader availability and state consistency</li>
     *   <li>Translate reader/plugin results into Flutter-compatible values</li>
     *   <li>Handle RFID protocol, transport, and SDK errors</li>
     * </ul>
     *
     * <p>All RFID SDK and I/O operations are executed off the UI thread.
     * All {@link MethodChannel.Result} callbacks are dispatched on the UI
     * thread via a {@link Handler}, as required by Flutter.
     *
     * <p>Errors are normalized into {@link RfidError} definitions.
     * Reader communication errors trigger standardized error reporting.
     *
     * @param call   Incoming Flutter Method Channel call
     * @param result Result callback for reporting values or errors
     */
    public final void executeReaderCall(MethodCall call, final MethodChannel.Result result) {

        // Convert method name into a strongly typed command identifier.
        ReaderCommand command = ReaderCommand.fromName(call.method);

        // Guard: reader must be initialized
        if (reader == null) {
            // The guard runs before the switch, so even GET_AIRLINK_PROFILES, GET_RFREGULATIONS
            // and SEND_NOTIFICATION, which never touch reader, answer NULL_ERROR when no reader is
            // set.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    result.error(
                            RfidError.NULL_ERROR.getCode(),
                            RfidError.NULL_ERROR.getMessage(),
                            RfidError.NULL_ERROR.getDescription()
                    );
                }
            });
            return;
        }

        // Every case returns, so no command falls through into another. Replies go out through
        // main-looper posts or through reportError.
        switch (command) {

            /* ------------------------------------------------------------------
             * Reader information
             * ------------------------------------------------------------------ */
            case READER_INFO:
                try {
                    // The identity, firmware and regulation are read in one try. A failure of any
                    // kind replaces the whole map with a reportError reply.
                    ReaderIdentity identity = reader.getReaderIdentity();
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("model", identity.getModel());
                    map.put("serial", identity.getSerial());
                    map.put("fw", reader.getFirmwareVersion());
                    map.put("regulation", regulationToName(reader.getRegulation()));

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            result.success(map);
                        }
                    });

                } catch (RfidException ex) {
                    reportError(ex, result);
                }
                return;

            /* ------------------------------------------------------------------
             * Inventory control
             * ------------------------------------------------------------------ */
            case START_INVENTORY:
                // On success this branch never calls result; only a failure produces a reply. An
                // inventory that is still running is answered as a refused listener is.
                HashMap settings = (HashMap) call.arguments;
                try {
                    // settings is passed on unchanged; InventoryPerformer decides which keys it
                    // reads.
                    inventoryHandler.start(reader, settings);
                } catch (RfidException ex) {
                    reportError(ex, result);
                } catch (IllegalStateException e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            result.error(RfidError.APP_ASYNC_LISTENER_ERROR.getCode(), RfidError.APP_ASYNC_LISTENER_ERROR.getMessage(), RfidError.APP_ASYNC_LISTENER_ERROR.getDescription());
                        }
                    });
                }
                return;

            case STOP_INVENTORY:
                // The reply is posted once stop returns.
                inventoryHandler.stop();
                // The value is the String "true", not a Boolean.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success("true");
                    }
                });
                return;

            /* ------------------------------------------------------------------
             * Static configuration queries
             * ------------------------------------------------------------------ */
            case GET_AIRLINK_PROFILES: {
                // The static lists need no reader I/O, but they still pass the reader guard above.
                List<String> airlinkProfiles = getAirlinkProfiles();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(airlinkProfiles);
                    }
                });
                return;
            }

            case GET_RFREGULATIONS: {
                List<String> rfRegulations = getRfRegulations();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(rfRegulations);
                    }
                });
                return;
            }

            case SEND_NOTIFICATION:
                // The channel is static, so it is created once per process with id "0" and reused
                // by every later notification. The builders below must use that same id.
                if (notificationChannel == null) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    notificationChannel = new NotificationChannel("0", "CSV_NOTIFICATION_CHANNEL", importance);
                    notificationChannel.setDescription("CSV Notification channel");

                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // title and body are read from this map. A missing one gives null text on the
                // notification.
                HashMap params = (HashMap) call.arguments;

                NotificationCompat.Builder builder;
                // The "uri" value is a file path, not a URI. It is wrapped in a File and turned
                // into a content URI by FileProvider.
                if (params.containsKey("uri")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    final File file = new File((String) params.get("uri"));

                    PendingIntent pIntent;
                    try {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The authority must match the FileProvider declared for the app, and the
                        // file must lie in one of its configured paths. Otherwise getUriForFile
                        // throws IllegalArgumentException and the catch returns.
                        Uri fileUri = FileProvider.getUriForFile(context, "com.evretor.caenrfidapi_plugin.fileprovider", file);
                        intent.setDataAndType(fileUri, "text/csv");
                        // FLAG_IMMUTABLE keeps the view intent fixed once it is handed to the
                        // notification.
                        pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                    } catch (Exception e) {
                        System.err.println(e.getMessage());
                        return;
                    }

                    builder = new NotificationCompat.Builder(context, "0")
                            .setSmallIcon(R.drawable.rfid_icon)
                            .setContentTitle((String) params.get("title"))
                            .setContentText((String) params.get("body"))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentIntent(pIntent)
                            .setAutoCancel(true);

                } else {
                    builder = new NotificationCompat.Builder(context, "0")
                            .setSmallIcon(R.drawable.rfid_icon)
                            .setContentTitle((String) params.get("title"))
                            .setContentText((String) params.get("body"))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true);
                }

                // The fixed id 100 makes each notification replace the previous one if it is still
                // shown.
                NotificationManagerCompat.from(context).notify(100, builder.build());
                return;

            /* ------------------------------------------------------------------
             * Antenna / IO state queries
             * ------------------------------------------------------------------ */
            case ANTENNA_STATUS: {
                // One entry per antenna, Ant0 to Ant3: 0 for GOOD, 1 for POOR, 2 for any other
                // state, 3 for a non-communication error. A communication error is the only reply;
                // an IllegalStateException adds no entry, so the list can hold fewer than 4 values.
                final List<Integer> status = new ArrayList<>();
                int antennaCount = 4;

                for (int i = 0; i < antennaCount; i++) {
                    try {
                        // Example: GOOD, a non-communication error, POOR and another state on Ant0
                        // to Ant3 give the list [0, 3, 1, 2].
                        LockTarget readPointStatus = reader.getReadPointStatus("Ant" + i);
                        int statusValue;
                        if (readPointStatus == LockTarget.GOOD) {
                            statusValue = 0;
                        } else if (readPointStatus == LockTarget.POOR) {
                            statusValue = 1;
                        } else {
                            statusValue = 2;
                        }

                        status.add(statusValue);
                    } catch (RfidException ex) {
                        // Communication errors are detected through describe(). The first such
                        // error ends the loop, and no partial list is sent.
                        if (ex.describe().contains("Communication")) {
                            reportError(ex, result);
                            return;
                        } else {
                            status.add(3);
                        }
                    } catch (IllegalStateException e) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            {
                                doNothing();
                            }
                        });
                    }
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(status);
                    }
                });
                return;
            }

            /* ------------------------------------------------------------------
             * Reader configuration
             * ------------------------------------------------------------------ */
            case GET_READER_SETTINGS: {
                HashMap keys = (HashMap) call.arguments;
                final HashMap<String, Object> readerSettings = new HashMap<>();

                // Only keys present with the value true are queried, in the order power, airlink,
                // regulation. A key present with a null value throws when unboxed. One try covers
                // all three, so a non-communication failure skips the later keys and the partial
                // map is sent; a communication failure is the only reply.
                try {
                    if (keys.containsKey("power")) {
                        // The value is cast to Boolean, so a non-Boolean value throws
                        // ClassCastException.
                        if ((Boolean) keys.get("power")) {
                            readerSettings.put("power", reader.getPower());
                        }
                    }

                    if (keys.containsKey("airlink")) {
                        if ((Boolean) keys.get("airlink")) {
                            // The airlink is sent by name, or as "UNKNOWN" when the Opcode is not
                            // one of the 25 known ones.
                            readerSettings.put("airlink", airlinkToName(reader.getAirLink()));
                        }
                    }

                    if (keys.containsKey("regulation")) {
                        if ((Boolean) keys.get("regulation")) {
                            readerSettings.put("regulation", regulationToName(reader.getRegulation()));
                        }
                    }

                } catch (RfidException ex) {
                    if (ex.describe().contains("Communication")) {
                        reportError(ex, result);
                        return;
                    }
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(readerSettings);
                    }
                });
                return;
            }

            case SET_READER_SETTINGS: {
                // Each key is handled on its own. Absent keys are left out of the reply. A key
                // present with null is only read back, and a key with a value is written and then
                // read back. A non-communication failure stores null for that key, and the other
                // keys still run; a communication failure is the only reply. Example:
                // {"power": null} returns the current power without changing it.
                HashMap values = (HashMap) call.arguments;
                final HashMap<String, Object> updated = new HashMap<>();

                if (values.containsKey("power")) {
                    try {
                        if (values.get("power") != null) {
                            // The integer is passed to setTransmitPower as is, and the reply holds
                            // the value that getPower then reports.
                            reader.setTransmitPower((int) values.get("power"));
                        }
                        updated.put("power", reader.getPower());
                    } catch (RfidException ex) {
                        if (ex.describe().contains("Communication")) {
                            reportError(ex, result);
                            return;
                        } else {
                            updated.put("power", null);
                        }
                    }
                }

                if (values.containsKey("airlink")) {
                    try {
                        if (values.get("airlink") != null) {
                            // An unknown name is written as PR_ASK_FM0_TX66RX426, the
                            // airlinkFromName fallback. The reply shows the airlink actually read
                            // back.
                            reader.setAirLink(airlinkFromName((String) values.get("airlink")));
                        }
                        updated.put("airlink", airlinkToName(reader.getAirLink()));
                    } catch (RfidException ex) {
                        if (ex.describe().contains("Communication")) {
                            reportError(ex, result);
                            return;
                        } else {
                            updated.put("airlink", null);
                        }
                    }
                }

                if (values.containsKey("regulation")) {
                    try {
                        if (values.get("regulation") != null) {
                            // An unknown name is written as PHILIPPINES, the regulationFromName
                            // fallback.
                            reader.setRegulation(regulationFromName((String) values.get("regulation")));
                        }
                        updated.put("regulation", regulationToName(reader.getRegulation()));
                    } catch (RfidException ex) {
                        if (ex.describe().contains("Communication")) {
                            reportError(ex, result);
                            return;
                        } else {
                            updated.put("regulation", null);
                        }
                    }
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        result.success(updated);
                    }
                });
                return;
            }

            /* ------------------------------------------------------------------
             * RF source configuration
             * ------------------------------------------------------------------ */
            case GET_SOURCE_SETTINGS: {
                HashMap indexes = (HashMap) call.arguments;
                // The source is looked up by name, so index 0 asks for "Source_0".
                int sourceIndex = (int) indexes.get("index");
                final HashMap<String, Object> sourceSettings = new HashMap<String, Object>();

                TagHandle source = null;
                try {
                    source = reader.getSource("Source_" + sourceIndex);

                    sourceSettings.put("q", source.getQValue());
                    // Session, selected and target are sent as their getValue() numbers, not as
                    // names.
                    sourceSettings.put("session", source.getSession().getValue());
                    sourceSettings.put("selected", source.getSelected().getValue());
                    sourceSettings.put("target", source.getTarget().getValue());
                    sourceSettings.put("readCycle", source.getReadCycle());

                } catch (RfidException ex) {
                    // source is still null when the index names no source.
                    if (ex.describe().contains("Communication") || source == null) {
                        reportError(ex, result);
                        return;
                    }
                }

                final List<Integer> readPoints = new ArrayList<>();

                // "antenna" lists the indices 0..3 whose antenna reports hasReadPoint. A
                // non-communication error on one antenna only drops that index.
                for (int i = 0; i < 4; i++) {
                    try {
                        // If a non-communication error stopped the getters above after getSource
                        // succeeded, the map keeps the values read so far and this loop still
                        // runs.
                        if (source.hasReadPoint("Ant" + i)) {
                            readPoints.add(i);
                        }
                    } catch (RfidException ex) {
                        if (ex.describe().contains("Communication")) {
                            reportError(ex, result);
                            return;
                        } else {
                            System.err.println("No antenna can be detected");
                        }
                    }
                }

                // The antenna list is added even when it is empty.
                sourceSettings.put("antenna", readPoints);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(sourceSettings);
                    }
                });
                return;
            }

            case SET_SOURCE_SETTINGS: {
                HashMap sourceParameters = (HashMap) call.arguments;
                // index must be present and an Integer. It names the source as in
                // GET_SOURCE_SETTINGS.
                int index = (int) sourceParameters.get("index");
                final HashMap<String, Object> sourceSettings = new HashMap<String, Object>();

                TagHandle source = null;
                try {
                    // If getSource fails, source stays null and the error is the reply.
                    source = reader.getSource("Source_" + index);

                    if (sourceParameters.containsKey("q")) {
                        if (sourceParameters.get("q") != null) {
                            // A key present with null leaves that setting alone, and the same
                            // holds for every key below.
                            source.setQValue((int) sourceParameters.get("q"));
                        }
                    }

                    // set inventory sesssion flag
                    if (sourceParameters.containsKey("session")) {
                        if (sourceParameters.get("session") != null) {
                            // 0, 1 and 2 select S0, S1 and S2. Every other value, 3 or -1 alike,
                            // selects S3.
                            switch ((int) sourceParameters.get("session")) {
                                case 0:
                                    source.setSession(Mode.SESSION_S0);
                                    break;
                                case 1:
                                    source.setSession(Mode.SESSION_S1);
                                    break;
                                case 2:
                                    source.setSession(Mode.SESSION_S2);
                                    break;
                                default:
                                    source.setSession(Mode.SESSION_S3);
                                    break;
                            }
                        }
                    }

                    // set selected flag
                    if (sourceParameters.containsKey("selected")) {
                        if (sourceParameters.get("selected") != null) {
                            // 0 selects SELECTED_ALL and 3 selects SELECTED_TRUE. Every other
                            // value, 1 and 2 included, selects SELECTED_FALSE.
                            switch ((int) sourceParameters.get("selected")) {
                                case 0:
                                    source.setSelected(Mode.SELECTED_ALL);
                                    break;
                                case 3:
                                    source.setSelected(Mode.SELECTED_TRUE);
                                    break;
                                default:
                                    source.setSelected(Mode.SELECTED_FALSE);
                                    break;
                            }
                        }
                    }

                    // set inventory target
                    if (sourceParameters.containsKey("target")) {
                        if (sourceParameters.get("target") != null) {
                            // 0 selects TARGET_A, and any other value selects TARGET_B.
                            if ((int) sourceParameters.get("target") == 0) {
                                source.setTarget(Mode.TARGET_A);
                            } else {
                                source.setTarget(Mode.TARGET_B);
                            }
                        }
                    }

                    // set read cycle
                    if (sourceParameters.containsKey("readCycle")) {
                        if (sourceParameters.get("readCycle") != null) {
                            source.setReadCycle((int) sourceParameters.get("readCycle"));
                        }
                    }

                } catch (RfidException ex) {
                    // Once getSource has succeeded, a non-communication error skips only the
                    // remaining setters in this block. The antenna changes and the read-back below
                    // still run.
                    if (ex.describe().contains("Communication") || source == null) {
                        reportError(ex, result);
                        return;
                    }
                }

                // add or remove the listed antennas on the source
                if (sourceParameters.containsKey("antenna")) {
                    if (sourceParameters.get("antenna") != null) {
                        List wantedReadPoints = (List) sourceParameters.get("antenna");
                        // The list is the complete wanted set for Ant0..Ant3. A listed index gets
                        // addReadPoint when hasReadPoint is false. An unlisted index gets
                        // removeReadPoint when hasReadPoint is true. Example: [0, 2] with Ant1 and
                        // Ant2 set adds Ant0, removes Ant1 and leaves Ant2 and Ant3 as they are.
                        // Indices outside 0..3 are ignored. contains compares boxed Integers, so
                        // entries of another number type never match.
                        for (int i = 0; i < 4; i++) {
                            try {
                                if (wantedReadPoints.contains(i)) {
                                    if (!source.hasReadPoint("Ant" + i)) {
                                        source.addReadPoint("Ant" + i);
                                    }
                                } else {
                                    if (source.hasReadPoint("Ant" + i)) {
                                        source.removeReadPoint("Ant" + i);
                                    }
                                }
                            } catch (RfidException ex) {
                                if (ex.describe().contains("Communication")) {
                                    reportError(ex, result);
                                    return;
                                }
                            }
                        }
                    }
                }

                // fetch configured source parameters
                try {
                    // The reply reports what the reader holds after the changes, not the values
                    // sent. A non-communication failure leaves the remaining keys out.
                    sourceSettings.put("q", source.getQValue());
                    sourceSettings.put("session", source.getSession().getValue());
                    sourceSettings.put("selected", source.getSelected().getValue());
                    sourceSettings.put("target", source.getTarget().getValue());
                    sourceSettings.put("readCycle", source.getReadCycle());

                } catch (RfidException ex) {
                    if (ex.describe().contains("Communication")) {
                        reportError(ex, result);
                        return;
                    }
                }

                // Here every RfidException, communication or not, ends the call through
                // reportError.
                try {
                    List<Integer> configuredReadPoints = new ArrayList<>();
                    for (int i = 0; i < 4; i++) {
                        if (source.hasReadPoint("Ant" + i)) {
                            configuredReadPoints.add(i);
                        }
                    }
                    sourceSettings.put("antenna", configuredReadPoints);
                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(sourceSettings);
                    }
                });
                return;
            }

            /* ------------------------------------------------------------------
             * Tag memory and state operations
             * ------------------------------------------------------------------ */
            case READ_TAG: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                // epc is a hex string converted to bytes, and its byte count becomes the Tag's
                // length.
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                final int area = (int) map.get("bank");
                int startAddress = (int) map.get("startAddress");
                int wordCount = (int) map.get("length");
                int wordInterval = (int) map.get("wordsPerTime");
                String passwordValue = (String) map.get("password");

                // Sized by length. A negative length throws IllegalArgumentException before the
                // reader is used.
                final List<String> memoryData = new ArrayList<String>(wordCount);

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    // The tag is addressed through antenna "Ant" + antennaIndex on source
                    // "Source_" + sourceIndex.
                    Tag tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);

                    if (!passwordValue.isEmpty()) {
                        // A non-empty password selects the Addressed variant, and an empty one
                        // selects the plain read. A null password throws NullPointerException at
                        // isEmpty.
                        int password = ByteUtils.toInt(ByteUtils.hexToBytes(passwordValue));

                        // Word units become bytes by doubling, so startAddress 3 with length 4
                        // reads 8 bytes from byte offset 6. The short cast wraps above 16383
                        // words: length 16384 becomes -32768. wordsPerTime and the cancel flag are
                        // passed along unchanged.
                        List<String> resultList = SensorAccess.readStringListAddressed(
                                cancelled, wordInterval, tag,
                                (short) toMemoryBank(area).getId(),
                                (short) (startAddress * 2),
                                (short) (wordCount * 2),
                                password);

                        memoryData.addAll(resultList);

                    } else {
                        List<String> resultList = SensorAccess.readStringList(
                                cancelled, wordInterval, tag,
                                (short) toMemoryBank(area).getId(),
                                (short) (startAddress * 2),
                                (short) (wordCount * 2));

                        memoryData.addAll(resultList);
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            result.success(memoryData);
                        }
                    });
                    return;

                } catch (RfidException ex) {

                    if (ex.describe().contains("Communication")) {
                        reportError(ex, result);
                    } else {
                        // memoryData is still empty here, because addAll only runs after a
                        // successful read. The reply is therefore length empty strings: length 4
                        // gives ["", "", "", ""].
                        for (int i = 0; i < wordCount; i++) {
                            memoryData.add("");
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                result.success(memoryData);
                            }
                        });
                    }
                }
                return;
            }

            case READ_TAG_SPARSE: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                final int area = (int) map.get("bank");
                // Each address must arrive as an Integer. The (int) cast below throws
                // ClassCastException for any other number type.
                final List wordAddressList = (List) map.get("addresses");
                String passwordValue = (String) map.get("password");

                // Sized to the address count. The reply may be shorter when a read stops early.
                final List<String> memoryData = new ArrayList<String>(wordAddressList.size());
                Tag tag = null;

                // If getSource or the Tag constructor fails, that error is the reply. The same
                // pattern repeats in every tag command that follows.
                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);

                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                // Example: for addresses [4, 9, 12], where word 9 fails without a communication
                // error, the reply is [word 4 as hex, ""], and address 12 is never read.
                for (int i = 0; i < wordAddressList.size(); i++) {
                    try {
                        byte[] readResult;
                        if (!passwordValue.isEmpty()) {
                            // The password is parsed again for each address.
                            int password = ByteUtils.toInt(ByteUtils.hexToBytes(passwordValue));
                            // Reads one word per address: the byte offset is the address times 2
                            // and the length is 2 bytes, so address 5 reads bytes 10 and 11.
                            readResult = SensorAccess.readWithRetryAddressed(
                                    tag,
                                    (short) toMemoryBank(area).getId(),
                                    (short) (((int) wordAddressList.get(i)) * 2),
                                    (short) (1 * 2),
                                    password);
                        } else {
                            readResult = SensorAccess.readWithRetry(
                                    tag,
                                    (short) toMemoryBank(area).getId(),
                                    (short) (((int) wordAddressList.get(i)) * 2),
                                    (short) (1 * 2));
                        }

                        // Both reads give null, not an exception, after three failed attempts:
                        // that word failed as a non-communication error does.
                        if (readResult == null) {
                            memoryData.add("");
                            break;
                        }
                        // Only the first two bytes become the hex entry, giving one entry per
                        // address.
                        memoryData.add(ByteUtils.toHex(new byte[]{readResult[0], readResult[1]}));

                    } catch (RfidException ex) {
                        if (ex.describe().contains("Communication")) {
                            reportError(ex, result);
                            return;
                        } else {
                            // stop at the first failed word, the partial list is returned below
                            memoryData.add("");
                            break;
                        }
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(memoryData);
                    }
                });
                return;
            }

            case WRITE_TAG_SPARSE: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                final int area = (int) map.get("bank");
                // The address-to-value map is passed to SensorAccess unchanged, so its key and
                // value formats are whatever that method reads.
                final Map wordAddressMap = (Map) map.get("addressesValues");
                String passwordValue = (String) map.get("password");

                final Map<Integer, String> memoryData = new HashMap<>();
                Tag tag = null;

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);
                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                try {
                    Map<Integer, String> resultMap;

                    if (!passwordValue.isEmpty()) {
                        int password = ByteUtils.toInt(
                                ByteUtils.hexToBytes(passwordValue));

                        resultMap = SensorAccess.writeStringMapAddressed(
                                cancelled, tag,
                                (short) toMemoryBank(area).getId(),
                                wordAddressMap,
                                password);
                    } else {
                        resultMap = SensorAccess.writeStringMap(
                                cancelled, tag,
                                (short) toMemoryBank(area).getId(),
                                wordAddressMap);
                    }
                    // The result is copied only on success, so a non-communication failure replies
                    // with an empty map.
                    memoryData.putAll(resultMap);
                } catch (RfidException ex) {
                    if (ex.describe().contains("Communication")) {
                        reportError(ex, result);
                        return;
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(memoryData);
                    }
                });
                return;
            }

            case LOCK_TAG: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                int target = (int) map.get("actionBank");
                int type = (int) map.get("action");
                String passwordValue = (String) map.get("password");
                Tag tag = null;

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);
                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                try {
                    if (!passwordValue.isEmpty()) {
                        int password = ByteUtils.toInt(ByteUtils.hexToBytes(passwordValue));
                        // The source is fetched again for the lock. Example: actionBank 0 with
                        // action 3 gives flags 786432 | 768 = 787200.
                        reader.getSource("Source_" + sourceIdx).lockTag(tag, buildLockFlags(target, type), password);
                    } else {
                        reader.getSource("Source_" + sourceIdx).lockTag(tag, buildLockFlags(target, type));
                    }
                } catch (RfidException ex) {
                    if (ex.describe().contains("Communication")) {
                        reportError(ex, result);
                        return;
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // A non-communication failure answers false rather than an error,
                                // and success answers true below.
                                result.success(false);
                            }
                        });
                        return;
                    }
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(true);
                    }
                });
                return;
            }

            case KILL_TAG: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                String passwordValue = (String) map.get("password");

                Tag tag = null;

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);

                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                try {
                    int password;
                    if (passwordValue.isEmpty()) {
                        // Unlike the other tag commands, kill always uses the password form. An
                        // empty password is replaced by a fixed hex string before conversion.
                        password = ByteUtils.toInt(ByteUtils.hexToBytes("00000000"));
                    } else {
                        password = ByteUtils.toInt(ByteUtils.hexToBytes(passwordValue));
                    }

                    // Follows the same result pattern as LOCK_TAG: true on success and false on a
                    // non-communication failure.
                    reader.getSource("Source_" + sourceIdx).killTag(tag, password);
                } catch (RfidException ex) {
                    if (ex.describe().contains("Communication")) {
                        reportError(ex, result);
                        return;
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                result.success(false);
                            }
                        });
                        return;
                    }
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(true);
                    }
                });
                return;
            }

            case PROGRAM_TAG: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                String newTagId = (String) map.get("newId");
                String passwordValue = (String) map.get("password");

                final Map memoryData = new HashMap<>();
                Tag tag = null;

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);

                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                Map resultMap;
                if (!passwordValue.isEmpty()) {
                    int password = ByteUtils.toInt(ByteUtils.hexToBytes(passwordValue));
                    // No RfidException is caught around these calls. Whatever map SensorAccess
                    // returns is copied into the reply.
                    resultMap = SensorAccess.programSensorIdAddressed(cancelled, tag, newTagId, password);
                } else {
                    resultMap = SensorAccess.programSensorId(cancelled, tag, newTagId);
                }

                memoryData.putAll(resultMap);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(memoryData);
                    }
                });
                return;
            }

            /* ------------------------------------------------------------------
             * RT sensor operations
             * ------------------------------------------------------------------ */
            case LOAD_RTSENSOR_INFO: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                // type is passed unchanged to SensorAccess, as in every RT sensor case below.
                int type = (int) map.get("type");
                String passwordValue = (String) map.get("password");

                final HashMap<String, Object> sensorData = new HashMap<>();
                Tag tag = null;

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);

                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                Map resultMap;
                if (!passwordValue.isEmpty()) {
                    int password = ByteUtils.toInt(ByteUtils.hexToBytes(passwordValue));
                    // The returned map is copied into sensorData and sent as is.
                    resultMap = SensorAccess.readDeviceInfoAddressed(cancelled, tag, type, password);
                } else {
                    resultMap = SensorAccess.readDeviceInfo(cancelled, tag, type);
                }

                sensorData.putAll(resultMap);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(sensorData);
                    }
                });
                return;
            }

            case RESET_RTSENSOR: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                int type = (int) map.get("type");
                String passwordValue = (String) map.get("password");

                Tag tag = null;

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);

                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                final Boolean resultVal;
                if (!passwordValue.isEmpty()) {
                    int password = ByteUtils.toInt(
                            ByteUtils.hexToBytes(passwordValue));

                    // RESET_RTSENSOR calls the startLogging pair and replies with its Boolean.
                    resultVal = SensorAccess.startLoggingAddressed(cancelled, tag, type, password);
                } else {
                    resultVal = SensorAccess.startLogging(cancelled, tag, type);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(resultVal);
                    }
                });
                return;
            }

            case START_RTSENSOR: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                int type = (int) map.get("type");
                String passwordValue = (String) map.get("password");
                Tag tag = null;

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);

                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                final Boolean resultVal;
                if (!passwordValue.isEmpty()) {
                    int password = ByteUtils.toInt(ByteUtils.hexToBytes(passwordValue));
                    // START_RTSENSOR calls the enableAlarmFlag pair and replies with its Boolean.
                    resultVal = SensorAccess.enableAlarmFlagAddressed(cancelled, tag, type, password);
                } else {
                    resultVal = SensorAccess.enableAlarmFlag(cancelled, tag, type);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(resultVal);
                    }
                });
                return;
            }

            case STOP_RTSENSOR: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                int type = (int) map.get("type");
                String passwordValue = (String) map.get("password");
                Tag tag = null;

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);

                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                final Boolean resultVal;
                if (!passwordValue.isEmpty()) {
                    int password = ByteUtils.toInt(ByteUtils.hexToBytes(passwordValue));
                    // STOP_RTSENSOR calls the disableAlarmFlag pair and replies with its Boolean.
                    resultVal = SensorAccess.disableAlarmFlagAddressed(cancelled, tag, type, password);
                } else {
                    resultVal = SensorAccess.disableAlarmFlag(cancelled, tag, type);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(resultVal);
                    }
                });
                return;
            }

            case STORE_RTSENSOR_CONFIGURATION: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                int type = (int) map.get("type");
                // Both maps come from unchecked casts, so the types of their contents are only
                // checked where SensorAccess reads them.
                HashMap<String, Object> registerMap = (HashMap) map.get("configuration");
                HashMap<String, HashMap<String, Object>> tempBinMap = (HashMap) map.get("configurationBins");
                String passwordValue = (String) map.get("password");
                Tag tag = null;

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);

                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                final Boolean resultVal;
                if (!passwordValue.isEmpty()) {
                    int password = ByteUtils.toInt(ByteUtils.hexToBytes(passwordValue));
                    // Both configuration maps are passed on unchanged, and the Boolean reply is
                    // the one SensorAccess returns.
                    resultVal = SensorAccess.writeConfigurationAddressed(cancelled, tag, type, registerMap, tempBinMap, password);
                } else {
                    resultVal = SensorAccess.writeConfiguration(cancelled, tag, type, registerMap, tempBinMap);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(resultVal);
                    }
                });
                return;
            }

            case LOAD_RTSENSOR_CONFIGURATION: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                int type = (int) map.get("type");
                String passwordValue = (String) map.get("password");

                Tag tag = null;

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);

                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                final HashMap<String, Object> configValue;
                if (!passwordValue.isEmpty()) {
                    int password = ByteUtils.toInt(ByteUtils.hexToBytes(passwordValue));
                    // The configuration map is sent back as returned.
                    configValue = SensorAccess.readConfigurationAddressed(cancelled, tag, type, password);
                } else {
                    configValue = SensorAccess.readConfiguration(cancelled, tag, type);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(configValue);
                    }
                });
                return;
            }

            case LOAD_RTSENSOR_SAMPLES_INFO: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                int type = (int) map.get("type");
                String passwordValue = (String) map.get("password");

                Tag tag = null;

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);

                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                final HashMap<String, Object> sampleInfoValue;
                if (!passwordValue.isEmpty()) {
                    int password = ByteUtils.toInt(ByteUtils.hexToBytes(passwordValue));
                    // The two branches call different SensorAccess methods: readSensorStatus takes
                    // the password, and readBinStatus is used when there is none.
                    sampleInfoValue = SensorAccess.readSensorStatus(cancelled, tag, type, password);
                } else {
                    sampleInfoValue = SensorAccess.readBinStatus(cancelled, tag, type);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(sampleInfoValue);
                    }
                });
                return;
            }

            case LOAD_RTSENSOR_SAMPLES: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                int type = (int) map.get("type");
                // Both booleans are unboxed, so missing keys throw NullPointerException before the
                // tag is built.
                boolean isTemp = (boolean) map.get("fromTemperatureArea");
                int fromIndex = (int) map.get("fromIndex");
                boolean hasTimeStamp = (boolean) map.get("timestampEnabled");
                int samplesNumber = (int) map.get("samplesToRead");
                String passwordValue = (String) map.get("password");

                Tag tag = null;

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);

                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                List<Object> samplesValue;
                if (!passwordValue.isEmpty()) {
                    int password = ByteUtils.toInt(ByteUtils.hexToBytes(passwordValue));
                    // fromIndex, samplesToRead and the two switches are passed through unchanged,
                    // and the returned list is the reply.
                    samplesValue = SensorAccess.readSamplesAddressed(cancelled, tag, type, isTemp, hasTimeStamp, fromIndex, samplesNumber, password);
                } else {
                    samplesValue = SensorAccess.readSamples(cancelled, tag, type, isTemp, hasTimeStamp, fromIndex, samplesNumber);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(samplesValue);
                    }
                });
                return;
            }

            case LOAD_ASYGN_TEMPERATURE_PASSIVE_SENSOR_CONFIGURATION: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                String passwordValue = (String) map.get("password");

                Tag tag = null;

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);

                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                final HashMap<String, Object> configValue;
                if (!passwordValue.isEmpty()) {
                    int password = ByteUtils.toInt(ByteUtils.hexToBytes(passwordValue));
                    // SensorReader takes the password as a nullable value, and null is passed when
                    // no password is given.
                    configValue = SensorReader.readChannelInfo(cancelled, tag, password);
                } else {
                    configValue = SensorReader.readChannelInfo(cancelled, tag, null);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(configValue);
                    }
                });
                return;
            }

            case CONFIG_ASYGN_TEMPERATURE_PASSIVE_SENSOR: {
                HashMap map = (HashMap) call.arguments;
                final int sourceIdx = (int) map.get("sourceIndex");
                final int antIdx = (int) map.get("antennaIndex");
                final byte[] tagId = ByteUtils.hexToBytes((String) map.get("epc"));
                int conversions = (int) map.get("conversions");
                int channelGain = (int) map.get("channelGain");
                int adcReference = (int) map.get("adc_ref");
                // shortValue keeps the low 16 bits, so 70000 becomes 4464 and 40000 becomes
                // -25536.
                short userData5 = ((Integer) map.get("user5")).shortValue();
                short userData6 = ((Integer) map.get("user6")).shortValue();
                String passwordValue = (String) map.get("password");
                Tag tag = null;

                try {
                    TagHandle source = reader.getSource("Source_" + sourceIdx);
                    tag = new Tag(tagId, (short) tagId.length, source, "Ant" + antIdx);
                } catch (RfidException ex) {
                    reportError(ex, result);
                    return;
                }

                // Left null when no password is given, as in the readChannelInfo call above.
                Integer password = null;
                if (!passwordValue.isEmpty()) {
                    password = ByteUtils.toInt(ByteUtils.hexToBytes(passwordValue));
                }

                // The Boolean from writeConfig is the whole reply.
                final boolean writeValue = SensorReader.writeConfig(cancelled, tag, conversions, channelGain, adcReference, userData5, userData6, password);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.success(writeValue);
                    }
                });
                return;
            }

            default:
                // Reached by a name that ReaderCommand.isKnown accepted but that no case here
                // handles.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        result.error(RfidError.PLUGIN_UNIMPLEMENTED_METHOD.getCode(),
                                RfidError.PLUGIN_UNIMPLEMENTED_METHOD.getMessage(),
                                RfidError.PLUGIN_UNIMPLEMENTED_METHOD.getDescription());
                    }
                });
                return;
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {


        // The channel names must match the ones used on the Dart side.
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "caenrfidapi_plugin");
        methodChannel.setMethodCallHandler(this);

        cancelChannel = new MethodChannel(binding.getBinaryMessenger(), "caenrfidapi_plugin_cancel_operation");
        // The cancel channel shares the cancelled flag that the SensorAccess and SensorReader
        // calls read.
        cancelChannel.setMethodCallHandler(new CancelStreamHandler(cancelled));

        // Channels and Stream Handlers for Event Communication

        // Finder Channel, handled by this plugin
        finderChannel = new EventChannel(binding.getBinaryMessenger(), "caenrfidapi_plugin_async_finder");
        // This channel and connectionStatusChannel call the same onListen and onCancel, which
        // receive no channel identity. The "action" argument tells surveys (0) from connection
        // listeners (1).
        finderChannel.setStreamHandler(this);

        // Connection Status Channel, handled by this plugin
        connectionStatusChannel = new EventChannel(binding.getBinaryMessenger(), "caenrfidapi_plugin_connection_status");
        connectionStatusChannel.setStreamHandler(this);


        // Async Commands Channel
        asyncCommandsChannel = new EventChannel(binding.getBinaryMessenger(), "caenrfidapi_plugin_async_commands");
        // A new InventoryPerformer is made each time the plugin attaches to an engine, and it is
        // given the shared inventoryTask.
        inventoryHandler = new InventoryPerformer();
        inventoryHandler.setTask(inventoryTask);
        asyncCommandsChannel.setStreamHandler(inventoryHandler);
    }
}
