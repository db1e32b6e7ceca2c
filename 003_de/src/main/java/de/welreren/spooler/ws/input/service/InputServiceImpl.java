package de.welreren.spooler.ws.input.service;

import com.lh.spooler.JobLocator;
import com.lh.spooler.input.InputInterfaceJobID;
import com.lh.spooler.input.OMSRemoteInterfaceJobID;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.ws.input.InputSession;
import de.welreren.spooler.ws.input.InputSessionHomeDir;
import de.welreren.spooler.ws.input.InputSessionHomeDirService;
import de.welreren.spooler.ws.input.InputSessionStatus;
import de.welreren.spooler.ws.input.JobData;
import de.welreren.spooler.ws.input.JobDataStatus;
import de.welreren.spooler.ws.input.TransactionStatus;
import de.welreren.spooler.ws.input.dao.InputSessionDAO;
import de.welreren.spooler.ws.input.data.TransferService;
import de.welreren.spooler.ws.input.exception.InputException;
import de.welreren.spooler.ws.system.SystemService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * implement an input service
 */
public class InputServiceImpl extends AbstractService<InputSession> implements InputServiceProtected {

    /** logging support */
    public static Log log = LogFactory.getLog("spooler.ws.input.input-service");

    /** home dir service */
    private InputSessionHomeDirService homeDirService;

    /** DAO to store sessions */
    private InputSessionDAO sessionDAO;

    /** Spooler factory */
    private SpoolerFactory factory;

    /** transfer driver handler service */
    private TransferService transferHandler;

    /** service to get a next id */
    private SystemService systemService;

    /**
     * create a new service
     */
    public InputServiceImpl() {
        // nothing to do
    }
    
    protected Log log() {
        return log;
    }

    /**
     * start this service
     */
    public void start() throws Exception {
        // register at transfer to listen for events
        addHandler(this.transferHandler);
        log.info("started");
    }

    /**
     * stop this service
     */
    public void stop() {
        log.info("stopped");
    }

    /**
     * checks whether update must be proceeded
     * 
     * @param aSession
     *            the session to update
     * @param aID
     *            the ID of this session
     */
    protected void checkBeforeUpdate(InputSession aSession, String aID) throws InputException {
        // compare current state with requested state
        if (aSession == null) {
            // back up processing if session is unknown
            throw new InputException("unknown session[" + aID + "]");
        }
        // Every mutating call runs this check, so unknown and terminated sessions are refused with
        // an InputException instead of being changed.
        if (aSession.getStatus().isTerminated()) {
            // back up processing if session is terminated
            throw new InputException("terminated session[" + aID + "]");
        }
    }

    /**
     * (re-)set the state of the managed aspect.
     * 
     * @param aID
     *            the ID of the session
     * @param aName
     *            the name of the job-data to update
     * @param aStatus
     *            the status to set
     */
    public synchronized void setJobDataStatus(String aID, String aName, JobDataStatus aStatus) throws InputException {
        // Every public call here follows this pattern: an InputException passes through unchanged,
        // and anything else, including the IllegalArgumentExceptions below, is wrapped with its
        // message.
        try {
            if (aName == null || aName.length() == 0) {
                throw new IllegalArgumentException("no name");
            }
            InputSession session = null;
            session = this.sessionDAO.selectByID(aID);
            checkBeforeUpdate(session, aID);
            JobData data = session.findJobDataByName(aName);
            if (data == null) {
                throw new InputException("no jobData for name [" + aName + "]");
            }
            // The change is made on the loaded session and only takes effect once the whole
            // session is written back below.
            data.setStatus(aStatus);
            // update session with job-data
            this.sessionDAO.update(session);
            log().debug("job-data[" + data.getName() + "] status[" + data.getStatus() + "] updated in session["+session.getID()+"]");
            // and notify
            fireUpdated(session);
        } catch (InputException ce) {
            // send
            throw ce;
        } catch (Throwable t) {
            // wrap, call stack is possibly too exotic for being sent as fault
            throw new InputException(t.getMessage(), t);
        }
    }

