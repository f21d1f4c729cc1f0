package tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * A result to come, completed once with a value or an exception by its {@link ResultTaskSource}.
 */
public final class ResultTask<T> {

    public interface OnCompleteListener<T> {

        void onComplete(ResultTask<T> task);
    }

    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    private boolean complete;

    private T result;

    private Exception exception;

    /**
     * False while the task is pending, and also once it completed with an exception.
     */
    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    /**
     * The listener is called once the task is complete, at once when it already is.
     */
    public void addCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return;
            }
        }
        // Called outside the lock, so the listener may call back into this task.
        listener.onComplete(this);
    }

    void complete(T result, Exception exception) {
        final List<OnCompleteListener<T>> toCall;
        synchronized (this) {
            // Later completions are ignored; the first result or exception stays.
            if (complete) {
                return;
            }
            complete = true;
            this.result = result;
            this.exception = exception;
            // Copied and cleared under the lock, then called outside it, so each registration runs
            // once.
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<T> listener : toCall) {
            listener.onComplete(this);
        }
    }
}
