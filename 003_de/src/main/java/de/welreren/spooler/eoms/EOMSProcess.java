/*
 * Holds what the spooler needs to track one remote EOMS process: connection data, session, JMS
 * endpoint, the owning job and a token naming the user of the entry. Entries are identified by a
 * key built from protocol, host, port and process ID. The destination key omits the ID, so it is
 * the same for every process on one endpoint.
 */
package de.welreren.spooler.eoms;

import com.lh.spooler.JobLocator;

import java.io.Serializable;

/**
 * Informationen, welche oms.spooler zur Abarbeitung eines EOMS-Prozesses benoetigt.
 * Wird benutzt vom EOMSProcessService.
 */
public class EOMSProcess implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Decides which listener acts on the entry; the printer service sets eoms.printer-process and
	 * skips all others.
	 */
	private String token;
	/**
	 * Part of getKey, so the key changes whenever the ID changes; print sets it before adding the
	 * entry.
	 */
	private long processID;
	private String protocol; 
	private String host; 
	private String port;
	private String user;
	private String password;
	private String sessionID;
	/** process' jms-host */
	private String jmsHost;
	/** process' jms-port */
	private String jmsPort;
	/** number of connection errors*/
	private int errorsNumber;
	
	private JobLocator jobLocator;
	private Object data;
	private long createdTimeStamp;
	private long updatedTimeStamp;
	
	public String getDestinationKey() {
		return getKey(protocol, host, port);
	}
	
	public String getKey() {
		return getKey(protocol, host, port, processID);
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String aProtocol) {
		this.protocol = aProtocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String aHost) {
		this.host = aHost;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String aPort) {
		this.port = aPort;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String aUser) {
		this.user = aUser;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String aPassword) {
		this.password = aPassword;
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

	public void resetErrorsNumber() {
		errorsNumber = 0;
	}

	public void incrementErrorsNumber() {
		errorsNumber += 1;
	}

	public int getErrorsNumber() {
		return errorsNumber;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String aSessionID) {
		this.sessionID = aSessionID;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String aToken) {
		this.token = aToken;
	}
	
	public long getProcessID() {
		return processID;
	}

	public void setProcessID(long aProcessID) {
		this.processID = aProcessID;
	}

	public JobLocator getJobLocator() {
		return jobLocator;
	}

	public void setJobLocator(JobLocator aLocator) {
		this.jobLocator = aLocator;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object aData) {
		this.data = aData;
	}

	public long getCreatedTimeStamp() {
		return createdTimeStamp;
	}

	public void setCreatedTimeStamp(long aCreatedTimeStamp) {
		this.createdTimeStamp = aCreatedTimeStamp;
	}

	public long getUpdatedTimeStamp() {
		return updatedTimeStamp;
	}

	public void setUpdatedTimeStamp(long aUpdatedTimeStamp) {
		this.updatedTimeStamp = aUpdatedTimeStamp;
	}
	
	public static String getKey(String aProtocol, String aHost, String aPort) {
		return aProtocol + "://" + aHost + ":" + aPort;  
	}
	
	/**
	 * abort calls this directly with the job's stored variables, so its output must match getKey()
	 * for the entry to be found.
	 */
	public static String getKey(String aProtocol, String aHost, String aPort, long aProcessID) {
		return aProtocol + "://" + aHost + ":" + aPort + "@" + aProcessID;  
	}
}