    /**
     * create a session
     */
    public synchronized String create() throws InputException {
        try {
            // The home dir is created before the session is stored, so a failed dir creation
            // stores nothing. A failed insert leaves the directory behind.
            InputSession session = new InputSession();
            // generate ID
            session.setID(String.valueOf(this.systemService.getNext()));
            // set initial state
            session.setStatus(InputSessionStatus.ACTIVE);
            // create directory for this session
            this.homeDirService.create(session.getID());
            // store the entry for later updates
            this.sessionDAO.insert(session);
            log.debug("session created: " + session);
            // and notify
            fireCreated(session);
            // return session ID
            return session.getID();
        } catch (InputException kle) {
            // send
            throw kle;
        } catch (Throwable t) {
            // wrap, call stack is possibly too exotic for being sent as fault
            throw new InputException("can not create session", t);
        }
    }

    /**
     * add a URL of a content to process
     * 
     * @param aID
     *            the ID of the session
     * @param aName
     *            the name of the job-data
     * @param aURL
     *            the URL to add
     */
    public synchronized void addURL(String aID, String aName, URL aURL) throws InputException {
        try {
            if (aURL == null) {
                throw new IllegalArgumentException("no URL");
            }
            if (aName == null || aName.length() == 0) {
                throw new IllegalArgumentException("no name");
            }
            InputSession session = this.sessionDAO.selectByID(aID);
            checkBeforeUpdate(session, aID);
            // Names are unique per session. A second addURL with the same name is refused, not
            // replaced.
            if (session.hasJobData(aName)) {
                // back up processing if name is already present
                throw new InputException("double jobData[" + aName + "]");
            }
            // create job data
            JobData data = JobData.createNew(aName, aURL, JobDataStatus.NEW);
            // update job-data
            session.addJobData(data);
            // update session with job-data
            this.sessionDAO.update(session);
            log.debug("job-data[" + data.getName() + "] status[" + data.getStatus() + "] added to session["+session.getID()+"]");
            // and notify
            fireUpdated(session);
        } catch (InputException ce) {
            // send
            throw ce;
        } catch (Throwable t) {
            // wrap, call stack is possibly too exotic for being sent as fault
            throw new InputException(t.getMessage(), t);
        }
    }

    /**
     * retrieve the transaction status
     */
    public synchronized TransactionStatus getStatus(String aID) throws InputException {
        try {
            InputSession session = this.sessionDAO.selectByID(aID);
            // Unknown and terminated sessions return ERROR instead of throwing, so the client
            // rolls back.
            if (session == null || session.getStatus().isTerminated()) {
                // callee should roll back session
                return TransactionStatus.ERROR;
            }
            List<JobData> data = session.getDataAsList();
            if (data == null || data.size() == 0) {
                return TransactionStatus.NEW;
            }
            // at least one item is in processing?
            for (JobData i : data) {
                // The first item that is neither RECEIVED nor CANCELLED returns RUNNING, so the
                // result depends on order. [RECEIVED, CANCELLED] gives ERROR, [NEW, CANCELLED]
                // gives RUNNING, and all RECEIVED gives READY_TO_COMMIT.
                switch (i.getStatus()) {
                case RECEIVED:
                    // item is transferred, continue
                    break;

                case CANCELLED:
                    // one item is cancelled, session can not accept jobs
                    return TransactionStatus.ERROR;

                default:
                    return TransactionStatus.RUNNING;
                }
            }
            return TransactionStatus.READY_TO_COMMIT;
        } catch (InputException ce) {
            // send
            throw ce;
        } catch (Throwable t) {
            // wrap, call stack is possibly too exotic for being sent as fault
            throw new InputException("can not get transaction status of session[" + aID + "]", t);
        }
    }

