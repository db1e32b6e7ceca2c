/*
 * Manages upload sessions that collect named job data by URL, track each entry's transfer status,
 * and end in a commit or a rollback. Each operation loads the session from the session DAO, checks
 * it, changes it in memory, writes it back with update, and then announces it to registered
 * handlers through fireCreated or fireUpdated. A session's home directory is made when the session
 * is created and removed when it is committed or rolled back. The session operations are
 * synchronized on the instance, so they run one at a time, and commit can call allocate while
 * holding the same lock. The event handler must be set before start, which registers it.
 */
package de.welreren.spooler.ws.input.service;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.ws.input.EntityEvent;
import de.welreren.spooler.ws.input.EntityEventHandler;
import de.welreren.spooler.ws.input.InputSession;
import de.welreren.spooler.ws.input.InputSessionHomeDirService;
import de.welreren.spooler.ws.input.InputSessionStatus;
import de.welreren.spooler.ws.input.JobData;
import de.welreren.spooler.ws.input.JobDataStatus;
import de.welreren.spooler.ws.input.TransactionStatus;
import de.welreren.spooler.ws.input.dao.InputSessionDAO;
import de.welreren.spooler.ws.input.exception.InputException;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default (stub) implementation of the {@link InputServiceProtected} interface
 */
public class InputServiceStub extends AbstractService<InputSession> implements InputServiceProtected {

	/**
	 * {@link Log} instance
	 */
	public static Log log = LogFactory.getLog("spooler.ws.input.input-service");
	
	/**
	 *	{@inheritDoc}
	 */
	@Override
	protected Log log() {
		return log;
	}
	
	/**
	 * Counter for session IDs. It starts at 1 and each create increments it, so IDs run "1", "2",
	 * and so on. It lives only in this instance, so a new instance begins at 1 again.
	 */
	private long systemCount = 1;
	private InputSessionHomeDirService homeDirService;
	private InputSessionDAO sessionDAO;
	private EntityEventHandler<EntityEvent<InputSession>> eventHandler;

	/**
	 * starts the input-service
	 * @throws Exception error on start
	 */
	public void start() throws Exception {
		// Registers the handler given to setEventHandler, so setEventHandler must run first for
		// the fire calls to reach it.
		addHandler(eventHandler);
		log.info("started");
	}
	
	/**
	 * stops the input-service
	 */
	public void stop() {
		log.info("stopped");
	}
	
	/**
	 * Shared guard for every operation that changes a session. It rejects a session the DAO did
	 * not find and one whose status is terminated, so a committed or rolled-back session cannot
	 * change.
	 */
	protected void checkBeforeUpdate(InputSession aSession, String aID) throws InputException {
		if(aSession == null) throw new InputException("unknown session[" + aID + "]");
		if(aSession.getStatus().isTerminated()) throw new InputException("terminated session[" + aID + "]");
	}
	
	/**
	 *	{@inheritDoc}
	 */
	public synchronized void setJobDataStatus(String aID, String aName, JobDataStatus aStatus) throws InputException {
		try {
			// The name is the key of the job data within the session. This check throws
			// IllegalArgumentException, which the outer catch wraps into an InputException.
			if(aName == null || aName.length() == 0) throw new IllegalArgumentException("no name"); 
			InputSession session = null;
			session = sessionDAO.selectByID(aID);
			checkBeforeUpdate(session, aID);
			JobData data = session.findJobDataByName(aName);
			if(data == null) throw new InputException("no jobData for name [" + aName + "]");
			// aStatus is stored as given. getStatus later reads these values to decide whether the
			// session is ready to commit.
			data.setStatus(aStatus);
			sessionDAO.update(session);
			log().debug("job-data[" + data.getName() + "] status[" + data.getStatus() + "] updated in session[" + session.getID() + "]");
			fireUpdated(session);
		}
		catch(InputException e) {
			// An InputException passes through unchanged; any other error is wrapped, keeping its
			// message and cause.
			throw e;
		}
		catch(Throwable t) {
			throw new InputException(t.getMessage(), t);
		}
	}
	
