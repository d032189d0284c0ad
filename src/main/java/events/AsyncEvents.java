/*
 * Holds the callback through which off-thread work, such as an inventory, returns events or coded
 * errors.
 */
package events;

/**
 * Events sent back from work that runs off the caller's thread.
 */
public final class AsyncEvents {
    /**
     * Where an inventory reports: sendResult an event, sendError an error.
     */
    public interface ErrorCallback {
        void sendResult(Object result);

        void sendError(String code, String message, String details);
    }
}
