/*
 * Keeps the pool of input workers, starting them from the factory up to a ceiling. start launches
 * initialWorkers when enabled; startWorkers can add more later, stopWorkers signals every worker
 * and empties the list, and trimWorkers drops workers whose threads have ended. All three are
 * synchronized on the registry, so the list is changed by one caller at a time.
 */
package de.welreren.spooler.service.apollo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ApolloInputWorkerRegistry {

    private static final Logger log = Logger.getLogger("spooler.apollo-input-worker-registry");

    private boolean enabled;
    private ApolloInputWorkerFactory workerFactory;
    private int initialWorkers = 3;
    private int maxWorkers = 50;

    private List<ApolloInputWorker> workers;

    public void start() throws Exception {
        if (enabled) {
            startWorkers(initialWorkers);
            log.info("started");
        }
        else {
            log.info("started in disabled mode");
        }
    }

    public void stop() {
        try {
            stopWorkers();
            log.info("stopped");
        } catch (Throwable ex) {
            log.warn(ex.getMessage());
        }
    }

    private List<ApolloInputWorker> getWorkers() {
        if (workers == null) {
            workers = new ArrayList<>();
        }
        return workers;
    }

    /**
     * Caps the total at maxWorkers: with 48 running, 5 requested and a maximum of 50, only 2
     * start. If the list already exceeds the maximum, count is negative and none start. A worker
     * is added before start, so one whose start throws stays listed until trimWorkers drops it.
     */
    public synchronized void startWorkers(int aCount) throws Exception {

        if (!enabled) {
            throw new RuntimeException("not enabled");
        }
        
        int count = aCount;
        if (getWorkers().size() + aCount > maxWorkers) {
            count = maxWorkers - getWorkers().size();
        }

        for (int i = 0; i < count; i++) {
            ApolloInputWorker worker = workerFactory.getWorker();
            getWorkers().add(worker);
            worker.start();
        }

        log.info("workers active : " + getWorkers().size() + ", maximum is : " + maxWorkers);
    }

    public synchronized void stopWorkers() {

        // Workers are only told to stop; their threads finish on their own after leaving the list.
        for (Iterator<ApolloInputWorker> it = getWorkers().iterator(); it.hasNext();) {
            ApolloInputWorker next = it.next();
            next.stop();
            it.remove();
        }

        log.info("stopped all workers");
    }

    /**
     * Frees slots under maxWorkers by dropping workers whose threads have ended.
     */
    public synchronized void trimWorkers() {

        for (Iterator<ApolloInputWorker> it = getWorkers().iterator(); it.hasNext();) {
            ApolloInputWorker next = it.next();
            if (!next.isAlive()) {
                it.remove();
            }
        }
    }

    public void setWorkerFactory(ApolloInputWorkerFactory aWorkerFactory) {
        workerFactory = aWorkerFactory;
    }

    public void setMaxWorkers(int aMaxWorkers) {
        maxWorkers = aMaxWorkers;
    }

    public void setInitialWorkers(int aInitialWorkers) {
        initialWorkers = aInitialWorkers;
    }

    public void setEnabled(boolean aEnabled) {
        enabled = aEnabled;
    }
}