    /**
     * allocate a Spooler job for a session
     */
    public synchronized JobLocator allocate(String aID) throws InputException {
        try {
            // The client name put into the session properties below is read back by commit for
            // OMS:INPUT-CLIENT. The job is created in the Spooler before the session is written,
            // so a failing update leaves a job whose ID is not stored.
            InputSession session = this.sessionDAO.selectByID(aID);
            checkBeforeUpdate(session, aID);

            // Repeated allocate calls return the stored job and create no second one.
            if (session.getJobID() != null) {
                // duplicate allocate processing
                log.warn("double allocate call");
                return JobLocator.valueOf(session.getJobID());
            }
            // temp OMS client
            InputInterfaceJobID inputInterfaceJobID = new OMSRemoteInterfaceJobID("unknown");
            // update client type for committing
            session.getProperties().put("session.oms.input.client", inputInterfaceJobID.getName());
            // create job in Spooler
            JobLocator locator = this.factory.getSpooler().getJobHandler().createJob(inputInterfaceJobID);
            // update session
            session.setJobID(locator.toString());
            // update session with job ID
            this.sessionDAO.update(session);
            log.debug("job allocated: " + session);
            // and notify
            fireUpdated(session);
            // return allocated job
            return locator;
        } catch (InputException ce) {
            // send
            throw ce;
        } catch (Throwable t) {
            // wrap, call stack is possibly too exotic for being sent as fault
            throw new InputException(t.getMessage(), t);
        }
    }

    /**
     * commit a session - starts a Spooler job
     */
    public synchronized JobLocator commit(String aID, String aName, Map<String, String> aProperties)
                    throws InputException {
        try {
            InputSession session = this.sessionDAO.selectByID(aID);
            checkBeforeUpdate(session, aID);

            // allocate is re-entered on this thread, since the monitor is reentrant. It stores the
            // session and fires its own updated event before commit goes on.
            if (session.getJobID() == null) {
                log.debug("try to allocate job before commit: " + session);
                // allocate implicitly if the client did not allocate before commit
                session.setJobID(allocate(session.getID()).toString());
            }
            // ensure that all items are received
            List<JobData> data = session.getDataAsList();
            // Commit needs at least one item, every item RECEIVED, and aName among them. Only the
            // file of aName is handed to the Spooler.
            if (data.isEmpty()) {
                throw new InputException("can not commit session[" + session.getID() + "] without job-data");
            }
            for (JobData next : data) {
                if (!JobDataStatus.RECEIVED.equals(next.getStatus())) {
                    throw new InputException("can not commit session[" + session.getID()
                                    + "] with non-transferred job-data[" + next.getName() + "]");
                }
            }

            if (!session.hasJobData(aName)) {
                throw new InputException("no such jobData[" + aName + "]");
            }

            InputSessionHomeDir sessionHome = this.homeDirService.get(aID);
            // A name that resolves outside the session home fails with an IOException, which is
            // wrapped as an InputException.
            File item = resolveInHome(this.homeDirService.localize(sessionHome), aName);
            
            // variables are added to the given properties
            Map<String, String> variables = aProperties; 
            // The caller's map is changed in place, so it must be non-null and mutable. These keys
            // overwrite caller values of the same name.
            variables.put("OMS:INPUT", String.valueOf(true));
            String clientType = session.getProperties().get("session.oms.input.client");
            if(clientType != null) {
            	variables.put("OMS:INPUT-CLIENT", clientType);
            }
            variables.put("OMS:INPUT-DRIVER", this.transferHandler.getTransferDriver());
            // The job is committed before the session is terminated. If commitJob throws, the
            // session stays active and its home dir remains.
            this.factory.getSpooler().getJobHandler().commitJob(JobLocator.valueOf(session.getJobID()),
                            item, variables);
            // also terminate session
            session.setStatus(InputSessionStatus.TERMINATED);
            try {
                // A failed deletion is only logged, and the commit still succeeds.
                if (!this.homeDirService.delete(aID)) {
                    log.warn("couldn't delete session home dir[" + this.homeDirService.get(aID) + "]");
                }
            } catch (Throwable t) {
                log.warn("problem during deletion of session home dir[" + this.homeDirService.get(aID) + "]"
                                + t.getMessage());
            }
            // write final session
            this.sessionDAO.update(session);
            log.debug("committed: " + session);
            // and notify
            fireUpdated(session);
            // and return job ID
            return JobLocator.valueOf(session.getJobID());
        } catch (InputException ce) {
            // send
            throw ce;
        } catch (Throwable t) {
            // wrap, call stack is possibly too exotic for being sent as fault
            throw new InputException(t.getMessage(), t);
        }
    }

