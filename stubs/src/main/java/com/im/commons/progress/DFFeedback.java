// Stand-in for the outside library type com.im.commons.progress.DFFeedback: progress and message
// reporting of a long-running job.
package com.im.commons.progress;

/**
 * Receives messages and progress of a running job, and tells it whether it was cancelled.
 */
public interface DFFeedback {

    /** Kind of a message. */
    enum Type {
        ERROR, WARNING, INFO, PROGRESS_MESSAGE, STATUS_BAR_MESSAGE
    }

    void addMessage(Type type, Object message, Throwable t);

    /** Reports the amount of work done so far (up to the maximum given to switchToDeterminate). */
    void progress(int value);

    /** Switches to determinate progress with {@code max} units of work. */
    void switchToDeterminate(int max);

    /** True once the job was asked to stop; the job polls it. */
    boolean isCancelled();
}
