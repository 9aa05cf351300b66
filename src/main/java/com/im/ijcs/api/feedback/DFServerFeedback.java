package com.im.ijcs.api.feedback;

import com.im.commons.progress.DFFeedback;

/**
 * Feedback of a server-side job; its implementation relays each call to listeners as a
 * {@link DFFeedbackEvent}.
 */
public interface DFServerFeedback extends DFFeedback {
}
