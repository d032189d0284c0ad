package ble.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * connect() blocks until notifications are enabled on the notify characteristic, or until the link
 * drops. Writes are chunked and each chunk waits for its write callback.
 */
public class GattConnection {
    public static final String TAG = "d";
    public static final UUID SERVICE_UUID = UUID.fromString("542ee6c2-edd1-11ea-adc1-001999bed156");
    public static final UUID NOTIFY_UUID = UUID.fromString("542ee91a-edd1-11ea-adc1-001999bed156");
    public static final UUID WRITE_UUID = UUID.fromString("542eec3a-edd1-11ea-adc1-001999bed156");
    public static final UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public BluetoothDevice device;
    public BluetoothGatt gatt;
    public Context context;
    public BluetoothGattCallback callback;

    public BluetoothGattService service;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Both semaphores start at 0, so acquire blocks until a callback releases. An unmatched
     * release leaves a permit that lets the next acquire return at once.
     */
    public final Semaphore connectSemaphore = new Semaphore(0);
    public final Semaphore writeSemaphore = new Semaphore(0);

    public AtomicBoolean connected = new AtomicBoolean(false);
    public AtomicBoolean ready = new AtomicBoolean(false);
    // Set when the connection was lost, so closing does not wait for a disconnect callback
    public AtomicBoolean expectingClose = new AtomicBoolean(false);

    public List<ReaderListener> listeners = new ArrayList<>();

