/*
 * Maps session IDs to directories under a configured work directory, and creates or deletes those
 * directories. get builds the home-dir value from the session ID alone, localize resolves its path
 * against the work directory, and create and delete build on both. Only create and delete are
 * synchronized.
 */
package de.welreren.spooler.ws.input.service;

import com.lh.util.Files;

import de.welreren.spooler.ws.input.InputSessionHomeDir;
import de.welreren.spooler.ws.input.InputSessionHomeDirService;
import de.welreren.spooler.ws.input.exception.InputException;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of the {@link InputSessionHomeDirService}
 */
public class InputSessionHomeDirImpl implements InputSessionHomeDirService {
	
	private static Log log = LogFactory.getLog("spooler.ws.input.session-home-dir-service");
	private File workDir;
	
	/**
	 * starts the home-dir-service
	 * @throws Exception if no work-dir is set
	 */
	public void start() throws Exception {
		// start only checks that setWorkDir was called; it neither creates nor tests the
		// directory.
		if(workDir == null) throw new Exception("no workDir");
		log.info("started");
	}

	/**
	 * stops the home-dir-service
	 */
	public void stop() {
		log.info("stopped");
	}
	
	/**
	 *	{@inheritDoc}
	 */
	public synchronized InputSessionHomeDir create(String aSessionID) throws InputException {
		InputSessionHomeDir homeDir = get(aSessionID);
		if(homeDir == null) throw new InputException("got no session home dir for session[" + aSessionID +"]");
		File dir = localize(homeDir);
		if(dir == null) throw new InputException("can not localize session home dir for session[" + aSessionID +"]");
		// An existing directory is an error, so each session ID can create its home dir only once
		// until that dir is deleted.
		if(dir.exists()) throw new InputException("double creation of session home dir[" + dir + "] for session[" + aSessionID +"]");
		// Both the mkdirs result and a follow-up exists check must pass; mkdirs also creates any
		// missing parent directories.
		if(!dir.mkdirs() || !dir.exists()) throw new InputException("creation of session home dir[" + dir + "] failed for session[" + aSessionID +"]");
		return homeDir;
	}

	/**
	 *	{@inheritDoc}
	 */
	public synchronized boolean delete(String aSessionID) throws InputException {
		InputSessionHomeDir homeDir = get(aSessionID);
		if(homeDir == null) throw new InputException("got no session home dir for session[" + aSessionID +"]");
		// Builds the same path as localize and returns the result of Files.delete, which the input
		// service uses only to decide whether to log a warning.
		File dir = new File(workDir, homeDir.path);
		return Files.delete(dir);
	}

	/**
	 *	{@inheritDoc}
	 */
	public InputSessionHomeDir get(String aSessionID) {
		// Holds no state: each call returns a new value built from the ID.
		return new InputSessionHomeDir(aSessionID);
	}

	/**
	 *	{@inheritDoc}
	 */
	public File localize(InputSessionHomeDir aHomeDir) {
		return new File(workDir, aHomeDir.path);
	}

	/**
	 * set the work-dir
	 * @param aWorkDirPath the work-dir path
	 */
	public void setWorkDir(String aWorkDirPath) {
		// The path is stored as given, so a relative path resolves against the process's current
		// directory.
		workDir = new File(aWorkDirPath);
	}

}
