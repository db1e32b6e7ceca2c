/*
 * Handles input session events by keeping one TransferSessionDataWorker per session ID. A create
 * event starts a worker, which at once launches transfers for the session's NEW data items. An
 * update event lets the worker launch newly NEW items and interrupt CANCELLED ones; once the
 * session is TERMINATED, it interrupts them and drops the worker instead, as a delete event also
 * does. trimWorkers separately removes sessions whose job workers have all finished. The event
 * handler and trimWorkers are synchronized on this service, and only they change the worker map.
 * The driver factory must be set before the first create event.
 */
package de.welreren.spooler.ws.input.data;

import de.welreren.spooler.ws.input.EntityEvent;
import de.welreren.spooler.ws.input.InputSession;
import de.welreren.spooler.ws.input.JobDataStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Diese Komponente registriert sich für Session-Events um die
 * Transfer-Worker zu erzeugen, zu löschen usw. <br>
 * <br>
 * In dieser Software-Variante werden seinen Aktivitäten von außen synchronisiert, in dem
 * alle Listener-Methoden synchronisiert werden.
 * 
 * 
 */
public class TransferSessionDataService implements TransferService
{
    private static Log log = LogFactory.getLog("spooler.ws.input.transfer-service");

    private TransferJobDataDriverFactory factory;
    private HashMap<String, TransferSessionDataWorker> workers;

    public void start() throws Exception
    {
        log.info("started");
    }

    public void stop()
    {
        log.info("stopped");
        // TODO stop workers
    }

    public void setTransferDriverFactory(TransferJobDataDriverFactory aFactory)
    {
        factory = aFactory;
    }

    @Override
    public String getTransferDriver()
    {
        return factory.getDriver();
    }

    private Map<String, TransferSessionDataWorker> getWorkers()
    {
        // The map is created on first use, so it exists without any setup in start.
        if (workers == null)
            workers = new HashMap<String, TransferSessionDataWorker>();
        return workers;
    }

    private TransferSessionDataWorker startWorker(InputSession aEntry)
    {
        Map<String, TransferSessionDataWorker> map = getWorkers();
        // A second create event for the same session keeps the existing worker and does not scan
        // its data again.
        TransferSessionDataWorker worker = map.get(aEntry.getID());
        if (worker == null) {
            map.put(aEntry.getID(),
                    worker = new TransferSessionDataWorker(factory, aEntry, JobDataStatus.NEW)
                            .update(aEntry));
        }
        return worker;
    }

    private TransferSessionDataWorker stopWorker(InputSession aEntry)
    {
        Map<String, TransferSessionDataWorker> map = getWorkers();
        // The worker is removed before it is stopped, so a later create event for this ID builds a
        // new worker.
        TransferSessionDataWorker worker = map.remove(aEntry.getID());
        if (worker != null)
            worker.stop(aEntry);

        return worker;
    }

    private TransferSessionDataWorker updateWorker(InputSession aEntry)
    {
        Map<String, TransferSessionDataWorker> map = getWorkers();
        TransferSessionDataWorker worker = map.get(aEntry.getID());
        // Updates for sessions without a worker, because it was never created or was trimmed, are
        // ignored; no worker is started here.
        if (worker != null)
            worker.update(aEntry);

        return worker;
    }

    public synchronized void trimWorkers()
    {
        log.debug("trimming workers");
        Map<String, TransferSessionDataWorker> workers = getWorkers();
        // Entries are dropped through the key-set iterator's remove, which avoids a
        // ConcurrentModificationException while looping.
        Set<String> sessions = workers.keySet();
        for (Iterator<String> sessionIter = sessions.iterator(); sessionIter.hasNext();) {
            String next = sessionIter.next();
            TransferSessionDataWorker worker = workers.get(next);
            Map<String, TransferJobDataWorker> jobWorkers = worker.getSessionWorkers();
            // Sessions with no job workers are kept. Example: a session with two job workers, one
            // finished, stays; once both have finished, its job map is cleared and the session is
            // removed. Later update events for that session then find no worker and are ignored.
            if (jobWorkers.size() > 0) {
                boolean allFinished = true;
                for (TransferJobDataWorker jobWorker : jobWorkers.values()) {
                    if (!jobWorker.isFinished()) {
                        allFinished = false;
                        break;
                    }
                }
                if (allFinished) {
                    jobWorkers.clear();
                    sessionIter.remove();
                }
            }
        }
    }

    @Override
    public synchronized void onEntityEvent(EntityEvent<InputSession> aEvent)
    {
        log.debug("session changed : session[" + aEvent.entity + "] event[" + aEvent.event
                + "] status[" + aEvent.entity.getStatus() + "]");

        // Going by the existing comments, code 16 is create, 32 is update and 48 is delete; any
        // other code matches no case and does nothing.
        switch (aEvent.event) {

            case 32: // update
                switch (aEvent.entity.getStatus()) {
                    case TERMINATED: // Ende: keine Data-Transfer mehr zuzulassen
                        stopWorker(aEvent.entity);
                        return;

                    default: // alive: Data-Transfer-Worker bei Bedarf aktualisieren
                        updateWorker(aEvent.entity);
                        return;
                }

            case 16: // create - alive: Data-Transfer-Worker starten
                startWorker(aEvent.entity);
                break;

            case 48: // delete - Ende: Data-Transfer-Worker löschen bzw. stoppen
                stopWorker(aEvent.entity);
                break;
        }
    }

}
