package de.welreren.spooler.service.input;

import java.io.File;

/**
 * Producer that can also take a file already on the local file system.
 */
public interface SpoolJobProducerLocal extends SpoolJobProducer {

	/**
	 * Adds a file from a local file-system with a given name to a current job
	 * via a intern move or copy operation. If no session exists yet, the
	 * method also creates a new session.
	 * 
	 * @param aFile
	 *            a file with data-stream to add to current job
	 * @param aDestinationFileName
	 *            the logical name of this data-stream
	 * @throws SpoolJobProducerException
	 */
	public void move(File aFile, String aDestinationFileName)
			throws SpoolJobProducerException;

}
