// Stand-in for the outside library type com.im.commons.progress.UIBackgroundRunnerRO: runs a piece
// of work on a background thread with its own progress feedback.
package com.im.commons.progress;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.RequestProcessor;

/**
 * Background work: subclasses put it in {@link #phase1InRequestProcessor()}; {@link #start()}
 * schedules it on a request processor and returns at once; {@link #getTask()} lets callers wait
 * for it or poll it. While it runs, {@link #getEnvironment()} gives the feedback it reports to,
 * which logs the messages under the runner's name.
 */
public abstract class UIBackgroundRunnerRO {

    private static final Logger LOG = Logger.getLogger(UIBackgroundRunnerRO.class.getName());
    private static final RequestProcessor RP = new RequestProcessor(UIBackgroundRunnerRO.class.getName(), 4);

    private final String name;
    private final Environment environment = new Environment();
    private final RequestProcessor.Task task;

    /**
     * @param name the name of the work, used in log messages
     * @param cancellable whether the user may cancel the work; this runner offers no cancel action
     */
    public UIBackgroundRunnerRO(String name, boolean cancellable) {
        this.name = name;
        this.task = RP.create(this::run);
    }

    /** The work; runs on a background thread. */
    public abstract void phase1InRequestProcessor();

    public Environment getEnvironment() {
        return environment;
    }

    /** Schedules the work and returns at once. */
    public void start() {
        task.schedule(0);
    }

    /** The scheduled work: {@code waitFinished()} blocks until it ends, {@code isFinished()} polls. */
    public RequestProcessor.Task getTask() {
        return task;
    }

    private void run() {
        try {
            phase1InRequestProcessor();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, name + " failed", e);
        }
    }

    /** What the running work can reach: its feedback. */
    public final class Environment {

        private final DFFeedback feedback = new DFFeedback() {
            @Override
            public void addMessage(Type type, Object message, Throwable t) {
                LOG.log(type == Type.ERROR ? Level.SEVERE : type == Type.WARNING ? Level.WARNING : Level.FINE,
                        name + ": " + message, t);
            }

            @Override
            public void progress(int value) {
                LOG.log(Level.FINEST, "{0}: progress {1}", new Object[]{name, value});
            }

            @Override
            public void switchToDeterminate(int max) {
                LOG.log(Level.FINEST, "{0}: {1} units of work", new Object[]{name, max});
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        };

        public DFFeedback getFeedback() {
            return feedback;
        }
    }
}
