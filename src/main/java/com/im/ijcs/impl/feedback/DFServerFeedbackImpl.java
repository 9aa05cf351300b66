/*
 * Turns progress calls (messages, progress values, mode switches, finish) into DFFeedbackEvent
 * objects, each carrying a method tag and a parameter array, and hands each event at once to every
 * registered listener in the order they were added. Cancellation is a separate volatile flag:
 * cancel sets it, isCancelled reads it, and no event is fired for it.
 */
package com.im.ijcs.impl.feedback;

import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.feedback.DFFeedbackEvent;
import com.im.ijcs.api.feedback.DFServerFeedback;
import com.im.ijcs.api.feedback.DFServerFeedbackEventListener;

import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

public class DFServerFeedbackImpl implements DFServerFeedback, Serializable {

    private String id;
    /**
     * Volatile so that a cancel made on one thread is seen by another thread polling isCancelled.
     */
    private volatile boolean cancelled = false;
    private Collection<DFServerFeedbackEventListener> listenerList;

    public DFServerFeedbackImpl() {
        listenerList = new ArrayList<DFServerFeedbackEventListener>();
        // The id is the local host's string form (host name and address) joined to a random UUID,
        // or just the UUID when the host can't be resolved.
        try {
            id = InetAddress.getLocalHost() + "-" + UUID.randomUUID();
        } catch (UnknownHostException ex) {
            id = "" + UUID.randomUUID();
        }
    }

    public void addListener(final DFServerFeedbackEventListener listener) {
        listenerList.add(listener);
    }

    public String getId() {
        return id;
    }

    @Override
    public void addMessage(final DFFeedback.Type type, final Object message, final Throwable t) {
        // Tagged progress like progress(int), but the array holds three entries (type, message,
        // throwable) where progress(int) sends one.
        final Object[] params = new Object[]{type, message, t};
        fireFeedbackEvent(new DFFeedbackEvent(this, DFFeedbackEvent.FeedbackMethod.progress, params));
    }

    public void finish() {

        // finish and switchToIndeterminate send a null parameter array, not an empty one.
        Object[] params = null;
        fireFeedbackEvent(new DFFeedbackEvent(this, DFFeedbackEvent.FeedbackMethod.finish, params));
    }

    @Override
    public void progress(final int value) {

        Object[] params = new Object[]{value};
        fireFeedbackEvent(new DFFeedbackEvent(this, DFFeedbackEvent.FeedbackMethod.progress, params));
    }

    @Override
    public void switchToDeterminate(final int value) {

        Object[] params = new Object[]{value};
        fireFeedbackEvent(new DFFeedbackEvent(this, DFFeedbackEvent.FeedbackMethod.switchToDeterminate, params));
    }

    public void switchToIndeterminate() {
        fireFeedbackEvent(new DFFeedbackEvent(this, DFFeedbackEvent.FeedbackMethod.switchToIndeterminate, null));
    }

    private void fireFeedbackEvent(final DFFeedbackEvent e) {
        // Listeners run on the caller's thread one after another, so an exception from one stops
        // delivery to the rest and reaches the caller.
        Iterator listeners = listenerList.iterator();
        while (listeners.hasNext()) {
            ((DFServerFeedbackEventListener) listeners.next()).feedbackEvent(e);
        }
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {

    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
    }
}
