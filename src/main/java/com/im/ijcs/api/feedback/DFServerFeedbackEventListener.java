package com.im.ijcs.api.feedback;

import java.util.EventListener;

/** Receives the feedback events of a server feedback, on the thread that reports them. */
public interface DFServerFeedbackEventListener extends EventListener {

    /**
     * Called on the reporting thread, so the reporting call does not return until the listener
     * does.
     */
    void feedbackEvent(DFFeedbackEvent e);
}
