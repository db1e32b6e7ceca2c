package de.welreren.spooler.service.input;

import com.lh.spooler.JobLocator;

import java.util.Map;

/**
 * Keeps session state in a work directory: a lock file plus a directory named after it.
 */
public interface SpoolJobProducerSessionService {

	/**
	 * Creates a new <code>SpoolJobProducerSession</code>.
	 *
	 * @return a newly created session or an exception
	 * @throws SpoolJobProducerException
	 */
	public SpoolJobProducerSession create() throws SpoolJobProducerException;

	/**
	 * Creates a new <code>SpoolJobProducerSession</code> with a map of
	 * properties.
	 *
	 * @return a newly created session,
	 *         that writes and/or allocates jobs with a given map of properties
	 * @throws SpoolJobProducerException
	 */
	public SpoolJobProducerSession create(Map<String, String> aProperties)
			throws SpoolJobProducerException;

	/**
	 * Allocates a new OMS-Job with a given session.
	 * If allocation failed an exception will thrown.
	 *
	 * @param aSession
	 *            represents the current session
	 * @return a created <code>JobLocator</code>
	 * @throws SpoolJobProducerException
	 */
	public JobLocator allocate(SpoolJobProducerSession aSession)
			throws SpoolJobProducerException;

	/**
	 * Commits a session with a given file-name and a map of properties to set.
	 * Additional named-variable
	 * <code>session.oms.input.client</code> will set to
	 * an oms-input-client, e. x. <code>OMSRemoteInterfaceJobID</code>.
	 * <p>
	 * The variable will be guessed based on <code>OMS:EXTERNAL-SYSTEM-ID</code>
	 * value.
	 *
	 * @param aSession
	 *            represents the session to commit
	 * @param aFile
	 *            represents a file-name of data
	 * @param aProperties
	 *            represents a map of OMS-properties, that will applied to job
	 * @return a committed <code>JobLocator</code> or an exception
	 * @throws SpoolJobProducerException
	 */
	public JobLocator commit(
			SpoolJobProducerSession aSession,
			String aFile,
			Map<String, String> aProperties) throws SpoolJobProducerException;

	/**
	 * Does a <code>rollback()</code> operation with a given session.
	 *
	 * @param aSession
	 *            represents the current session to rollback
	 * @throws SpoolJobProducerException
	 */
	public void rollback(SpoolJobProducerSession aSession)
			throws SpoolJobProducerException;

	/**
	 * Does a <code>rollback()</code> operation with a given session and a map of
	 * properties.
	 *
	 * @param aSession
	 *            represents the current session to rollback
	 * @param aProperties
	 *            represents a map of OMS-properties, that will applied to job
	 *            (for a case, when this session already allocated a job)
	 * @throws SpoolJobProducerException
	 */
	public void rollback(SpoolJobProducerSession aSession, Map<String, String> aProperties)
			throws SpoolJobProducerException;

}