	/**
	 *	{@inheritDoc}
	 */
	public synchronized String create() throws InputException {
		try {
			InputSession session = new InputSession();
			// Post-increment: the first session gets ID "1" and the counter becomes 2.
			session.setID(String.valueOf(systemCount++));
			session.setStatus(InputSessionStatus.ACTIVE);
			// create session home-dir
			homeDirService.create(session.getID());
			// The session is inserted only after its home dir exists. The home-dir create throws
			// if the directory is already present, so a repeated ID fails before the DAO sees it.
			sessionDAO.insert(session);
			log.debug("session created: " + session);
			fireCreated(session);
			return session.getID();
		}
		catch(InputException e) {
			throw e;
		}
		catch(Throwable t) {
			throw new InputException("can not create session", t);
		}
	}

	/**
	 *	{@inheritDoc}
	 */
	public synchronized void addURL(String aID, String aName, URL aURL) throws InputException {
		try {
			if(aURL == null) throw new IllegalArgumentException("no URL"); 
			if(aName == null || aName.length() == 0) throw new IllegalArgumentException("no name"); 
			InputSession session = sessionDAO.selectByID(aID);
			checkBeforeUpdate(session, aID);
			// Names must be unique within a session, so a second addURL with the same name is
			// refused rather than replacing the entry.
			if(session.hasJobData(aName)) throw new InputException("double jobData[" + aName + "]"); 
			// New entries start as NEW, which keeps getStatus at RUNNING until a status update
			// marks them RECEIVED.
			JobData data = JobData.createNew(aName, aURL, JobDataStatus.NEW);
			session.addJobData(data);
			sessionDAO.update(session);
			log.debug("job-data[" + data.getName() + "] status[" + data.getStatus() + "] added to session[" + session.getID() + "]");
			fireUpdated(session);
		}
		catch(InputException e) {
			throw e;
		}
		catch(Throwable t) {
			throw new InputException(t.getMessage(), t);
		}
	}

	/**
	 *	{@inheritDoc}
	 */
	public synchronized TransactionStatus getStatus(String aID) throws InputException {
		try {
			InputSession session = sessionDAO.selectByID(aID);
			// An unknown or terminated session is reported as ERROR instead of throwing.
			if(session == null || session.getStatus().isTerminated()) return TransactionStatus.ERROR;
			List<JobData> data = session.getDataAsList();
			// A session with no job data yet is still RUNNING.
			if(data == null || data.size() == 0) return TransactionStatus.RUNNING;
			// The first entry that is not RECEIVED decides the result. For RECEIVED, NEW,
			// CANCELLED the result is RUNNING, because NEW comes first; for RECEIVED, CANCELLED it
			// is ERROR. Only when every entry is RECEIVED does the loop finish and READY_TO_COMMIT
			// follow.
			for(JobData d : data) {
				switch(d.getStatus()) {
				case CANCELLED	: return TransactionStatus.ERROR;
				case RECEIVED	: break;	// next job-data
				default			: return TransactionStatus.RUNNING;
				}
			}
			return TransactionStatus.READY_TO_COMMIT;
		}
		catch(InputException e) {
			throw e;
		}
		catch(Throwable t) {
			throw new InputException("can not get transaction status of session[" + aID + "]", t);
		}
	}

	/**
	 *	{@inheritDoc}
	 */
	public synchronized JobLocator allocate(String aID) throws InputException {
		try {
			InputSession session = sessionDAO.selectByID(aID);
			checkBeforeUpdate(session, aID);
			// A second call returns the locator already stored and writes nothing, so allocate can
			// be repeated.
			if(session.getJobID() != null) {
				log.warn("double allocate call");
				return JobLocator.valueOf(session.getJobID());
			}
			// The locator is parsed from a fixed text, not derived from the session ID.
			JobLocator locator = JobLocator.valueOf("[1:1]");
			session.setJobID(locator.toString());
			sessionDAO.update(session);
			log.debug("job allocated: " + session);
			fireUpdated(session);
			return locator;
		}
		catch(InputException e) {
			throw e;
		}
		catch(Throwable t) {
			throw new InputException(t.getMessage(), t);
		}
	}

