/*
 * One Replies serves as both a MethodChannel.Result and an EventChannel.EventSink. Every call
 * appends to all and onMain under the object's lock, and size and last read all under that same
 * lock.
 */
package testing;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * Records every reply and event it is given, as "success <value>", "error <code> <message>
 * <details>" and "not implemented", so that a test sees how many replies one call got, and
 * whether each came on the main thread.
 */
public class Replies implements EventChannel.EventSink, MethodChannel.Result {
    public final List<String> all = new ArrayList<>();
    /**
     * Only success adds here, so values can be shorter than all.
     */
    public final List<Object> values = new ArrayList<>();
    /**
     * Runs parallel to all, with one entry for every reply recorded.
     */
    public final List<Boolean> onMain = new ArrayList<>();

    @Override
    public synchronized void success(Object result) {
        values.add(result);
        all.add("success " + result);
        onMain.add(Looper.myLooper() == Looper.getMainLooper());
    }

    @Override
    public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
        // A null message or details prints as "null", as in "error error no keyboard null".
        all.add("error " + errorCode + " " + errorMessage + " " + errorDetails);
        onMain.add(Looper.myLooper() == Looper.getMainLooper());
    }

    @Override
    public synchronized void notImplemented() {
        all.add("not implemented");
        onMain.add(Looper.myLooper() == Looper.getMainLooper());
    }

    public synchronized int size() {
        return all.size();
    }

    public synchronized String last() {
        // Returns null while nothing has arrived.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
