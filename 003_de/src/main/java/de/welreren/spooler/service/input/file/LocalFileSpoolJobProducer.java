/*
 * Stages the data files for one job in a session directory and leaves the session lifecycle to the
 * session service. The session is created lazily by the first allocate, move or open and then
 * reused, so one producer instance covers one session. Every file name passed in is resolved
 * inside the session directory and rejected if it would escape it. commit and rollback hand the
 * session to the service; commit fails if no session exists yet.
 */
package de.welreren.spooler.service.input.file;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.service.input.SpoolJobProducerException;
import de.welreren.spooler.service.input.SpoolJobProducerLocal;
import de.welreren.spooler.service.input.SpoolJobProducerSession;
import de.welreren.spooler.service.input.SpoolJobProducerSessionService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LocalFileSpoolJobProducer implements SpoolJobProducerLocal {

	/**
	 * Size of the copy buffer used when renaming is not possible: 65536 bytes.
	 */
	public static int KB_64 = 1024 * 64;

	protected static Logger log = Logger
			.getLogger("spooler.input.local-file-job-producer");

	private File workDir;
	/**
	 * Null until initSession runs, then the session directory under workDir.
	 */
	private File sessionHomeDir;

	private SpoolJobProducerSessionService service;
	private SpoolJobProducerSession session;
	/**
	 * Passed to the service when the session is created; the service copies it into the session's
	 * own map.
	 */
	private Map<String, String> properties;

	public LocalFileSpoolJobProducer(Map<String, String> aProperties) {
		properties = aProperties;
	}

	public void setService(SpoolJobProducerSessionService aService) {
		service = aService;
	}

	public void setWorkDir(File aWorkDir) {
		workDir = aWorkDir;
	}

	public JobLocator allocate() throws SpoolJobProducerException {
		try {
			initSession();

			JobLocator locator = service.allocate(session);
			session.getProperties().put("session.allocate", locator.toString());

			return locator;
		} catch (SpoolJobProducerException e) {
			throw e;
		} catch (Throwable t) {
			throw new SpoolJobProducerException("failed to allocate", t);
		}
	}

	public JobLocator commit(String aFile, Map<String, String> aProperties)
			throws SpoolJobProducerException {
		try {
			if (session == null)
				throw new SpoolJobProducerException("nothing to commit");

			// A null argument becomes an empty map. A non-null caller map is modified: it receives
			// OMS:INPUT-DRIVER=FILE here, plus the keys the service adds during commit.
			Map<String, String> variables = (aProperties != null) ? aProperties : new HashMap<String, String>();
			variables.put("OMS:INPUT-DRIVER", "FILE");
			
			return service.commit(session, aFile, variables);
		}

		catch (SpoolJobProducerException e) {
			throw e;
		} catch (Throwable t) {
			throw new SpoolJobProducerException("can not commit job", t);
		}
	}

	/**
	 * Only the relative session.home name comes back from the service. Files written here land
	 * where the service's commit looks for them only if this workDir matches the service's work
	 * directory.
	 */
	private void initSession() throws SpoolJobProducerException {
		if (session == null) {
			session = service.create(properties);

			String sessionHome = session.getProperties().get(
					"session.home");
			sessionHomeDir = new File(workDir, sessionHome);

			if (log.isDebugEnabled())
				log.debug("created new session with work-dir -> " + sessionHome);
		}
	}

	public void move(File aFile, String aDestinationFileName)
			throws SpoolJobProducerException {
		try {
			if (aFile == null)
				throw new SpoolJobProducerException(
						"source file can not be NULL");
			if (!aFile.exists())
				throw new SpoolJobProducerException("source file does not exist: "
						+ aFile.getAbsolutePath());
			if (aFile.isDirectory())
				throw new SpoolJobProducerException("source file can not be a directory: "
						+ aFile.getAbsolutePath());

			initSession();

			File destinationFile = resolveSessionFile(aDestinationFileName);
			// Adding the same destination name twice replaces the file added earlier.
			if (destinationFile.exists() && !destinationFile.delete())
				throw new SpoolJobProducerException("destination file with such name already added to session and can not be deleted: "
						+ aDestinationFileName);

			// fall back to copy and delete when a rename is not possible
			if (!aFile.renameTo(destinationFile)) {
				OutputStream out = null;
				InputStream in = null;
				try {
					out = new FileOutputStream(destinationFile, false);
					in = new FileInputStream(aFile);

					byte[] buffer = new byte[KB_64];
					int len;
					// read returns -1 at the end of the stream, which ends the loop.
					while ((len = in.read(buffer)) >= 0)
						out.write(buffer, 0, len);

					// The source is removed after a full copy so the result matches a move. If
					// deletion fails, the source is scheduled for deletion at JVM exit instead.
					if (!aFile.delete())
						aFile.deleteOnExit();
				} finally {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				}
			}
		} catch (SpoolJobProducerException e) {
			throw e;
		} catch (Throwable t) {
			throw new SpoolJobProducerException("can not move file: "
					+ t.getMessage(), t);
		}
	}

	public OutputStream open(String aFile) throws SpoolJobProducerException {
		try {
			if (log.isDebugEnabled())
				log.debug("try to open output-stream for file -> " + aFile);

			initSession();

			// Truncates any file already staged under that name. The caller owns the returned
			// stream.
			OutputStream out = new FileOutputStream(
					resolveSessionFile(aFile), false);
			if (out == null)
				throw new SpoolJobProducerException("can not open output stream for file: "
						+ aFile);

			return out;
		} catch (SpoolJobProducerException e) {
			throw e;
		} catch (Throwable t) {
			throw new SpoolJobProducerException(
					"can not open output-stream: " + t.getMessage(), t);
		}
	}

	public void rollback() throws SpoolJobProducerException {
		rollback(null);
	}

	private File resolveSessionFile(String aName) throws IOException,
			SpoolJobProducerException {
		File result = new File(sessionHomeDir, aName);
		// Same containment test as in the service: with base /w/s.lock.dir/, a name such as ../f
		// resolves outside the session directory and is rejected.
		String base = sessionHomeDir.getCanonicalPath() + File.separator;
		if (!result.getCanonicalPath().startsWith(base))
			throw new SpoolJobProducerException(
					"file name is outside of session directory: " + aName);
		return result;
	}

	public void rollback(Map<String, String> aProperties)
			throws SpoolJobProducerException {
		try {
			// Without a session nothing was created or allocated, so there is nothing to roll
			// back.
			if (session != null)
				service.rollback(session, aProperties);
		} catch (SpoolJobProducerException e) {
			throw e;
		} catch (Throwable t) {
			throw new SpoolJobProducerException("failed to rollback", t);
		}
	}

}