	/**
	 *	{@inheritDoc}
	 */
	public synchronized JobLocator commit(String aID, String aName, Map<String, String> aProperties) throws InputException {
		try {
			InputSession session = sessionDAO.selectByID(aID);
			checkBeforeUpdate(session, aID);
			if(session.getJobID() == null) {
				log.debug("try to allocate job before commit: " + session);
				// allocate reloads the session, stores the job ID and fires an update itself. The
				// ID is also set on this local session so that commit's final update keeps it.
				session.setJobID(allocate(session.getID()).toString());
			}
			List<JobData> data = session.getDataAsList();
			// A session with no job data cannot be committed, and every entry must be RECEIVED;
			// the first entry with any other status aborts the commit, naming that entry.
			if(data.isEmpty()) throw new InputException("can not commit session[" + session.getID() + "] without job-data");
			for(Iterator<JobData> iter = data.iterator(); iter.hasNext();) {
				JobData next = iter.next();
				if(!JobDataStatus.RECEIVED.equals(next.getStatus()))
					throw new InputException("can not commit session[" + session.getID() + "] with non-transferred job-data[" + next.getName() + "]");
			}
			// aName must be one of the session's job data, and a file of that name must exist in
			// the session home dir, which is resolved through the home-dir service from the
			// session ID.
			if(!session.hasJobData(aName)) throw new InputException("no such jobData[" + aName + "]");
			// check for existence of file
			File file = new File(
				homeDirService.localize(homeDirService.get(aID)),
				aName
			);
			// Throws a plain Exception, which the outer catch turns into an InputException with
			// the same message.
			if(!file.exists()) throw new Exception("file not found[" + file.getAbsolutePath() + "]");
			// The status is set before the home dir is removed but is persisted only afterwards.
			// If delete returns false or throws, only a warning is logged, so the commit still
			// goes through.
			session.setStatus(InputSessionStatus.TERMINATED);
			// remove session home dir
			try {
				if(!homeDirService.delete(aID)) {
					log.warn("couldn't delete session home dir[" + homeDirService.get(aID) + "]");
				}
			}
			catch(Throwable t) {
				log.warn("problem during deletion of session home dir[" + homeDirService.get(aID) + "]" + t.getMessage());
			}
			sessionDAO.update(session);
			log.debug("committed: " + session);
			fireUpdated(session);
			// Returns the locator built from the stored job ID, whether it was allocated earlier
			// or just now.
			return JobLocator.valueOf(session.getJobID());
		}
		catch(InputException e) {
			throw e;
		}
		catch(Throwable t) {
			throw new InputException(t.getMessage(), t);
		}
	}

	/**
	 *	{@inheritDoc}
	 */
	public synchronized void rollback(String aID, String aMessage) throws InputException {
		InputSession session = null;
		try {
			session = sessionDAO.selectByID(aID);
			checkBeforeUpdate(session, aID);
			// Rollback needs no job data and no allocated job. Any active session is terminated
			// and its home dir removed in the same way as in commit.
			session.setStatus(InputSessionStatus.TERMINATED);
			// remove session home dir
			try {
				if(!homeDirService.delete(aID)) {
					log.warn("couldn't delete session home dir[" + homeDirService.get(aID) + "]");
				}
			}
			catch(Throwable t) {
				log.warn("problem during deletion of session home dir[" + homeDirService.get(aID) + "]" + t.getMessage());
			}
			sessionDAO.update(session);
			log.debug("session rolled back: " + session);
			fireUpdated(session);
		}
		catch(InputException e) {
			throw e;
		}
		catch(Throwable t) {
			throw new InputException(t.getMessage(), t);
		}
		finally {
			try {
				if(session != null && session.getJobID() != null) {}
			}
			catch(Exception e) {
				log.warn("couldn't roll back session[" + aID + "]", e);
			}
			// This runs on success and on failure, so the rollback message is always logged as a
			// warning, even when the session was unknown or already terminated.
			log.warn("rollBackMessage : " + aMessage);
		}
	}

	/**
	 * set the {@link InputSessionHomeDirService}
	 * @param aHomeDirService the {@link InputSessionHomeDirService}
	 */
	public void setHomeDirService(InputSessionHomeDirService aHomeDirService) {
		// create, commit and rollback all use this service, so it must be set before any of them
		// run.
		homeDirService = aHomeDirService;
	}

	/**
	 * set the {@link InputSessionDAO}
	 * @param aSessionDAO the {@link InputSessionDAO}
	 */
	public void setSessionDAO(InputSessionDAO aSessionDAO) {
		// Every session operation loads and stores sessions through this DAO.
		sessionDAO = aSessionDAO;
	}

	/**
	 * set the {@link EntityEventHandler}
	 * @param aEventHandler the {@link EntityEventHandler}
	 */
	public void setEventHandler(EntityEventHandler<EntityEvent<InputSession>> aEventHandler) {
		eventHandler = aEventHandler;
	}

}
