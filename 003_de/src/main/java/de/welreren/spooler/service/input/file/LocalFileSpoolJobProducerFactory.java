/*
 * Creates local-file producers. Each producer gets its own property map, plus the work directory
 * and session service configured here. setWorkDir and setService should be called before
 * createProducer, because their current values are handed to each producer when it is created.
 */
package de.welreren.spooler.service.input.file;

import de.welreren.spooler.service.input.SpoolJobProducer;
import de.welreren.spooler.service.input.SpoolJobProducerException;
import de.welreren.spooler.service.input.SpoolJobProducerFactory;
import de.welreren.spooler.service.input.SpoolJobProducerSessionService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LocalFileSpoolJobProducerFactory implements SpoolJobProducerFactory {

	private File workDir;
	private SpoolJobProducerSessionService service;

	public void setWorkDir(File aWorkDir) {
		workDir = aWorkDir;
	}

	public void setService(SpoolJobProducerSessionService aService) {
		service = aService;
	}

	@Override
	public SpoolJobProducer createProducer() throws SpoolJobProducerException {
		// Gives the producer an empty, mutable map of its own.
		return createProducer(new HashMap<String, String>());
	}

	@Override
	public SpoolJobProducer createProducer(Map<String, String> aProperties)
			throws SpoolJobProducerException {
		LocalFileSpoolJobProducer result = new LocalFileSpoolJobProducer(aProperties);
		result.setWorkDir(workDir);
		result.setService(service);
		return result;
	}

}
