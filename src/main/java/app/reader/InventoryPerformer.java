package app.reader;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.EventChannel;

import rfid.RfidException;
import rfid.RfidReader;

public class InventoryPerformer implements EventChannel.StreamHandler {

    public final AtomicBoolean running = new AtomicBoolean(false);
    public Thread thread;
    public InventoryTask task;
    public EventChannel.EventSink eventSink;

    public void setTask(InventoryTask task) {
        this.task = task;
    }

    public void start(RfidReader reader, HashMap<String, Object> options) throws RfidException {
        // Only a live thread blocks a restart; a thread that has finished is simply replaced.
        if (thread != null && thread.isAlive()) {
            throw new IllegalStateException("InventoryPerformer is running,can't start again");
        }
        // configure runs on the caller's thread before a new thread exists, so if it throws,
        // thread keeps its previous value.
        task.configure(reader, options);
        thread = new Thread(task);
        thread.setName("InventoryPerformer");
        thread.start();
    }

    public void stop() {
        // The task is told to stop before join, because join waits until the task's run returns.
        task.stop();
        running.set(false);
        try {
            // No thread yet when no start has got past configure.
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Listener cancelled: reports an error when no inventory thread is running.
    @Override
    public void onCancel(Object arguments) {
        if (thread == null || !thread.isAlive()) {
            eventSink.error(RfidError.APP_ASYNC_LISTENER_ERROR.getCode(), RfidError.APP_ASYNC_LISTENER_ERROR.getMessage(), RfidError.APP_ASYNC_LISTENER_ERROR.getDescription());
        }
        running.set(false);
    }

    // Listener attached: refused while an inventory thread is still running.
    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        // Stored before the check, so a refused attach still reports through this sink and onCancel
        // can use it later.
        this.eventSink = eventSink;
        if (thread != null && thread.isAlive()) {
            eventSink.error(RfidError.APP_ASYNC_LISTENER_ERROR.getCode(), RfidError.APP_ASYNC_LISTENER_ERROR.getMessage(), RfidError.APP_ASYNC_LISTENER_ERROR.getDescription());
            return;
        }
        task.setListener(eventSink);
        running.set(true);
    }
}