    /**
     * roll-back a session
     */
    public synchronized void rollback(String aID, String aMessage) throws InputException {
        InputSession session = null;
        // active becomes true only after the session passes the check. The finally block therefore
        // aborts a job only for a session that was active, even when a later step here failed.
        boolean active = false;
        try {
            session = this.sessionDAO.selectByID(aID);
            checkBeforeUpdate(session, aID);
            active = true;
            // terminate session
            session.setStatus(InputSessionStatus.TERMINATED);

            try {
                if (!this.homeDirService.delete(aID)) {
                    log.warn("couldn't delete session home dir[" + this.homeDirService.get(aID) + "]");
                }
            } catch (Throwable t) {
                log.warn("problem during deletion of session home dir[" + this.homeDirService.get(aID) + "]"
                                + t.getMessage());
            }
            // store session
            this.sessionDAO.update(session);
            log.debug("session rolled back: " + session);
            // and notify
            fireUpdated(session);
        } catch (InputException ce) {
            // send
            throw ce;
        } catch (Throwable t) {
            // wrap, call stack is possibly too exotic for being sent as fault
            throw new InputException(t.getMessage(), t);
        } finally {
            try {
                if (active && session != null && session.getJobID() != null) {
                    // abort the job of a session that was still active
                    this.factory.getSpooler().getJobHandler().abortJob(JobLocator.valueOf(session.getJobID()));
                }
            } catch (Exception t) {
                // An Exception from the abort is only logged and does not replace an exception
                // already thrown above.
                log.warn("couldn't roll back session[" + aID + "]", t);
            }
            // Logged on every call, including calls for unknown or terminated sessions.
            log.warn("rollBackMessage : " + aMessage);
        }
    }

    /**
     * housekeeping: delete terminated sessions
     */
    public void collectTerminatedSessions() {
        // The lock is held only for the select and for each single delete, not across the loop, so
        // other calls can interleave. Deleted events are fired outside the lock. The first failing
        // delete ends the pass and is only logged.
        try {
            List<InputSession> sessions = new ArrayList<InputSession>();
            // collect all sessions to delete...
            synchronized (this) {
                sessions.addAll(this.sessionDAO.selectByStatus(InputSessionStatus.TERMINATED));
            }
            for (InputSession next : sessions) {
                synchronized (this) {
                    this.sessionDAO.delete(next.getID());
                }
                // and notify
                fireDeleted(next);
            }
        } catch (Exception e) {
            log.warn("cannot collect terminated sessions", e);
        }
    }

    /**
     * set the session home dir service to use
     * 
     * @param aHomeDirService
     *            the session home dir service to use
     */
    public void setHomeDirService(InputSessionHomeDirService aHomeDirService) {
        this.homeDirService = aHomeDirService;
    }

    /**
     * set the DAO to store session
     * 
     * @param aSessionDAO
     *            the DAO to store session
     */
    public void setSessionDAO(InputSessionDAO aSessionDAO) {
        this.sessionDAO = aSessionDAO;
    }

    /**
     * set the Spooler factory to use
     * 
     * @param factory
     *            the Spooler factory to use
     */
    public void setFactory(SpoolerFactory factory) {
        this.factory = factory;
    }

    /**
     * set the transfer handler, this is also an event handler for session
     * events
     * 
     * @param aTransferHandler
     *            the transfer handler to use
     */
    public void setTransferHandler(TransferService aTransferHandler) {
        this.transferHandler = aTransferHandler;
    }
    
    /**
     * set the system service to get a next id
     * 
     * @param aSystemService
     *            the system service to get a next id
     */
    public void setSystemService(SystemService aSystemService) {
        this.systemService = aSystemService;
    }

    /**
     * Same rule as in the pull driver: the canonical path must lie strictly below the canonical
     * home.
     */
    private static File resolveInHome(File aHome, String aName) throws IOException {
        File file = new File(aHome, aName);
        String basePath = aHome.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("invalid job-data name [" + aName + "]");
        }
        return file;
    }

}
