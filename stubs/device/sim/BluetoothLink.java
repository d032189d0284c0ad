package sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Shows the simulated reader over classic Bluetooth under Robolectric: a remote device with a name
 * and address whose RFCOMM socket (Robolectric's one shared socket) it serves. One thread feeds
 * the host's bytes to the reader, one writes the reader's replies; both stay alive, as the pipes
 * behind the socket need, until another link is installed. The machine's Bluetooth is on while the
 * reader is, and a third thread sends the broadcasts that Robolectric doesn't: discovery started,
 * the reader found and discovery finished as the adapter's discovering flag goes up and down, and
 * ACL connected and disconnected as the host's socket connects and closes.
 */
public class BluetoothLink {
    public static final String NAME = "SimReader";
    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    static BluetoothLink current;

    final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    volatile boolean stopped;
    boolean discovering, connected;

    public static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    /** The socket the host connects, as the plug-in makes it. */
    public static BluetoothSocket socket() throws IOException {
        return device().createRfcommSocketToServiceRecord(SERIAL_PORT);
    }

    static synchronized void install(SimulatedReader reader) {
        if (current != null) {
            current.stopped = true;
        }
        current = new BluetoothLink();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(device()).setName(NAME);
        try {
            current.serve(reader, socket());
            current.watch(BluetoothAdapter.getDefaultAdapter(), socket());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the reader out of reach: the link's threads end, so the host's writes to it fail. */
    public static synchronized void drop() {
        current.stopped = true;
    }

    void serve(SimulatedReader reader, BluetoothSocket socket) {
        PipedInputStream fromHost = shadowOf(socket).getOutputStreamSink();
        PipedOutputStream toHost = shadowOf(socket).getInputStreamFeeder();
        // Robolectric's socket is shared: the class lock keeps a link that install() has stopped
        // from taking the next link's bytes or writing to its host.
        start("sim-bluetooth-in", () -> {
            // Polls, since the host writes without a flush that would wake a blocked read.
            synchronized (BluetoothLink.class) {
                int available = fromHost.available();
                if (!stopped && available > 0) {
                    byte[] bytes = new byte[available];
                    reader.consume(Arrays.copyOf(bytes, fromHost.read(bytes)), replies::add);
                    return;
                }
            }
            Thread.sleep(2);
        });
        start("sim-bluetooth-out", () -> {
            byte[] bytes = replies.poll(100, TimeUnit.MILLISECONDS);
            synchronized (BluetoothLink.class) {
                if (bytes != null && !stopped) {
                    toHost.write(bytes);
                    toHost.flush();
                }
            }
        });
    }

    void watch(BluetoothAdapter adapter, BluetoothSocket socket) {
        BluetoothDevice device = device();
        // Robolectric delivers the broadcasts on the main looper, as Android does. Once the test
        // that installed the link has ended (its application is gone), the watcher stops, so no
        // later test gets its broadcasts.
        Context context = RuntimeEnvironment.getApplication();
        start("sim-bluetooth-watch", () -> {
            if (RuntimeEnvironment.getApplication() != context) {
                stopped = true;
                return;
            }
            if (discovering != adapter.isDiscovering()) {
                discovering = !discovering;
                if (discovering) {
                    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                    context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, NAME));
                } else {
                    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                }
            }
            if (connected != socket.isConnected()) {
                connected = !connected;
                context.sendBroadcast(new Intent(connected ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
            Thread.sleep(10);
        });
    }

    interface Step {
        void run() throws Exception;
    }

    void start(String name, Step step) {
        loop(name, () -> stopped, step);
    }

    /** Runs step over and over on a thread of its own until stopped says so. */
    static void loop(String name, BooleanSupplier stopped, Step step) {
        Thread thread = new Thread(() -> {
            while (!stopped.getAsBoolean()) {
                try {
                    step.run();
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    // The host end is gone (closed, or its reading thread ended): the bytes are
                    // dropped, as a link that lost its peer would.
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}