    public GattConnection(BluetoothDevice device, Context ctx) {
        this.device = device;
        this.context = ctx;

        if (this.callback == null) {
            this.callback = new BluetoothGattCallback() {
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    // GATT service discovery complete, do the initial setup
                    service = gatt.getService(SERVICE_UUID);
                    if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
                        writeCharacteristic = service.getCharacteristic(WRITE_UUID);

                        // 0x01 write without response
                        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                        notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
                        // Set my device as the notification listener
                        gatt.setCharacteristicNotification(notifyCharacteristic, true);
                        // Set the expected response from the device as needed in the gatt service
                        final BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CONFIG_UUID);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // ready is set only when this descriptor write succeeds, which also
                        // releases connect().
                        gatt.writeDescriptor(descriptor);
                    } else {
                        Log.e(TAG, "Error can't find Examplecorp service and characteristics");
                        // Dropping the link releases connect(), which then fails
                        gatt.disconnect();
                    }
                }

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);

                    // connected is set before discovery, while ready comes later; connected
                    // without ready means set-up is still in progress.
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        GattConnection.this.gatt = gatt;
                        // Connected, wait for discovery
                        GattConnection.this.connected.set(true);
                        GattConnection.this.gatt.discoverServices();
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        // getAndSet reads and clears ready in one step, so a drop is treated as a
                        // loss only if the link was ready.
                        final boolean prev = GattConnection.this.ready.getAndSet(false);
                        GattConnection.this.connected.set(false);

                        // A ready link that drops reports CONNECTION_LOST and releases nothing.
                        // Otherwise the release wakes openConnection (a failed connect) or
                        // closeConnection. Here "this" is the callback object, which therefore
                        // becomes the event source.
                        if (prev) {
                            // The connection has been interrupted while connected and ready, mark the close
                            // as expected and notify upwards the loss of connection event
                            GattConnection.this.expectingClose.set(true);
                            // Fire connection lost
                            GattConnection.this.fireConnectionEvent(new ConnectionEvent(this, ConnectionEvent.ConnectionState.CONNECTION_LOST));
                        } else {
                            // Connection not ready / not established, release the semaphore
                            // waiting on the connection
                            GattConnection.this.connectSemaphore.release();
                        }
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
					Log.d(TAG, "onDescriptorWrite");

                    super.onDescriptorWrite(gatt, descriptor, status);

                    // A failed status drops the link; its disconnect callback releases
                    // openConnection, which then fails.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Ready for data receiving now
                        GattConnection.this.ready.set(true);

						// Release the semaphore to allow to connection establishing procedure to exit
						GattConnection.this.connectSemaphore.release();
						Log.d(TAG, "Ble rx connection setup established!");

                    } else {
                        gatt.disconnect();
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
					Log.d(TAG, "onCharacteristicWrite");
                    // The write semaphore is released on every callback, success or failure, so
                    // writeWithRetry counts any callback as completion.
                    super.onCharacteristicWrite(gatt, characteristic, status);

                    // Log message for de bugging write success/failure
                    if (status == BluetoothGatt.GATT_SUCCESS) {
						Log.d(TAG, "Write to characteristics data: ");
                    } else {
                        Log.e(TAG, "Write to characteristic failed with status: " + status);
                    }

                    // Notify that write result has arrived
                    GattConnection.this.writeSemaphore.release();
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
					Log.d(TAG, "onCharacteristicChanged");
                    super.onCharacteristicChanged(gatt, characteristic);
                    // Get response data from gatt device

                    final byte[] rxResponse = characteristic.getValue();
                    // Dispatch response upwards
                    GattConnection.this.fireDataEvent(new ConnectionEvent(this, rxResponse));

                }

            };
        }

    }

    // Add a given listener to this connection to receive notifications about connection status change
    public void addListener(final ReaderListener listener) {
        this.listeners.add(listener);
    }

    // Request a disconnection from the rfid reader
    public void disconnect() throws IOException {
        try {
            this.closeConnection();
        } catch (NullPointerException e) {
            throw new NullPointerException("Reader not initialized!");
        }
    }

    // Attempt to connect to the given rfid reader
    public void connect() throws IOException {
        // CONNECTION_ESTABLISHED is fired on the calling thread, only when openConnection returns
        // normally. Any IOException message is replaced by one naming the device.
        try {
            this.openConnection();
            // Fire connection established
            fireConnectionEvent(new ConnectionEvent(this, ConnectionEvent.ConnectionState.CONNECTION_ESTABLISHED));
        } catch (IOException e) {
            throw new IOException("Cannot connect to " + device.getName());
        }
    }

    // Remove a previously added listener from this connection
    public void removeListener(final ReaderListener listener) {
        this.listeners.remove(listener);
    }

    // Request write operation on rxChar ble characteristic
    public void write(final byte[] data) throws IOException, InterruptedException{
        if (this.ready.get()) {
            // Writes while not ready are dropped without error. Longer data goes out in 95-byte
            // chunks, in order; for example, 200 bytes are sent as 0-95, 95-190 and 190-200.
            if (data.length > 95) {
                // Need to split in multiple chunks
                int chunk_no = data.length / 95;
                int last = data.length % 95;
                for (int i = 0; i < chunk_no; i++) {
                    this.writeWithRetry(Arrays.copyOfRange(data, i * 95, i * 95 + 95));
                }
                if (last > 0) {
                    this.writeWithRetry(Arrays.copyOfRange(data, chunk_no * 95, chunk_no * 95 + last));
                }
            } else {
                this.writeWithRetry(data);
            }
        }
    }

    // Disconnect from connected device and notifies upwards the disconnection
    public final void closeConnection() {
        if (this.connected.get() || this.expectingClose.get()) {
            // ready must be cleared before disconnect(). The STATE_DISCONNECTED callback then
            // takes the not-ready branch and releases the permit acquired below; otherwise it
            // would report CONNECTION_LOST instead.
            this.ready.set(false);
            this.gatt.disconnect();

            // After a lost link no permit is released, so the wait is skipped, the GATT closed and
            // the flag reset.
            if (!this.expectingClose.get()) {
                try {
                    this.connectSemaphore.acquire();
                } catch (InterruptedException ignored) {
                }

                // Fire type 2 -> Connection closed
                this.fireConnectionEvent(new ConnectionEvent(this, ConnectionEvent.ConnectionState.CONNECTION_CLOSED));
                this.gatt.close();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {

				}

			} else {
                this.gatt.close();
                this.expectingClose.set(false);
            }

        }

    }

    // Open connection to a ble device given its device object and a context application
    public final void openConnection() throws IOException {
        // autoConnect is false and the LE transport is forced. The acquire has no timeout, so this
        // blocks until a descriptor-write or disconnect callback arrives.
        this.gatt = this.device.connectGatt(this.context, false, callback, BluetoothDevice.TRANSPORT_LE);
        try {
            connectSemaphore.acquire();
        } catch (InterruptedException e) {
            throw new IOException("Interrupted while connecting to ble reader");
        }

        // A release while not connected came from a disconnect, meaning the connection never got
        // established.
        if (!this.connected.get() && !this.expectingClose.get()) {
            this.gatt.close();
            throw new IOException(getClass().getName() + ": BLE device refuse connection");
        }
    }

    // Notify listeners of connection event
    public final void fireConnectionEvent(ConnectionEvent event) {
        // Listeners must not add or remove listeners from inside a callback; iterating the
        // ArrayList would then throw ConcurrentModificationException.
        for(ReaderListener l : this.listeners) {
            l.onConnectionEvent(event);
        }
    }

    // Notify listeners of data reception
    public final void fireDataEvent(ConnectionEvent event) {
        for (ReaderListener l : this.listeners) {
            l.onDataReceived(event);
        }
    }

    // Sets new value to the write characteristic gatt device side
    public final void writeToCharacteristic(final byte[] data) throws IOException {
		Log.d(TAG, "writeChar.setValue");
        // A setValue failure raises IllegalArgumentException, which writeWithRetry retries without
        // waiting on the semaphore.
        if (!this.writeCharacteristic.setValue(data)) {
            throw new IllegalArgumentException("Cannot set value to write characteristic.");
        }
		Log.d(TAG, "writeChar.writeCharacteristic");
        // Write data to characteristic
        if (!this.gatt.writeCharacteristic(this.writeCharacteristic)) {
            throw new IOException("Cannot write to characteristic");
        }
    }


    /**
     * Makes up to 20 attempts per chunk. On the 20th failure the exception propagates, with
     * IllegalArgumentException turned into IOException.
     */
    public final void writeWithRetry(final byte[] data) throws IOException, InterruptedException {
        int retry = 0;
        boolean success = false;

        while (!success && retry < 20) {
            try {
                this.writeToCharacteristic(data);
                try {
                    this.writeSemaphore.acquire();
                } catch (InterruptedException e) {
                    throw new InterruptedException("Write characteristic interrupted");
                }
                success = true;
            } catch (IOException e) {
                // Wait up to 100 ms on the write semaphore before retrying: a refused write brings no callback
                try {
                    this.writeSemaphore.tryAcquire(100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ie) {
                    throw new InterruptedException("Write characteristic interrupted");
                }
                retry++;
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                if (retry == 20) {
                    throw e;
                }
            } catch (IllegalArgumentException e) {
                retry++;
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                if (retry == 20) {
                    throw new IOException(e.getMessage());
                }
            }
        }
    }
}
