/*
 * Field initializers run in order: switch on the simulator, build and set up MainActivity, then
 * take the engine's first plug-in as EvreTorPlugin, so every harness starts fresh. Calls go
 * straight to the handler registered on a channel, with a Replies object as the result or event
 * sink. call() and value() pump the main looper until a reply arrives. connectBluetooth places the
 * simulated device in the plug-in's device map and connects through connectTo.
 */
package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.reader.EvreTorPlugin;
import com.evretor.caenrfidapi_plugin_example.MainActivity;
import sim.BluetoothLink;
import sim.SimulatedReader;

/**
 * Starts MainActivity under Robolectric with the simulated reader switched on, and talks to the
 * plug-in through its channels as the Dart side does. Use it from a Robolectric test.
 */
public class PluginHarness {
    public static final String METHODS = "caenrfidapi_plugin";

    public final SimulatedReader reader = SimulatedReader.switchOn();
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    /**
     * The cast fails unless the first registered plug-in is EvreTorPlugin.
     */
    public final EvreTorPlugin plugin = (EvreTorPlugin) activity.engine.plugins.get(0);

    /**
     * Takes alternating keys and values, so map("type", 1) gives {type=1}. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    public static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static void idle() {
        // Runs the tasks queued on Robolectric's paused main looper, where replies posted to the
        // main thread wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, failing after the given time. */
    public static void await(BooleanSupplier condition, long millis) {
        // The condition is checked after every idle, so one already true returns without sleeping.
        // A failure comes only when a check fails after the deadline.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep gives background threads time to progress between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public Object handler(String channel) {
        return activity.engine.messenger.getMessageHandler(channel);
    }

    /** Calls a method of the plug-in's method channel and waits for its reply. */
    public Replies call(String method, Object arguments) {
        return call(METHODS, method, arguments);
    }

    public Replies call(String channel, String method, Object arguments) {
        Replies replies = send(channel, method, arguments);
        // Replies' size counts errors and not-implemented replies too, so any reply ends the wait;
        // 20 seconds allows for slow reader round trips.
        await(() -> replies.size() > 0, 20000);
        return replies;
    }

    /** Calls a method of a method channel without waiting; the returned replies fill in later. */
    public Replies send(String channel, String method, Object arguments) {
        Replies replies = new Replies();
        ((MethodChannel.MethodCallHandler) handler(channel)).onMethodCall(new MethodCall(method, arguments), replies);
        return replies;
    }

    /** The one value a call replied with. */
    public Object value(String method, Object arguments) {
        Replies replies = call(method, arguments);
        // Fails unless exactly one success arrived, with all replies as the message; an error
        // reply leaves values empty.
        assertEquals(replies.all.toString(), 1, replies.values.size());
        return replies.values.get(0);
    }

    /** Listens on an event channel; the returned sink records what arrives. */
    public Replies listen(String channel, Object arguments) {
        Replies events = new Replies();
        ((EventChannel.StreamHandler) handler(channel)).onListen(arguments, events);
        // Idling runs any work that onListen posted before the sink is handed back.
        idle();
        return events;
    }

    public void cancel(String channel, Object arguments) {
        ((EventChannel.StreamHandler) handler(channel)).onCancel(arguments);
        idle();
    }

    /** Connects over classic Bluetooth to the simulated reader, as connectTo does once a survey found it. */
    public void connectBluetooth() {
        // The map entry stands in for a survey, because connectTo takes the device found under
        // this address.
        plugin.devices.put(BluetoothLink.ADDRESS, BluetoothLink.device());
        // Type 1 with every serial setting 0; connectTo must answer 1.
        assertEquals(1, value("connectTo", map("type", 1, "address", BluetoothLink.ADDRESS,
                "baudRate", 0, "dataBits", 0, "parity", 0, "stopBits", 0)));
    }
}
