// Stand-in for the outside library type com.im.commons.base.ThreadContext: values bound by class
// for the current thread while a task runs.
package com.im.commons.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A per-thread map from a key class to a value. {@link #runInContext} and {@link #callInContext}
 * bind values for the duration of a task (on top of those already bound); {@link #contextAware}
 * carries the caller's bindings into a task run on another thread.
 */
public final class ThreadContext {

    private static final ThreadLocal<Map<Class<?>, Object>> CONTEXT =
            ThreadLocal.withInitial(Collections::emptyMap);

    private ThreadContext() {
    }

    /** The value bound under {@code key} in the current thread's context, or null. */
    public static <T> T get(Class<T> key) {
        return key.cast(CONTEXT.get().get(key));
    }

    /** Runs {@code task} with {@code context} added to the current bindings, restoring them after. */
    public static void runInContext(Runnable task, Map<Class<?>, Object> context) {
        Map<Class<?>, Object> previous = enter(context);
        try {
            task.run();
        } finally {
            CONTEXT.set(previous);
        }
    }

    /** Calls {@code task} with {@code context} added to the current bindings, restoring them after. */
    public static <T> T callInContext(Callable<T> task, Map<Class<?>, Object> context) throws Exception {
        Map<Class<?>, Object> previous = enter(context);
        try {
            return task.call();
        } finally {
            CONTEXT.set(previous);
        }
    }

    /** Wraps {@code task} so that it runs, on whatever thread, with the bindings current now. */
    public static Runnable contextAware(Runnable task) {
        final Map<Class<?>, Object> captured = CONTEXT.get();
        return () -> {
            Map<Class<?>, Object> previous = CONTEXT.get();
            CONTEXT.set(captured);
            try {
                task.run();
            } finally {
                CONTEXT.set(previous);
            }
        };
    }

    private static Map<Class<?>, Object> enter(Map<Class<?>, Object> context) {
        Map<Class<?>, Object> previous = CONTEXT.get();
        Map<Class<?>, Object> merged = new HashMap<>(previous);
        merged.putAll(context);
        CONTEXT.set(Collections.unmodifiableMap(merged));
        return previous;
    }
}
