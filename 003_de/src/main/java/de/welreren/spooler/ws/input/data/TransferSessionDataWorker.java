/*
 * Tracks the job-data transfers of one session, keyed by data name. update goes through the
 * session's data: an item in the start status that has no worker yet gets a driver from the
 * factory and a started TransferJobDataWorker, and a CANCELLED item's worker is interrupted. The
 * service passes NEW as the start status. interrupt and stop both interrupt every job worker and
 * discard the map; stop checks the session ID first. update, interrupt and stop are synchronized
 * on this object; getSessionWorkers is not, and it returns the live map.
 */
package de.welreren.spooler.ws.input.data;

import de.welreren.spooler.ws.input.InputSession;
import de.welreren.spooler.ws.input.JobData;
import de.welreren.spooler.ws.input.JobDataStatus;

import java.util.HashMap;
import java.util.Map;

public class TransferSessionDataWorker
{
    private final TransferJobDataDriverFactory factory;
    private final String session;
    private final JobDataStatus startTransferStatus;

    private Map<String, TransferJobDataWorker> workers;

    public TransferSessionDataWorker(TransferJobDataDriverFactory aFactory, InputSession aEntry,
            JobDataStatus aStartTransferStatus)
    {
        factory = aFactory;
        session = aEntry.getID();
        startTransferStatus = aStartTransferStatus;
    }

    public Map<String, TransferJobDataWorker> getSessionWorkers()
    {
        if (workers == null)
            workers = new HashMap<String, TransferJobDataWorker>();
        return workers;
    }

    public synchronized TransferSessionDataWorker update(InputSession aEntry)
    {
        // This check keeps another session's data from being applied, which would mix workers from
        // different sessions.
        if (!session.equals(aEntry.getID()))
            throw new RuntimeException("wrong session-id: [" + session + "]!=[" + aEntry.getID()
                    + "]");

        Map<String, TransferJobDataWorker> map = getSessionWorkers();
        for (JobData data : aEntry.getDataAsList()) {
            TransferJobDataWorker worker = map.get(data.getName());
            if (startTransferStatus.equals(data.getStatus())) {
                // Because workers are keyed by name, each name gets a worker only once; an item
                // that later comes back to the start status is not restarted while its old entry
                // remains.
                if (worker == null) {
                    map.put(data.getName(),
                            worker = new TransferJobDataWorker(aEntry, data, factory.create(aEntry,
                                    data)).start());
                }
            }
            else if (JobDataStatus.CANCELLED.equals(data.getStatus())) { // XXX no DONE???
                // Items in other statuses, such as RECEIVING or RECEIVED, leave their workers
                // alone.
                if (worker != null)
                    worker.interrupt();
            }
        }
        return this;
    }

    public synchronized TransferSessionDataWorker interrupt()
    {
        Map<String, TransferJobDataWorker> workers = getSessionWorkers();
        for (TransferJobDataWorker worker : workers.values())
            worker.interrupt();
        // With the map set to null, the next getSessionWorkers or update starts from an empty map,
        // so items still in the start status would be started again.
        this.workers = null;

        return this;
    }

    public synchronized TransferSessionDataWorker stop(InputSession aEntry)
    {
        if (!session.equals(aEntry.getID()))
            throw new RuntimeException("wrong session-id: [" + session + "]!=[" + aEntry.getID()
                    + "]");

        Map<String, TransferJobDataWorker> workers = getSessionWorkers();
        for (TransferJobDataWorker worker : workers.values())
            worker.interrupt();
        this.workers = null;

        return this;
    }

}
