/*
 * Takes a snapshot of an InfoJob when created: its callback, PIN variable, name, size, state time
 * and two optional variables. Only the state, the message and the deletion time can change later,
 * through fluent updaters that return the same object. An attempt counter in each instance drives
 * the notification service's retry limit.
 */
package de.welreren.spooler.bcxom;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Date;
import java.util.Properties;

/**
 * Value object describing the status of an info job, sent as JSON to the job's callback.
 * <p>
 * NOTE: The json field names cannot be changed without breaking the API contract!
 */
public final class InfoJobNotification {

	/**
	 * Holds the name of the deletedOn field as a string.
	 */
	static final String DELETED = "deletedOn";

	/**
	 * Null until markAsDeleted sets it to the current time in epoch milliseconds.
	 */
	private Long deletedOn;
	/**
	 * Starts at 0 and is raised only through getNextAttempt.
	 */
	private int attemptNo;
	private final String callback;
	private final String pinKey;
	private final JobLocator jobLocator;
	private final String name;
	private final long filesize;
	private final long stateUpdatedTime;
	/**
	 * Holds only SAPSPOOLID and RMG, and each only when the job has that variable set.
	 */
	private final Properties properties;
	private String message;
	private int state;

	/**
	 * Package-private, so instances are made through the service's createNotification.
	 */
	InfoJobNotification(final InfoJob aInfoJob, final String aCallback) {
		callback = aCallback;
		jobLocator = aInfoJob.getJobLocator();
		name = getJobName(aInfoJob);
		state = aInfoJob.getState();
		message = aInfoJob.getSAPComment();
		pinKey = aInfoJob.getVar("BCXOM_PIN");
		stateUpdatedTime = aInfoJob.getStateUpdatedTime();
		properties = new Properties();
		copyProperty(properties, aInfoJob, "SAPSPOOLID");
		copyProperty(properties, aInfoJob, "RMG");
		filesize = aInfoJob.getIncomingSize();
		deletedOn = null;
		attemptNo = 0;
	}

	/**
	 * Pre-increment: the first call returns 1, the second 2.
	 */
	int getNextAttempt() {
		return ++attemptNo;
	}
	public InfoJobNotification markAsDeleted() {
		deletedOn = (new Date()).getTime();
		return this;
	}
	public InfoJobNotification updateMessage(final String aMessage) {
		message = aMessage;
		return this;
	}
	public InfoJobNotification updateState(final int aState) {
		state = aState;
		return this;
	}

	public long getFileSize() {
		return filesize;
	}
	public long getStateUpdatedTime() {
		return stateUpdatedTime;
	}
	public String getName() {
		return name;
	}
	public String getMessage() {
		return message;
	}
	public int getState() {
		return state;
	}
	public Long getDeletedOn() {
		return deletedOn;
	}
	public Properties getProperties() {
		return properties;
	}

	String getCallback() {
		return callback;
	}
	String getPIN() {
		return pinKey;
	}
	public JobLocator getJobLocator() {
		return jobLocator;
	}

	private static void copyProperty(final java.util.Properties aProperties,
			final SpoolJob aJob, final String aPropertyKey) {
		final Object value = aJob.getVar(aPropertyKey);
		if (value != null) {
			aProperties.put(aPropertyKey, value);
		}
	}

	/**
	 * Adds the info job ID in the form backslash, space, then the ID in brackets, so a name X with
	 * ID 42 gives X\ (42). A job without a name gets "<>" and no ID.
	 */
	private static String getJobName(final SpoolJob aJob) {
		String name = aJob.getInterfaceJobID().getName();
		if (name == null) {
			name = "<>";
		} else {
			name += "\\ (" + aJob.getInfoJobID() + ")";
		}
		return name;
	}

}
