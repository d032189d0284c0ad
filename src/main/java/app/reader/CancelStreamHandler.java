package app.reader;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles the cancel channel: raises the flag that the running tag and sensor loops poll.
 */
public class CancelStreamHandler implements t3.j_2.c_2 {

    public final AtomicBoolean cancelled;

    public CancelStreamHandler(AtomicBoolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public void a(t3.i_2 call, t3.j_2.d_2 result) {
        cancelled.set(true);
        result.b(true);
    }
}
