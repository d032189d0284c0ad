package testing;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.MethodChannel;

/**
 * Records every reply and event it is given, as "success <value>", "error <code> <message>
 * <details>" and "not implemented", so that a test sees how many replies one call got, and
 * whether each came on the main thread.
 */
public class Replies implements t3.c_2.b_2, MethodChannel.Result {
    public final List<String> all = new ArrayList<>();
    public final List<Object> values = new ArrayList<>();
    public final List<Boolean> onMain = new ArrayList<>();

    @Override
    public synchronized void a(String code, String message, Object details) {
        all.add("error " + code + " " + message + " " + details);
        onMain.add(Looper.myLooper() == Looper.getMainLooper());
    }

    @Override
    public synchronized void b(Object result) {
        values.add(result);
        all.add("success " + result);
        onMain.add(Looper.myLooper() == Looper.getMainLooper());
    }

    @Override
    public void success(Object result) {
        b(result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        a(errorCode, errorMessage, errorDetails);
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
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
