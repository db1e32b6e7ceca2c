/*
 * Receives OMS2OMS messages through an HTTP service built lazily on the local protocol, host and
 * port. The service serves the /oms web app from oms2oms.war. The public descriptor sent to peers
 * is built from the service's public protocol, host and port, and it is cached after the first
 * call. Every public method is synchronized, so the service and the cached descriptor are created
 * only once.
 */
package de.welreren.spooler.oms2oms.http;

import de.welreren.spooler.http.AbstractHTTPService;
import de.welreren.spooler.http.HTTPAppDescriptor;
import de.welreren.spooler.http.HTTPServiceFactory;
import de.welreren.spooler.oms2oms.OMS2OMSMessageReceiverInt;
import de.welreren.spooler.oms2oms.OMS2OMSReceiverDescriptor;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class HTTPOMS2OMSMessageReceiver implements OMS2OMSMessageReceiverInt {
	private static final Logger log = Logger.getLogger("spooler.oms2oms.http.receiver");
	
	private final HTTPOMS2OMSReceiverDescriptor descriptor;
	private HTTPOMS2OMSReceiverDescriptor publicDescriptor;
	private AbstractHTTPService service;


	public HTTPOMS2OMSMessageReceiver(final HTTPOMS2OMSReceiverDescriptor aDescriptor) {
		descriptor = aDescriptor;
	}
	@Override
	@Nonnull
	public synchronized OMS2OMSReceiverDescriptor getDescriptor() {
		// The descriptor is built from the service, so getHTTPService (which start calls) must
		// have run before the first call.
		if(publicDescriptor == null) {
			publicDescriptor = new HTTPOMS2OMSReceiverDescriptor(service.getPublicProtocol(), service.getPublicHost(), String.valueOf(service.getPublicPort()));
		}
		return publicDescriptor;
	}
	@Nonnull
	public synchronized AbstractHTTPService getHTTPService() {
		// Created on first use and reused afterwards, so start and stop work on the same instance.
		if(service == null) {
			final List<HTTPAppDescriptor> appDescriptors = new ArrayList<>();
			appDescriptors.add(new HTTPAppDescriptor("/oms", "oms2oms.war", true));
			// The port is held as a string, and a non-numeric value throws NumberFormatException
			// here.
			service = HTTPServiceFactory.createJettyService(descriptor.getProtocol(), descriptor.getHost(), Integer.parseInt(descriptor.getPort()), appDescriptors);
		}
		return service;
	}
	@Override
	public synchronized void start() throws Exception {
		getHTTPService().start();
		log.info("started local[" + descriptor + "] public[" + getDescriptor() + "]");
	}
	@Override
	public synchronized void stop() {
		// A service that was never created has nothing to stop.
		if(service != null)  service.stop();
		log.info("stopped local[" + descriptor + "] public[" + getDescriptor() + "]");
	}
}
