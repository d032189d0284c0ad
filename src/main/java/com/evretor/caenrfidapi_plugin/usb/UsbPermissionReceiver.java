package com.evretor.caenrfidapi_plugin.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Legge il risultato della richiesta di autorizzazione (via BroadcastReceiver)
 * e lo rende disponibile a chi sta aspettando.
 */
public class UsbPermissionReceiver extends BroadcastReceiver {

    /** Esito della richiesta di autorizzazione per la connessione USB */
    public static final AtomicBoolean permissionGranted = new AtomicBoolean(false);

    /**
     * Starts with no permits, so a wait blocks until onReceive releases one. Permits released
     * while no one is waiting stay available and let a later wait return at once.
     */
    public static Semaphore permissionSignal = new Semaphore(0); // no permits

    /**
     * A single thread, so concurrent awaitPermission calls run one after another.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Bisogna attendere che la richiesta di connettersi abbia effetto con un timeout di MAX 10s
     *
     * @return esito dell'autorizzazione
     */
    public Future<Boolean> awaitPermission() {

        return executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    // After a 10 s timeout execution continues and returns permissionGranted as it
                    // stands: the last published result, or false if none was published.
                    permissionSignal.tryAcquire(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // interruzione ignorata: si restituisce lo stato attuale
                }
                return permissionGranted.get();
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The result is set before the permit is released, so the thread woken in awaitPermission
        // reads this broadcast's value. A missing extra counts as denied.
        if ("com.evretor.caenrfidapi_plugin.usb.USB_PERMISSION".equals(intent.getAction())) {
            // Extract status result from the intent
            final boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

            // Publish result
            permissionGranted.set(granted);

            // Signal the waiting thread
            permissionSignal.release(1);
        }
    }
}
