/*
 * Hands items from several queues to processor threads, capping how many run at once per queue.
 * queueMap holds, for each queue, a map from item to its running processor, and every public
 * method works on it while synchronized on the dispatcher. processNextItem starts at most one
 * processor per call, and only while the queue is below its limit. processingComplete frees the
 * finished item's slot, records the outcome and may start the next item, so a queue is drained as
 * a chain of processors. Subclasses supply the limit, the items, the processors and the outcome
 * bookkeeping.
 */
package de.welreren.spooler.dispatcher.queue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractQueueDispatcher {

    /**
     * Maps each queue to its item-to-processor map; the shown methods reach it only while holding
     * the dispatcher's lock.
     */
    protected Map queueMap;

    public AbstractQueueDispatcher() {
        queueMap = new HashMap();
    }

    protected abstract int getMaxActiveProcessorsNumber(Object aQueue);

    protected abstract AbstractQueueItemProcessor createProcessor(Object aQueue, Object aItem);

    protected abstract Object getNextItemToProcess(Object aQueue)
            throws Exception;

    protected abstract void setItemProcessed(Object aQueue, Object aItem, boolean aItemProcessed)
            throws Exception;

    public void processingComplete(AbstractQueueItemProcessor aProcessor)
            throws Exception {
        synchronized (this) {
            // Removing the item first frees its slot, so the size check in processNextItem can
            // admit a successor.
            getActiveProcessors(aProcessor.getQueue()).remove(aProcessor.getItem());
            setItemProcessed(aProcessor.getQueue(), aProcessor.getItem(), aProcessor.isItemProcessed());
            // If the item was not processed, had no errors and no forced continuation, no
            // successor starts here, and the queue waits for another processNextItem call.
            if (aProcessor.isItemProcessed() || aProcessor.hasErrors() || aProcessor.isForceNextItemProcessing()) {
                processNextItem(aProcessor.getQueue());
            }
        }
    }

    public void processNextItem(Object aQueue)
            throws Exception {
        synchronized (this) {
            Map processors = getActiveProcessors(aQueue);
            // With a limit of 2, two running processors mean nothing starts; with one running,
            // exactly one more starts.
            if (processors.size() < getMaxActiveProcessorsNumber(aQueue)) {
                Object nextItem = getNextItemToProcess(aQueue);
                // A null item means the queue has nothing to hand out right now.
                if (nextItem != null) {
                    AbstractQueueItemProcessor nextProcessor = createProcessor(aQueue, nextItem);
                    // The processor is registered before it starts, so it counts against the limit
                    // and processingComplete can find and remove it.
                    processors.put(nextItem, nextProcessor);
                    nextProcessor.start();
                }
            }
        }
    }

    protected Collection getProcessingItems(Object aQueue)
            throws Exception {
        synchronized (this) {
            List result = new ArrayList();
            // Returns a copy of the keys, so callers can iterate after the lock is released.
            result.addAll(getActiveProcessors(aQueue).keySet());
            return result;
        }
    }

    public void stopProcessing() {
        synchronized (this) {
            Iterator it = queueMap.values().iterator();
            while (it.hasNext()) {
                Map activeProcessors = (Map)it.next();
                Iterator iit = activeProcessors.values().iterator();
                while (iit.hasNext()) {
                    AbstractQueueItemProcessor processor = (AbstractQueueItemProcessor)iit.next();
                    processor.stop();
                }
            }
            // All queue maps are dropped; later calls recreate empty ones through
            // getActiveProcessors.
            queueMap.clear();
        }
    }

    public void stopProcessingItem(Object aQueue, Object aItem)
            throws Exception {
        synchronized (this) {
            Map processors = getActiveProcessors(aQueue);
            // An item that is not running yields null, and nothing is stopped.
            AbstractQueueItemProcessor processor = (AbstractQueueItemProcessor)processors.remove(aItem);
            if (processor != null) {
                processor.stop();
            }
        }
    }

    public void stopProcessingQueue(Object aQueue)
            throws Exception {
        synchronized (this) {
            Map processors = getActiveProcessors(aQueue);
            Iterator it = processors.values().iterator();
            while (it.hasNext()) {
                AbstractQueueItemProcessor processor = (AbstractQueueItemProcessor)it.next();
                processor.stop();
            }
            // Stopping a queue never starts a successor; the map is emptied only after every
            // processor has been told to stop.
            processors.clear();
        }
    }

    // Returns the item-to-processor map of the queue, creating it on first access.
    protected Map getActiveProcessors(Object aQueue) {
        // This method takes no lock itself; each shown caller already holds the dispatcher's lock.
        Map result = (Map)queueMap.get(aQueue);
        if (result == null) {
            result = new HashMap();
            queueMap.put(aQueue, result);
        }
        return result;
    }
}
