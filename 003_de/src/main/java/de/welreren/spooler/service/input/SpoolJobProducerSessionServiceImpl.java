/*
 * Manages producer sessions as a pair of entries in the work directory: a lock file with a unique
 * name, and a sibling ".dir" directory whose name is derived from it. Their relative names are
 * kept in the session's own property map under session.lock and session.home. create makes the
 * pair. allocate creates a spooler job at most once and stores its locator under session.allocate.
 * commit checks the pair and the named data file, allocates a job if needed, hands the file to the
 * job handler and then deletes the pair. rollback deletes whatever of the pair remains and aborts
 * any job already allocated.
 */
package de.welreren.spooler.service.input;

import com.lh.spooler.JobLocator;
import com.lh.spooler.input.InputInterfaceJobID;
import com.lh.spooler.input.LPDInterfaceJobID;
import com.lh.spooler.input.OMSRemoteInterfaceJobID;
import com.lh.util.Files;

import de.welreren.spooler.SpoolerFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SpoolJobProducerSessionServiceImpl implements
		SpoolJobProducerSessionService {

	private static final Logger log = Logger
			.getLogger("spooler.input.producer-session-service");

	private SpoolerFactory factory;

	private File workDir;

	/**
	 * Starts this service.
	 * 
	 * @throws Exception
	 */
	public void start() throws Exception {
		log.info("started");
	}

	public void stop() {
		log.info("stopped");
	}

	public void setWorkDir(File aWorkDir) {
		workDir = aWorkDir;
	}

	public void setFactory(SpoolerFactory aFactory) {
		factory = aFactory;
	}

	/**
	 * The directory is created with its parents on first use, and a failed mkdirs is reported as a
	 * producer error. setWorkDir must have been called before any session method, because workDir
	 * is used here without a check.
	 */
	private File getWorkDir() throws SpoolJobProducerException {
		if (!workDir.exists())
			if (!workDir.mkdirs())
				throw new SpoolJobProducerException(
						"work-dir does not exist and can not be created: "
								+ workDir.getAbsolutePath());
		return workDir;
	}

	public JobLocator commit(SpoolJobProducerSession aSession, String aFile,
			Map<String, String> aProperties) throws SpoolJobProducerException {
		JobLocator locator = null;
		// abortJob stays true until commitJob returns. If anything fails after a locator is known,
		// the finally block tags that job with abortJobMessage.
		boolean abortJob = true;
		String abortJobMessage = "UNKNOWN";
		// properties is the caller's map itself, not a copy. The caller receives the added
		// OMS:INPUT keys, so the map must be non-null and mutable.
		Map<String, String> properties = aProperties;

		try {
			File home = getWorkDir();
			File sessionLock = new File(home, aSession.getProperties()
					.get("session.lock"));
			File sessionDir = new File(home, aSession.getProperties()
					.get("session.home"));

			if (!sessionLock.exists())
				throw new SpoolJobProducerException(
						"can not find session.lock: "
								+ sessionLock.getAbsolutePath());
			if (!sessionDir.exists())
				throw new SpoolJobProducerException(
						"can not find session.home: "
								+ sessionDir.getAbsolutePath());

			File file = new File(sessionDir, aFile);
			// Appending the separator makes the prefix test accept only paths inside the
			// directory. With base /w/s.lock.dir/, the name ../s.lock.dirx/f resolves to
			// /w/s.lock.dirx/f and is rejected, and so is ../x.
			String base = sessionDir.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(base))
				throw new SpoolJobProducerException(
						"file name is outside of session directory: " + aFile);
			if (!file.exists())
				throw new SpoolJobProducerException("can not find file: "
						+ file.getAbsolutePath());

			String allocate = aSession.getProperties().get(
					"session.allocate");
			// A job allocated earlier is rebuilt from its stored locator string. Otherwise a job
			// is allocated now, which also stores session.oms.input.client for the next step.
			if (allocate != null)
				locator = JobLocator.valueOf(allocate);
			else
				locator = allocate(aSession);

			properties.put("OMS:INPUT", String.valueOf(true));
			String clientType = aSession.getProperties().get(
					"session.oms.input.client");
			if (clientType != null)
				properties.put("OMS:INPUT-CLIENT", clientType);

			factory.getSpooler().getJobHandler()
					.commitJob(locator, file, properties);

			// The flag is cleared before the session files are deleted. A failure during cleanup
			// then still reaches the caller, but it does not mark the already committed job with
			// an error.
			abortJob = false;

			Files.delete(sessionDir);
			Files.delete(sessionLock);

			return locator;
		}

		catch (SpoolJobProducerException e) {
			abortJobMessage = "can not commit session: " + e.getMessage();
			throw e;
		} catch (Throwable t) {
			abortJobMessage = "can not commit session: " + t.getMessage();
			throw new SpoolJobProducerException("can not commit session", t);

		} finally {
			// Errors while adding the message are swallowed, so the original exception still
			// reaches the caller.
			if ((locator != null) && (abortJob)) {
				try {
					factory.getSpooler().getJobHandler()
							.addJobErrorMessage(locator, abortJobMessage);
				} catch (Throwable e) {
				}
			}
		}
	}

	public SpoolJobProducerSession create() throws SpoolJobProducerException {
		return create(new HashMap<String, String>());
	}

	public SpoolJobProducerSession create(Map<String, String> aProperties)
			throws SpoolJobProducerException {
		try {
			File home = getWorkDir();

			// createTempFile reserves a unique name such as session123.lock, and the directory is
			// named session123.lock.dir after it. mkdir fails if that directory already exists.
			File sessionLock = File.createTempFile("session", ".lock", home);
			File sessionDir = new File(home, sessionLock.getName() + ".dir");
			if (!sessionDir.mkdir())
				throw new SpoolJobProducerException(
						"can not create session-dir: "
								+ sessionDir.getAbsolutePath());

			Map<String, String> properties = new HashMap<String, String>();
			// The caller's entries are copied first, so session.home and session.lock override any
			// keys with the same names.
			properties.putAll(aProperties);
			properties.put("session.home", sessionDir.getName());
			properties.put("session.lock", sessionLock.getName());

			SpoolJobProducerSession session = new SpoolJobProducerSession();
			session.setProperties(properties);
			return session;
		} catch (SpoolJobProducerException e) {
			throw e;
		} catch (Throwable t) {
			throw new SpoolJobProducerException("can not create session", t);
		}
	}

	public void rollback(SpoolJobProducerSession aSession,
			Map<String, String> aProperties) throws SpoolJobProducerException {
		try {
			File home = getWorkDir();
			File sessionLock = new File(home, aSession.getProperties()
					.get("session.lock"));
			File sessionDir = new File(home, aSession.getProperties()
					.get("session.home"));

			// The existence checks let rollback proceed when either entry has already been
			// removed.
			if (sessionDir.exists())
				Files.delete(sessionDir);
			if (sessionLock.exists())
				Files.delete(sessionLock);

			String allocate = aSession.getProperties().get(
					"session.allocate");
			// Without an allocated job, rollback only removes files. With a job, any given
			// variables are set before the abort, so they are recorded on the aborted job; the
			// one-argument rollback passes null and only aborts.
			if (allocate != null) {
				JobLocator locator = JobLocator.valueOf(allocate);

				if (aProperties != null)
					factory.getSpooler().getJobHandler()
							.setJobVariables(locator, aProperties);
				factory.getSpooler().getJobHandler().abortJob(locator);
			}
		} catch (SpoolJobProducerException e) {
			throw e;
		} catch (Throwable t) {
			throw new SpoolJobProducerException("can not rollback session", t);
		}
	}
	
	public void rollback(SpoolJobProducerSession aSession)
			throws SpoolJobProducerException {
		rollback(aSession, null);
	}

	public JobLocator allocate(SpoolJobProducerSession aSession)
			throws SpoolJobProducerException {
		try {
			String allocate = aSession.getProperties().get(
					"session.allocate");
			// A session may allocate only one job.
			if (allocate != null)
				throw new SpoolJobProducerException("job already allocated: "
						+ allocate);

			String value = aSession.getProperties().get(
					"OMS:EXTERNAL-SYSTEM-ID");
			// Without an external id, one is derived from OMS:FILE-NAME and written back to the
			// session. For example, file name a.pdf gives oms-remote:a.pdf, and a missing name
			// gives oms-remote:unknown, so such sessions always get the remote client type.
			if (value == null) {
				value = aSession.getProperties()
						.get("OMS:FILE-NAME");
				if (value == null)
					value = "unknown";

				aSession.getProperties().put("OMS:EXTERNAL-SYSTEM-ID",
						"oms-remote:" + value);
			}

			InputInterfaceJobID inputInterfaceJobID = getInputInterfaceJobID(aSession);

			// Stored so that commit can copy it into OMS:INPUT-CLIENT.
			aSession.getProperties().put("session.oms.input.client",
					inputInterfaceJobID.getName());

			JobLocator locator = factory.getSpooler().getJobHandler()
					.createJob(inputInterfaceJobID);
			aSession.getProperties().put("session.allocate", locator.toString());

			return locator;
		} catch (SpoolJobProducerException e) {
			throw e;
		} catch (Throwable t) {
			throw new SpoolJobProducerException(
					"can not allocate job session", t);
		}
	}

	/**
	 * Creates a new <code>InputInterfaceJobID</code>.
	 * 
	 * @param aSession
	 *            the session to read <code>OMS:EXTERNAL-SYSTEM-ID</code> from
	 * @return a newly created interface or throws an exception
	 * @throws Exception
	 */
	private InputInterfaceJobID getInputInterfaceJobID(SpoolJobProducerSession aSession)
			throws Exception {
		String value = aSession.getProperties().get("OMS:EXTERNAL-SYSTEM-ID");
		if (value == null)
			throw new SpoolJobProducerException(
					"OMS:EXTERNAL-SYSTEM-ID can not be NULL");

		InputInterfaceJobID result = null;
		// The prefix is matched case-insensitively after trimming, and the id is whatever follows
		// the fixed-length prefix. For example, oms-remote:abc gives abc (11 characters skipped),
		// and lpd:q1 gives q1 (4 characters skipped).
		if (value.toLowerCase().trim().startsWith("oms-remote:"))
			result = new OMSRemoteInterfaceJobID(value.substring(11));
		else if (value.toLowerCase().trim().startsWith("lpd:"))
			result = new LPDInterfaceJobID(value.substring(4));
		else
			throw new SpoolJobProducerException(
					"unknown OMS:EXTERNAL-SYSTEM-ID: " + value);

		return result;
	}

}
