/*
 * Carries the queue and item that a pooled worker thread handles, and collects the outcome the
 * dispatcher reads in processingComplete. The outcome is a processed flag, the errors gathered
 * during the run, and a flag for continuing with the next item anyway. Both flags start false, and
 * subclasses supply the actual work.
 */
package de.welreren.spooler.dispatcher.queue;

import de.welreren.thread.AbstractPooledThread;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractQueueItemProcessor extends AbstractPooledThread {

    private final Object queue;

    private final Object item;

    /**
     * getErrors returns this list itself, and any entry makes hasErrors true, which lets the
     * dispatcher move on to the next item.
     */
    private final List errors;

    private boolean itemProcessed;

    /**
     * When set, the dispatcher starts the next item even if this one was neither processed nor
     * failed.
     */
    private boolean forceNextItemProcessing;

    public AbstractQueueItemProcessor(Object aQueue, Object aItem) {
        item = aItem;
        queue = aQueue;
        itemProcessed = false;
        forceNextItemProcessing = false;
        errors = new ArrayList();
    }

    public Object getItem() {
        return item;
    }

    public Object getQueue() {
        return queue;
    }

    public List getErrors() {
        return errors;
    }

    public void addError(Throwable aError) {
        errors.add(aError);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public boolean isItemProcessed() {
        return itemProcessed;
    }

    public void setItemProcessed(boolean aItemProcessed) {
        itemProcessed = aItemProcessed;
    }

    public boolean isForceNextItemProcessing() {
        return forceNextItemProcessing;
    }

    public void setForceNextItemProcessing(boolean aForceNextItemProcessing) {
        forceNextItemProcessing = aForceNextItemProcessing;
    }
}
