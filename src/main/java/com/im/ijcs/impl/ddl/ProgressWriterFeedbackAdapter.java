/*
 * Forwards messages from a jchem ProgressWriter to a DFFeedback, turning the ProgressWriter level
 * into an ERROR, WARNING or INFO feedback type. The one-argument constructor passes text unchanged
 * and never logs. The four-argument constructor adds an optional MessageComposer to rewrite the
 * text, and can also echo each message with its throwable to the class logger.
 */
package com.im.ijcs.impl.ddl;

import chemaxon.jchem.file.ProgressWriter;

import com.im.commons.progress.DFFeedback;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * *
 * redirects progress messages of jchem ProgressWriter class to DFFeedback's
 * messages
 *
 */
public class ProgressWriterFeedbackAdapter implements ProgressWriter.Logger {

    private static Logger logger = Logger.getLogger(ProgressWriterFeedbackAdapter.class.getName());
    private DFFeedback feedback;
    private MessageComposer msgComposer;

    private boolean logThrowable = false;

    private Level logLevel = Level.INFO;

    public ProgressWriterFeedbackAdapter(DFFeedback feedback) {
        this.feedback = feedback;
    }

    public ProgressWriterFeedbackAdapter(DFFeedback feedback, MessageComposer composer, boolean logThrowable, Level level) {
        this(feedback);
        this.msgComposer = composer;
        this.logThrowable = logThrowable;
        this.logLevel = level;
    }

    public void addMessage(int level, String msg, Throwable t) { //levels are defined in ProgressWriter itself
        String text = msg;
        // Without a composer the throwable never reaches the feedback, because the feedback always
        // receives null as its third argument.
        if (msgComposer != null) {
            text = msgComposer.createMessage(msg, t);
        }
        switch (level) {
            case ProgressWriter.ERROR:
                feedback.addMessage(DFFeedback.Type.ERROR, text, null);
                break;
            case ProgressWriter.WARNING:
                feedback.addMessage(DFFeedback.Type.WARNING, text, null);
                break;
            // Any other level, including values that ProgressWriter does not define, is reported
            // as INFO.
            default:
                feedback.addMessage(DFFeedback.Type.INFO, text, null);
        }
        if (logThrowable && logger != null && logLevel != null) {
            logger.log(logLevel, text, t);
        }
    }

    public interface MessageComposer {

        String createMessage(String msg, Throwable t);
    }
}
