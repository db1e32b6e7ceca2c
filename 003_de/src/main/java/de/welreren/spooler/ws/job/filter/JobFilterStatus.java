package de.welreren.spooler.ws.job.filter;

/**
 * States a filter reports through getStatus on the remote service.
 */
public enum JobFilterStatus {

	NEW,

	PROCESSING,
	
	COMPLETE,

	TERMINATED,

}
