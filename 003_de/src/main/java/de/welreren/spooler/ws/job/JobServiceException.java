package de.welreren.spooler.ws.job;

import de.welreren.spooler.ws.SpoolerWebServiceException;

/**
 * exceptions of the job-service
 */
public class JobServiceException extends SpoolerWebServiceException {

	/**
	 * Callers of JobService catch this as its single checked error type, which carries a message
	 * and an optional cause.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * create a new {@link JobServiceException}
	 * @param aMessage the message of the exception
	 */
	public JobServiceException(String aMessage) {
		super(aMessage);
	}
	
	/**
	 * create a new {@link JobServiceException}
	 * @param aMessage the message of the exception
	 * @param aThrowable a {@link Throwable} as cause of the exception 
	 */
	public JobServiceException(String aMessage, Throwable aThrowable) {
		super(aMessage, aThrowable);
	}

}
