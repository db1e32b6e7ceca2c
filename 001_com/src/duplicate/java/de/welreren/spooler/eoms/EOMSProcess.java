package de.welreren.spooler.eoms;

import com.lh.spooler.JobLocator;

import java.io.Serializable;

/**
 * Contains data for EOMS-printer (used in the .EOMS-PROCESS-SERVICE)
 */
public class EOMSProcess implements Serializable {

	/** serialVersionUID*/
	private static final long serialVersionUID = 1L;

	/** process' token */
	private String token;
	/** process' ID*/
	private long processID;
	/** process' protocol*/
	private String protocol;
	/** process' host*/
	private String host;
	/** process' port*/
	private String port;
	/** process' user */
	private String user;
	/** process' password */
	private String password;
	/** process' jms-host */
	private String jmsHost;
	/** process' jms-port */
	private String jmsPort;
	/** jobLocator for which process was created */
	private JobLocator jobLocator;
	/** sessionID*/
	private String sessionID;
	/** process' custom data*/
	private Object data;
	/** number of connection errors*/
	private int errorsNumber;
	/** processes created timestamp*/
	private long createdTimeStamp;
	/** processes updated timestamp*/
	private long updatedTimeStamp;


	/**
	 * Creates a new instance of EOMSProcess
	 */
	public EOMSProcess() {
		super();
	}

	/**
	 * Returns EOMSSession's key
	 * @return "<protocol>://<host>:<port>[<jms-host>:<jms-port>]"
	 */
	public String getDestinationKey() {
		return getKey(protocol, host, port, jmsHost, jmsPort);
	}

	/** Returns EOMSProcess's key => "<protocol>://<host>:<port>[<jms-host>:<jms-port>]@<pid>" */
	public String getKey() {
		return getKey(protocol, host, port, jmsHost, jmsPort, processID);
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String aProtocol) {
		protocol = aProtocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String aHost) {
		host = aHost;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String aPort) {
		port = aPort;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String aUser) {
		user = aUser;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String aPassword) {
		password = aPassword;
	}

	public String getJmsHost() {
		return jmsHost;
	}

	public void setJmsHost(String aJmsHost) {
		jmsHost = aJmsHost;
	}

	public String getJmsPort() {
		return jmsPort;
	}

	public void setJmsPort(String aJmsPort) {
		jmsPort = aJmsPort;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String aSessionID) {
		sessionID = aSessionID;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String aToken) {
		token = aToken;
	}

	public long getProcessID() {
		return processID;
	}

	public void setProcessID(long aProcessID) {
		processID = aProcessID;
	}

	public void resetErrorsNumber() {
		errorsNumber = 0;
	}

	public void incrementErrorsNumber() {
		errorsNumber += 1;
	}

	public int getErrorsNumber() {
		return errorsNumber;
	}

	public JobLocator getJobLocator() {
		return jobLocator;
	}

	public void setJobLocator(JobLocator aLocator) {
		jobLocator = aLocator;
	}

	/**
	 * Returns eoms-process's custom data
	 */
	public Object getData() {
		return data;
	}

	public void setData(Object aData) {
		this.data = aData;
	}

	/**
	 * Returns when the process was created
	 */
	public long getCreatedTimeStamp() {
		return createdTimeStamp;
	}

	public void setCreatedTimeStamp(long aCreatedTimeStamp) {
		createdTimeStamp = aCreatedTimeStamp;
	}

	/**
	 * Returns when the process was updated
	 */
	public long getUpdatedTimeStamp() {
		return updatedTimeStamp;
	}

	public void setUpdatedTimeStamp(long aUpdatedTimeStamp) {
		updatedTimeStamp = aUpdatedTimeStamp;
	}

	/** Computes eoms-session's key */
	public static String getKey(String aProtocol, String aHost, String aPort, String aJmsHost, String aJmsPort) {
		return aProtocol+"://"+aHost+":"+aPort+"["+aJmsHost+":"+aJmsPort+"]";
	}

	/** Computes eoms-process's key */
	public static String getKey(String aProtocol, String aHost, String aPort, String aJmsHost, String aJmsPort, long aProcessID) {
		return aProtocol+"://"+aHost+":"+aPort+"["+aJmsHost+":"+aJmsPort+"]@"+aProcessID;
	}

}
