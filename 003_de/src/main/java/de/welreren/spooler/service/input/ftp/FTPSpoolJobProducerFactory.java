/*
 * Holds the FTP connection settings and session service, and copies them into every
 * FTPSpoolJobProducer it creates along with per-producer properties; each call builds a new
 * producer, so producers share no FTP connection or session.
 */
package de.welreren.spooler.service.input.ftp;

import de.welreren.spooler.service.input.SpoolJobProducer;
import de.welreren.spooler.service.input.SpoolJobProducerException;
import de.welreren.spooler.service.input.SpoolJobProducerFactory;
import de.welreren.spooler.service.input.SpoolJobProducerSessionService;

import java.util.HashMap;
import java.util.Map;

public class FTPSpoolJobProducerFactory implements SpoolJobProducerFactory {

	private SpoolJobProducerSessionService service;
	private String host, userName, password;
	private int port;

	public void setService(final SpoolJobProducerSessionService aService) {
		service = aService;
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

	@Override
	public SpoolJobProducer createProducer() throws SpoolJobProducerException {
		// Uses an empty mutable map as the producer's properties.
		return createProducer(new HashMap<>());
	}

	@Override
	public SpoolJobProducer createProducer(final Map<String, String> aProperties) throws SpoolJobProducerException {
		// Settings are copied at creation, so later setter calls on the factory don't affect
		// producers already made.
		final FTPSpoolJobProducer producer = new FTPSpoolJobProducer(aProperties);
		producer.setService(service);
		producer.setHost(host);
		producer.setPort(port);
		producer.setUserName(userName);
		producer.setPassword(password);
		return producer;
	}

}
