package de.welreren.spooler.service.input;

import com.lh.spooler.JobLocator;

import java.io.OutputStream;
import java.util.Map;

/**
 * Producer bound to at most one session; all file writes and the final commit or rollback go to
 * that session.
 */
public interface SpoolJobProducer {

	/**
	 * Allocates a new OMS-Job.
	 *
	 * @return a created <code>JobLocator</code>
	 * @throws SpoolJobProducerException
	 */
	public JobLocator allocate() throws SpoolJobProducerException;

	/**
	 * Opens an <code>OutputStream</code> for a requested file-name.
	 *
	 * @param aFile
	 *            the file-name to open
	 * @return a prepared <code>OutputStream</code> for writing
	 * @throws SpoolJobProducerException
	 */
	public OutputStream open(String aFile) throws SpoolJobProducerException;

	/**
	 * @see de.welreren.spooler.service.input.SpoolJobProducerSessionService#commit(
	 *      SpoolJobProducerSession,
	 *      String,
	 *      Map)
	 */
	public JobLocator commit(String aFile, Map<String, String> aProperties)
			throws SpoolJobProducerException;

	/**
	 * @see de.welreren.spooler.service.input.SpoolJobProducerSessionService#rollback(
	 *      SpoolJobProducerSession)
	 */
	public void rollback() throws SpoolJobProducerException;

	/**
	 * @see de.welreren.spooler.service.input.SpoolJobProducerSessionService#rollback(
	 *      SpoolJobProducerSession,
	 *      Map)
	 */
	public void rollback(Map<String, String> aProperties) throws SpoolJobProducerException;

}
