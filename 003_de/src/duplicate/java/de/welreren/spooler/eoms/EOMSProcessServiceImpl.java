/*
 * Keeps a registry of EOMS process entries, indexed both by key and by spooler job locator, and
 * turns session events into EOMSProcessListener notifications. start must run first, since it
 * creates the maps and the listener list. Sessions from getSession get this service as their
 * listener, so their updates and terminations find the entry by a key built from the session's
 * protocol, host, port and the process ID. A termination removes the entry, while an update only
 * restamps it. checkEntries walks a snapshot of all entries, drops those whose spooler job is gone
 * and re-fetches the rest, expiring entries the core no longer knows.
 */
package de.welreren.spooler.eoms;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.util.Util;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class EOMSProcessServiceImpl implements EOMSProcessService, EOMSSessionListener {

    private static final Logger log = Logger.getLogger("spooler.eoms.process-service");

    private int maxErrors;

    private EOMSSessionFactory sessionFactory;

    /**
     * Reverse index from job locator to entry key. add and remove change it together with entries,
     * so each locator maps to at most one entry and that entry points back to it.
     */
    private Map<JobLocator, String> locators;
    /**
     * Entries by the key from getKey. The map is null until start runs, so every registry method
     * needs start to have been called first.
     */
    private Map<String, EOMSProcess> entries;

    /**
     * Listener notification loops iterate a copy from getListeners, so a listener may add or
     * remove listeners during its own callback.
     */
    private CopyOnWriteArrayList<EOMSProcessListener> listeners;

    public void setMaxErrors(int aMaxErrors) {
        maxErrors = aMaxErrors;
    }

    public void setSessionFactory(EOMSSessionFactory aSessionFactory) {
        sessionFactory = aSessionFactory;
    }

    /**
     * Replaces both maps and the listener list with empty ones, so calling it again drops every
     * registered entry and listener.
     */
    public void start() {
        entries = new HashMap<String, EOMSProcess>();
        locators = new HashMap<JobLocator, String>();
        listeners = new CopyOnWriteArrayList<EOMSProcessListener>();
        log.info("started: max-errors[" + maxErrors + "]");
    }

    public void stop() {
        log.info("stopped");
    }

    /**
     * Stamps the created and updated times with the same current millis, then rejects a key or job
     * locator that is already registered with a RuntimeException. The timestamps are written
     * before these checks run.
     */
    public synchronized void add(@Nonnull EOMSProcess aProcess) {
        long currentTime = System.currentTimeMillis();
        aProcess.setCreatedTimeStamp(currentTime);
        aProcess.setUpdatedTimeStamp(currentTime);

        String key = aProcess.getKey();
        JobLocator locator = aProcess.getJobLocator();

        if (entries.containsKey(key)) {
            throw new RuntimeException("double entry -> key: " + key + " job: " + aProcess.getJobLocator());
        }

        if (locators.containsKey(locator)) {
            throw new RuntimeException("double locator -> key: " + key + " job: " + aProcess.getJobLocator());
        }

        // Both maps are written only after both checks pass, so a rejected add leaves the registry
        // unchanged.
        entries.put(key, aProcess);
        locators.put(locator, key);
    }

    /**
     * Returns null and changes nothing for an unknown key. Otherwise it also drops the locator
     * index entry of the removed process.
     */
    public synchronized EOMSProcess remove(String aKey) {
        EOMSProcess p = entries.remove(aKey);
        if (p != null) {
            locators.remove(p.getJobLocator());
        }
        return p;
    }

    /**
     * Two-step lookup from locator to key to entry. Returns null when the locator is not
     * registered.
     */
    private synchronized EOMSProcess getByJobLocator(JobLocator aLocator) {
        String key = locators.get(aLocator);
        return key != null ? entries.get(key) : null;
    }

    /**
     * Callback run by updateByProcessID while it holds the entry's monitor. Its return value
     * becomes that method's result.
     */
    private interface EOMSProcessUpdateFn {
        EOMSProcess update(EOMSProcess aEntry);
    }

    /**
     * The entry is looked up under the service lock, but the function runs holding only the
     * entry's monitor. Listener callbacks inside it therefore do not block add or remove. For an
     * unknown key it returns null without calling the function.
     */
    private EOMSProcess updateByProcessID(EOMSSession aSession, long aPID, EOMSProcessUpdateFn aFn) {
        String key = EOMSProcess.getKey(aSession.getProtocol(), aSession.getHost(), aSession.getPort(), aPID);
        EOMSProcess process;
        synchronized (this) {
            process = entries.get(key);
        }

        if (process != null) {
            synchronized (process) {
                process = aFn.update(process);
            }
        }
        return process;
    }

    private EOMSProcess removeByProcessID(EOMSSession aSession, long aPID) {
        return remove(EOMSProcess.getKey(aSession.getProtocol(), aSession.getHost(), aSession.getPort(), aPID));
    }

    public synchronized void addListener(EOMSProcessListener aListener) {
        listeners.add(aListener);
    }

    public synchronized void removeListener(EOMSProcessListener aListener) {
        listeners.remove(aListener);
    }

    private synchronized List<EOMSProcessListener> getListeners() {
        return new ArrayList<EOMSProcessListener>(listeners);
    }

    public SpoolerInt getSpooler() {
        return Spooler.getSpoolerInstance();
    }

    /**
     * Each session handed out gets this service registered as its listener, which is how session
     * updates and terminations reach onUpdated and onTerminated. EOMSSessionRest keeps listeners
     * in a set, so registering again on a shared session adds it only once.
     */
    public EOMSSession getSession(String aProtocol, String aHost, String aPort, String aUser, String aPassword) {
        EOMSSession session = sessionFactory.openSession(aProtocol, aHost, aPort, aUser, aPassword);
        session.addListener(this);
        return session;
    }

    /**
     * Fetches the process up to 5 times, sleeping 1 second after each UnknownEOMSProcessException.
     * Any other IOException leaves the loop and propagates. For example, four unknown replies
     * followed by a load still count as success; five unknown replies take about 5 seconds and
     * then expire the entry.
     */
    private void refreshProcess(EOMSProcess aEntry, EOMSSession aSession) throws IOException {
        com.welreren.oms.invoker.service.process.Process loaded = null;
        for (int i = 0;i < 5 && loaded == null;i++) {
            try {
                loaded = aSession.getProcess(aEntry.getProcessID());
            } catch (IOException e) {
                if (!(e instanceof UnknownEOMSProcessException)) {throw e;}
                log.warn("unknown eoms-process[" + aEntry.getProcessID() + "] at try number " + (i + 1));
                Util.sleep(1000L);
            }
        }

        if (loaded == null) {
            onExpired(aEntry, "eoms.process[" + aEntry.getProcessID() + "] unknown in eoms.core -> job: " + aEntry.getJobLocator());
        } else {
            if (loaded.getStatus() == ProcessStatus.TERMINATED) {

                // Before listeners see the terminated process, it is marked as reported by the
                // core itself. A property map is created when the process has none.
                Map processProperties = loaded.getProperties();
                processProperties = processProperties == null ? new HashMap() : processProperties;
                processProperties.put("EOMS:TERMINATED-ORIGIN", "eoms-core");
                loaded.setProperties(processProperties);

                onTerminated(aSession, loaded);
            } else {
                onUpdated(aSession, loaded);
            }
        }
    }

    /**
     * Uses the entry found by job locator to open a session with its connection data, then runs
     * the same removal and notification as a session-reported termination. An unknown locator only
     * logs a warning. On any failure the opened session is closed and the throwable is rethrown; a
     * throwable that is neither an Exception nor an Error is first wrapped in an Exception.
     */
    public void terminateProcess(JobLocator aJobLocator, com.welreren.oms.invoker.service.process.Process aProcess) throws Exception {
        EOMSSession session = null;
        try {
            EOMSProcess entry = getByJobLocator(aJobLocator);
            if (entry != null) {
                session = getSession(entry.getProtocol(), entry.getHost(), entry.getPort(), entry.getUser(), entry.getPassword());
                onTerminated(session, aProcess);
            } else {
                log.warn("can't handle terminate-process call (eoms-process-entry is unknown) ->  job-locator: "
                        + aJobLocator.toString() + ", eoms-pid:" + aProcess.getID());
            }
        } catch (Throwable t) {
            log.error("can't handle terminate-process call -> job-locator: " + aJobLocator
                    + ", eoms-pid:" + aProcess.getID(), t);
            if (session != null) {sessionFactory.closeSession(session);}
            if (t instanceof Exception) {throw (Exception) t;}
            if (t instanceof Error) {throw (Error) t;}
            throw new Exception(t);
        }
    }

    /**
     * Skips entries whose destination already failed during this run. An entry whose job the
     * spooler no longer knows is removed without notifying listeners. Otherwise the process is
     * refreshed, which may update, terminate or expire the entry. Failures are only logged, never
     * thrown.
     */
    private void checkRestEntry(EOMSProcess aEntry, Set<String> aFilter) {
        try {
            if (aFilter.contains(aEntry.getDestinationKey())) {return;}

            SpoolJob job = getSpooler().getJobHandler().getJob(aEntry.getJobLocator());
            if (job == null) {
                log.warn("out-of-sync entry detected (unknown job-referece): " + aEntry.getJobLocator());
                remove(aEntry.getKey());
                log.warn("out-of-sync entry removed: " + aEntry.getJobLocator());
            } else {
                EOMSSession session = null;
                try {
                    session = getSession(aEntry.getProtocol(), aEntry.getHost(), aEntry.getPort(), aEntry.getUser(), aEntry.getPassword());
                    refreshProcess(aEntry, session);
                } catch (Throwable t) {

                    /*
                     *  Wenn bei der ersten Session zu einem CORE ein
                     *  Fehler auftritt, dann gehen wir davon aus, dass
                     *  alle weiteren Sessions zum gleichen CORE ebenfals
                     *  einen Fehler liefern -> ausfiltern
                     */
                    aFilter.add(aEntry.getDestinationKey());

                    // The session is closed only on failure; after a successful refresh it stays
                    // open.
                    if (session != null) {sessionFactory.closeSession(session);}
                }
            }
        } catch (Throwable t) {
            log.warn("can not check rest-entry: " + aEntry.getJobLocator() + ":" + t.getMessage());
        }
    }

    /**
     * Works on a copy of the entries, so removals during the checks do not touch the iterated
     * list. The filter is new for each call, so a destination that failed is tried again on the
     * next call.
     */
    public void checkEntries() {
        List<EOMSProcess> list;
        synchronized (this) {
            list = new ArrayList<EOMSProcess>(entries.values());
        }
        Set<String> filter = new HashSet<String>();
        for (EOMSProcess next:list) {
            checkRestEntry(next, filter);
        }
    }

    /**
     * Removal happens before notification, so listeners see an entry already gone from the
     * registry.
     */
    private void onExpired(EOMSProcess aEntry, String aReason) {
        remove(aEntry.getKey());
        for (EOMSProcessListener next:getListeners()) {
            next.onExpired(aEntry, aReason);
        }
    }

    /**
     * The key combines the session's protocol, host and port with the process ID, so a termination
     * reported on a session to another destination finds no entry. The entry is removed before
     * listeners run. An unknown process only logs a warning.
     */
    public void onTerminated(EOMSSession aSession, com.welreren.oms.invoker.service.process.Process aProcess) {
        EOMSProcess entry = removeByProcessID(aSession, aProcess.getID());
        if (entry != null) {
            entry.setUpdatedTimeStamp(System.currentTimeMillis());
            for (EOMSProcessListener next:getListeners()) {
                next.onTerminated(entry, aProcess);
            }
        } else {
            log.warn("unknown eoms-process-entry terminate request -> pid: " + aProcess.getID());
        }
    }

    /**
     * Unlike termination, this keeps the entry registered. The timestamp update and the listener
     * calls run inside updateByProcessID under the entry's monitor.
     */
    public void onUpdated(EOMSSession aSession, final com.welreren.oms.invoker.service.process.Process aProcess) {
        EOMSProcess entry = updateByProcessID(aSession, aProcess.getID(), new EOMSProcessUpdateFn() {
            public EOMSProcess update(EOMSProcess aEntry) {
                aEntry.setUpdatedTimeStamp(System.currentTimeMillis());
                for (EOMSProcessListener next:getListeners()) {
                    next.onUpdated(aEntry, aProcess);
                }
                return aEntry;
            }
        });
        if (entry == null) {
            log.warn("unknown eoms-process-entry update request -> pid: " + aProcess.getID());
        }
    }

}
