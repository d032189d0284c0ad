/*
 * Tests the type 0 path of the plug-in over a simulated GATT link. It covers the finder survey,
 * connectTo and commands, status events on link changes, and links whose set-up fails. Each test
 * drives the Robolectric Bluetooth shadows, either on the newest BluetoothGatt the device has
 * opened or through an interceptor that decides how a connection attempt unfolds. The last test
 * uses BleReader directly, without the plug-in.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.PluginHarness.map;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor;

import ble.reader.BleReader;
import ble.reader.GattConnection;
import bluetooth.BluetoothDeviceFinder;
import sim.BluetoothLink;
import testing.PluginHarness;
import testing.Replies;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * The serial fields are sent as 0; type 0 is the connection type this class tests.
     */
    static final Map<String, Object> CONNECT = map("type", 0, "address", BluetoothLink.ADDRESS, "baudRate", 0, "dataBits", 0, "parity", 0, "stopBits", 0);
    /** A peer out of reach: the attempt ends in a disconnect that no connect came before. */
    static final BluetoothGattConnectionInterceptor UNREACHABLE = gatt ->
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothGatt.STATE_DISCONNECTED);

    final PluginHarness h = new PluginHarness();

    /**
     * Each connection attempt adds a gatt to the device's list, so the last entry is the one the
     * latest attempt opened.
     */
    static BluetoothGatt lastGatt() {
        List<BluetoothGatt> gatts = shadowOf(BluetoothLink.device()).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void surveyFindsTheReaderUntilCancelled() {
        String finder = "caenrfidapi_plugin_async_finder";
        Replies events = h.listen(finder, map("action", 0, "type", 0, "discoveryTime", 20000));
        // Two events: the start (success true) and the found reader.
        PluginHarness.await(() -> events.size() == 2, 5000);
        // A cancel with discoveryTime 0 ends the survey, which then posts success false.
        h.cancel(finder, map("action", 0, "type", 0, "discoveryTime", 0));
        PluginHarness.await(() -> events.size() == 3, 5000);

        Object found = BluetoothDeviceFinder.deviceInfo(BluetoothLink.NAME, BluetoothLink.ADDRESS);
        assertEquals("[success true, success " + found + ", success false]", events.all.toString());
        // The survey also stores the found device in the plug-in's device map.
        assertTrue(h.plugin.devices.containsKey(BluetoothLink.ADDRESS));
    }

    @Test
    public void connectsCommandsAndFollowsTheLink() {
        Replies events = h.listen("caenrfidapi_plugin_connection_status", map("action", 1, "type", 0));
        // The device is placed in the plug-in's map, as a survey would leave it, before connectTo.
        h.plugin.devices.put(BluetoothLink.ADDRESS, BluetoothLink.device());
        assertEquals(1, h.value("connectTo", CONNECT));
        assertTrue(h.plugin.connected.get());
        // A fw value that matches the simulator's firmware shows a full command round trip over
        // the link.
        assertEquals(h.reader.firmware, ((Map<?, ?>) h.value("readerInfo", null)).get("fw"));
        assertEquals(0, h.value("disconnectFrom", map("type", 0, "handle", 0)));
        assertFalse(h.plugin.connected.get());

        // A link that drops while ready is reported as lost.
        assertEquals(1, h.value("connectTo", CONNECT));
        shadowOf(lastGatt()).notifyDisconnection(BluetoothLink.ADDRESS);
        // Four events: 1 and 3 from the first connect and disconnect, 1 from the reconnect, then
        // the error for the lost link.
        PluginHarness.await(() -> events.size() == 4, 5000);
        assertFalse(h.plugin.connected.get());
        assertEquals("[success 1, success 3, success 1]", events.all.subList(0, 3).toString());
        assertTrue(events.last(), events.last().startsWith("error 103 "));

        // Once the status channel is cancelled, the link's changes reach the flag only.
        h.cancel("caenrfidapi_plugin_connection_status", map("action", 1, "type", 0));
        assertEquals(1, h.value("connectTo", CONNECT));
        PluginHarness.idle();
        // With no status listener, a connect still sets the flag, and no event is added.
        assertTrue(h.plugin.connected.get());
        assertEquals(4, events.size());

        // Writes that the platform refuses are retried, then the command fails.
        shadowOf(lastGatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        // Every refused write is retried, so readerInfo fails only after the retries run out.
        assertTrue(h.call("readerInfo", null).last().startsWith("error "));
    }

    /**
     * A link that never comes up, or whose set-up fails while it is up (discovery fails, the
     * reader's service is missing, notifications are refused), fails connectTo and frees its client.
     */
    @Test
    public void aLinkThatFailsToComeUpIsRefusedAndClosed() {
        BluetoothGattService other = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(GattConnection.CONFIG_UUID, 0);
        h.plugin.devices.put(BluetoothLink.ADDRESS, BluetoothLink.device());
        // Four peers in turn: unreachable, discovery failing, only an unrelated random service,
        // and the notification descriptor write refused.
        for (BluetoothGattConnectionInterceptor peer : List.<BluetoothGattConnectionInterceptor>of(UNREACHABLE, gatt -> {
            shadowOf(gatt).notifyConnection(BluetoothLink.ADDRESS);
            shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        }, gatt -> {
            shadowOf(gatt).addDiscoverableService(other);
            shadowOf(gatt).notifyConnection(BluetoothLink.ADDRESS);
        }, gatt -> {
            shadowOf(gatt).notifyConnection(BluetoothLink.ADDRESS);
            shadowOf(gatt).getGattCallback().onDescriptorWrite(gatt, config, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
        })) {
            shadowOf(BluetoothLink.device()).setGattConnectionInterceptor(peer);
            assertTrue(h.call("connectTo", CONNECT).last().startsWith("error "));
            // The gatt each attempt opened must be closed before the next attempt on the same
            // device.
            assertTrue(shadowOf(lastGatt()).isClosed());
        }
    }

    /** Through the library class: a lost link is closed on disconnect, and a later failed connect is refused. */
    @Test
    public void aLostLinkIsClosedAndALaterFailedConnectRefused() throws Exception {
        BleReader ble = new BleReader(BluetoothLink.device(), h.activity);
        ble.connect();
        BluetoothGatt gatt = lastGatt();
        // The link is lost before disconnect is called, and disconnect must still close that gatt.
        shadowOf(gatt).notifyDisconnection(BluetoothLink.ADDRESS);
        ble.disconnect();
        assertTrue(shadowOf(gatt).isClosed());

        shadowOf(BluetoothLink.device()).setGattConnectionInterceptor(UNREACHABLE);
        // The same BleReader refuses a later connect to an unreachable peer with IOException.
        assertThrows(IOException.class, ble::connect);
    }
}
