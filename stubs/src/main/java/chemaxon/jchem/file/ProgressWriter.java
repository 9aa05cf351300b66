// Stand-in for the outside library type ProgressWriter: progress of a long
// structure-table task (rows done), a cancel flag and message listeners.
package chemaxon.jchem.file;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the rows a task has done between min and max. The task runs on one thread while another
 * polls getProgress() and may call setCanceled(true), which the task checks before each row.
 */
public class ProgressWriter {

    /** Message levels passed to {@link Logger#addMessage}. */
    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int INFO = 2;

    private final String message;
    private final int max;
    private final AtomicInteger progress;
    private final List<Logger> loggers = new CopyOnWriteArrayList<>();
    private volatile boolean canceled;

    public ProgressWriter(String message, int min, int max) {
        this.message = message;
        this.max = max;
        this.progress = new AtomicInteger(min);
    }

    public void addLogger(Logger logger) {
        loggers.add(logger);
    }

    /** The number of rows done so far. */
    public int getProgress() {
        return progress.get();
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Records one more row done. */
    public void increment() {
        progress.incrementAndGet();
    }

    /** Passes a message to every logger, prefixed with this writer's task message. */
    public void addMessage(int level, String msg, Throwable t) {
        String text = message == null ? msg : message + ": " + msg;
        for (Logger l : loggers) {
            l.addMessage(level, text, t);
        }
    }

    /** The row count the task expects. */
    public int getMax() {
        return max;
    }

    /** Receives the messages of a ProgressWriter; level is ERROR, WARNING or INFO. */
    public interface Logger {

        void addMessage(int level, String msg, Throwable t);
    }
}
