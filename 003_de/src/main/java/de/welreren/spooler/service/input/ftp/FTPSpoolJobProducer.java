/*
 * Streams spool job content to an FTP server within a session obtained from a
 * SpoolJobProducerSessionService. The first call to allocate or open creates the session and then
 * connects, logs in and sets up the FTP connection inside the session's "session.home" directory.
 * After that, open returns upload streams for files in that directory. commit and rollback both
 * close the FTP connection first and then pass the session to the service. commit also tags the
 * job's variables with the FTP input driver. allocate, open, commit and rollback are synchronized
 * on the instance, so they never overlap on one producer.
 */
package de.welreren.spooler.service.input.ftp;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.service.input.SpoolJobProducer;
import de.welreren.spooler.service.input.SpoolJobProducerException;
import de.welreren.spooler.service.input.SpoolJobProducerSession;
import de.welreren.spooler.service.input.SpoolJobProducerSessionService;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class FTPSpoolJobProducer implements SpoolJobProducer {
	public static int KB_64 = 1024 * 64;

	protected static Logger log = Logger.getLogger("spooler.input.ftp-job-producer");

	/**
	 * Null until initSession creates it; closeFTPSilently checks for that.
	 */
	private FTPClient ftpClient;
	private SpoolJobProducerSessionService service;
	/**
	 * Null until the first initSession and never reset here, so the connection setup in
	 * initSession runs at most once per producer.
	 */
	private SpoolJobProducerSession session;

	private String host, userName, password;
	private int port;
	/**
	 * Handed to service.create when the session is made, not used otherwise.
	 */
	private Map<String, String> properties;

	public FTPSpoolJobProducer(final Map<String, String> aProperties) {
		properties = aProperties;
	}

	public void setHost(final String aHost) {
		host = aHost;
	}

	public void setPort(final int aPort) {
		port = aPort;
	}

	public void setUserName(final String aUserName) {
		userName = aUserName;
	}

	public void setPassword(final String aPassword) {
		password = aPassword;
	}

	public void setService(final SpoolJobProducerSessionService aService) {
		service = aService;
	}

	@Override
	public synchronized JobLocator commit(final String aFile, final Map<String, String> aProperties) throws SpoolJobProducerException {
		try {
			// Closing first lets completePendingCommand finish the last upload before the service
			// commits; this runs even when there is no session.
			closeFTPSilently();
			if (session == null) {
				throw new SpoolJobProducerException("nothing to commit");
			}

			// A null map is replaced by a fresh one, but a caller's map is changed in place by the
			// driver key.
			final Map<String, String> variables = aProperties != null ? aProperties : new HashMap<>();
			variables.put("OMS:INPUT-DRIVER", "FTP");

			return service.commit(session, aFile, variables);
		} catch (final SpoolJobProducerException e) {
			throw e;
		} catch (final Throwable t) {
			throw new SpoolJobProducerException("can not commit job", t);
		}
	}

	@Override
	public synchronized JobLocator allocate() throws SpoolJobProducerException {
		try {
			initSession();
			final JobLocator locator = service.allocate(session);
			// Records the allocated locator in the session properties under "session.allocate".
			session.getProperties().put("session.allocate", locator.toString());
			return locator;
		} catch (final SpoolJobProducerException e) {
			throw e;
		} catch (final Throwable t) {
			throw new SpoolJobProducerException("failed to allocate", t);
		}
	}

	/**
	 * Does nothing once a session exists. Otherwise it creates the session first, because the FTP
	 * work directory is read from its "session.home" property. It then connects, checks the reply,
	 * logs in, enters passive mode, switches to binary and changes into that directory, throwing
	 * on any refusal.
	 */
	private void initSession() throws Exception {
		if (session == null) {
			session = service.create(properties);
			final String workDir = session.getProperties().get("session.home");

			if (log.isDebugEnabled()) {
				log.debug("created new session with work-dir -> " + workDir);
			}

			ftpClient = new FTPClient();
			// Timeout of 10 * 1000 = 10000 ms for the connection.
			ftpClient.setDefaultTimeout(10 * 1000);
			ftpClient.connect(host, port);
			// connect does not throw on a negative server reply, so the reply code is checked
			// here.
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				throw new SpoolJobProducerException("FTP server refused connection.");
			}

			if (log.isDebugEnabled()) {
				log.debug("connected to ftp-server -> " + host + ":" + port);
			}

			if (!ftpClient.login(userName, password)) {
				throw new SpoolJobProducerException("FTP server refused login name and(or) password.");
			}

			if (log.isDebugEnabled()) {
				log.debug("login -> OK");
			}

			ftpClient.enterLocalPassiveMode();

			// Binary type keeps the uploaded bytes unaltered.
			if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
				throw new SpoolJobProducerException("FTP server refused to switch to BINARY file type transfer.");
			}

			if (!ftpClient.changeWorkingDirectory(workDir)) {
				throw new SpoolJobProducerException("FTP server refused refused to change work-dir to session-home-dir: " + workDir);
			}

			if (log.isDebugEnabled()) {
				log.debug("passive mode and change-work-dir are -> OK");
			}
		}
	}

	@Override
	public synchronized OutputStream open(final String aFile) throws SpoolJobProducerException {
		try {
			if (log.isDebugEnabled()) {
				log.debug("try to open output-stream for file -> " + aFile);
			}

			initSession();

			OutputStream out = ftpClient.storeFileStream(aFile);

			// storeFileStream yields null when the server does not start the transfer, so it is
			// retried up to 10 more times, 200 ms apart: at most 11 attempts and about 2 s of
			// waiting.
			int i = 0;
			while (i < 10 && out == null) {
				Thread.sleep(200);
				out = ftpClient.storeFileStream(aFile);
				i++;
			}

			if (out == null) {
				// getReplyString carries the server's last reply text into the error.
				throw new SpoolJobProducerException("can not open output stream: " + ftpClient.getReplyString());
			}

			return out;
		} catch (final SpoolJobProducerException e) {
			throw e;
		} catch (final Throwable t) {
			throw new SpoolJobProducerException("can not open output-stream: " + t.getMessage(), t);
		}
	}

	@Override
	public synchronized void rollback() throws SpoolJobProducerException {
		rollback(null);
	}

	@Override
	public synchronized void rollback(final Map<String, String> aProperties) throws SpoolJobProducerException {
		try {
			closeFTPSilently();

			// Without a session only the connection is closed; the service is not called.
			if (session != null) {
				service.rollback(session, aProperties);
			}
		} catch (final SpoolJobProducerException e) {
			throw e;
		} catch (final Throwable t) {
			throw new SpoolJobProducerException("failed to rollback", t);
		}
	}

	/**
	 * Each step has its own try, so a failure in one (for example, no pending transfer) still lets
	 * logout and disconnect run; all errors are discarded and ftpClient stays set.
	 */
	private void closeFTPSilently() {
		if (ftpClient != null) {
			try {
				ftpClient.completePendingCommand();
			} catch (final Throwable e) {
			}

			try {
				ftpClient.logout();
			} catch (final Throwable e) {
			}

			try {
				ftpClient.disconnect();
			} catch (final Throwable e) {
			}
		}
	}
}
