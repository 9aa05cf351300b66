package com.im.ijcs.api.feedback;

import java.util.EventObject;

/**
 * One feedback call relayed to a {@link DFServerFeedbackEventListener}: the method called and its
 * arguments. Messages travel under {@code progress} with params {type, message, throwable};
 * numeric progress and {@code switchToDeterminate} carry {value}; the others carry null.
 */
public class DFFeedbackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /** The feedback method an event stands for. */
    public enum FeedbackMethod {
        progress, finish, switchToDeterminate, switchToIndeterminate
    }

    private final FeedbackMethod method;
    /**
     * Kept as the caller's array, not copied; getParams returns that same array.
     */
    private final Object[] params;

    public DFFeedbackEvent(Object source, FeedbackMethod method, Object[] params) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.method = method;
        this.params = params;
    }

    /** The call's arguments, or null. */
    public Object[] getParams() {
        return params;
    }
}
