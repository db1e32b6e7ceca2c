/*
 * A session with the same interface as the JMS one but with no push channel. getUpdate and
 * joinProcess load the process directly and notify listeners synchronously on the caller's thread.
 * start only logs in and keeps the token; no session is registered with the service, and the
 * session ID is a local string. Each remote call installs a new security context holding the token
 * and clears the thread's context afterwards. protract uses a terminateProcess call with process
 * ID 0.
 */
package de.welreren.spooler.eoms;

import com.welreren.oms.invoker.auth.AuthenticationService;
import com.welreren.oms.invoker.auth.SessionTokenAuthentication;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessServiceRemote;
import com.welreren.oms.invoker.service.process.UnknownProcessException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class EOMSSessionPolling implements EOMSSession, Serializable  {

	private static final long serialVersionUID = 0L;
	private static final Logger log = Logger.getLogger("spooler.eoms.session-polling");
	
	public static String POLLING_KEY = "polling";
	
	private AuthenticationService authenticationService;
	private ProcessServiceRemote processService;	
	
	private String session;
	private SessionTokenAuthentication token;
	private Set<EOMSSessionListener> listeners = new HashSet<EOMSSessionListener>();
	private String protocol, host, port, user, password;
	private String jmsHost, jmsPort;
	
	public EOMSSessionPolling() {
		// Built locally from Object.hashCode, since the class does not override it, e.g.
		// "eoms-polling-session@" followed by a number such as 12345. The server never sees this
		// ID.
		session = "eoms-polling-session@" + hashCode();
	}
	
	public void setAuthenticationService(AuthenticationService aService) {
		authenticationService = aService;
	}
	
	public void setProcessService(ProcessServiceRemote aService) {
		processService = aService;
	}

	/**
	 * Only authenticates. Unlike the JMS login, this login does not put the token into the
	 * security context, so there is nothing to clear.
	 */
	public synchronized void start() throws Exception {
		this.token = login();
		log.info("started[" + session + "]");
	}
	
	/**
	 * After stop the token is null, so later calls run with a null authentication in their
	 * context.
	 */
	public synchronized void stop() {
		logout(token); token = null;
		log.info("stopped[" + session + "]");		
	}
	
	@Override
	public String getSessionID() {
		return session;
	}

	/**
	 * Does nothing, because no server-side session exists to link.
	 */
	@Override
	public void joinSession(String aOldSessionID) 
			throws Exception {		
	}
	
	/**
	 * Replaces the thread's context with a new one instead of changing the existing one.
	 */
	private void setUpAuthenticationContex() {
		SecurityContext ctx = SecurityContextHolder.createEmptyContext();
		ctx.setAuthentication(token);
		SecurityContextHolder.setContext(ctx);
	}
	
	/**
	 * clearContext removes the thread's whole context, including any context the caller had set
	 * before the call.
	 */
	private void tearDownAuthenticationContex() {
		SecurityContextHolder.clearContext();
	}
	
	/**
	 * A null result becomes UnknownProcessException. TERMINATED goes to fireTerminated, and every
	 * other status goes to fireUpdated; the JMS session passes on only ACTIVE and TERMINATED.
	 * Listeners run inside the authenticated context.
	 */
	private void refreshProcess(long aProcessID) throws Exception {
		
		try {
			setUpAuthenticationContex();
			
			Process loaded = processService.getProcess(aProcessID);
			if (loaded == null) {
				throw new UnknownProcessException(aProcessID);
			}

			switch(loaded.getStatus()) {
				case TERMINATED:				
					fireTerminated(loaded);
					break;						
				default:
					fireUpdated(loaded);						
			}
		} catch (Exception e) {
			throw e;
		} finally {
			tearDownAuthenticationContex();
		}
	}
	
	@Override
	public void getUpdate(long aProcessID) 
		throws Exception {
		
		refreshProcess(aProcessID);
	}
	
	/**
	 * aOldSessionID is ignored; the call just reloads the process.
	 */
	@Override
	public void joinProcess(long aProcessID, String aOldSessionID) 
			throws Exception {
		
		refreshProcess(aProcessID);
	}
	
	@Override
	public long scheduleProcess(Map aProperties)
			throws Exception {

		try {
			setUpAuthenticationContex();
			return processService.scheduleProcess(0, null, aProperties);
		} finally {
			tearDownAuthenticationContex();
		}
	}
	
	@Override
	public void terminateProcess(long aProcessID) 
		throws Exception {
		
		try {			
			setUpAuthenticationContex();
			processService.terminateProcess(Long.valueOf(aProcessID));
		} finally {
			tearDownAuthenticationContex();
		}
	}
	
	@Override
	public void terminateProcess(long aProcessID, String aReason) 
			throws Exception {
		
		try {
			setUpAuthenticationContex();
			Map<String, String> map = new HashMap<String, String>();
			map.put("eoms.process.message", aReason);
			processService.terminateProcess(Long.valueOf(aProcessID), map);
		} finally {
			tearDownAuthenticationContex();
		}
	}
	
	@Override
	public Process getProcess(long aProcessID) 
		throws Exception {

		try {
			setUpAuthenticationContex();
			return processService.getProcess(aProcessID);
		} finally {
			tearDownAuthenticationContex();
		}
	}
	
	private SessionTokenAuthentication login() 
		throws Exception {
		
		SessionTokenAuthentication token;		
		UsernamePasswordAuthenticationToken up = new UsernamePasswordAuthenticationToken(user, password);
		token = authenticationService.authenticate(up);
		return token;
	}
	
	private void logout(SessionTokenAuthentication aToken) {
		if (aToken != null) {
			try {
				authenticationService.unauthenticate(aToken);
			} catch (Throwable t) {
				log.warn("can not logout[" + session + "]: " + t.getMessage());
			}
		}
	}
	
	@Override
	public void addListener(EOMSSessionListener aListener) {
		listeners.add(aListener);
	}
	
	private void fireUpdated(Process aProcess) {
		
		for (EOMSSessionListener l : listeners) {
			l.onUpdated(this, aProcess);
		}
	}
	
	/**
	 * Marks the origin as "eoms-polling", creating the properties map if it is null, before
	 * notifying listeners.
	 */
	private void fireTerminated(Process aProcess) {
		
		Map processProperties = aProcess.getProperties();
		processProperties = processProperties == null ? new HashMap() : processProperties;
		processProperties.put("EOMS:TERMINATED-ORIGIN", "eoms-polling");
		aProcess.setProperties(processProperties);
		
		for (EOMSSessionListener l : listeners) {
			l.onTerminated(this, aProcess);		
		}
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

	public String getPort() {
		return port;
	}
	
	public String getJmsHost() {
		return jmsHost;
	}

	public String getJmsPort() {
		return jmsPort;
	}

	public void setHost(String aHost) {
		this.host = aHost;
	}
	
	public void setPort(String aPort) {
		this.port = aPort;
	}

	public void setUser(String aUser) {
		this.user = aUser;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String aPassword) {
		this.password = aPassword;
	}

	public void setJmsHost(String aJmsHost) {
		this.jmsHost = aJmsHost;
	}

	public void setJmsPort(String aJmsPort) {
		this.jmsPort = aJmsPort;
	}
	
	/**
	 * Its only remote call is terminateProcess with process ID 0, so an exception from that call
	 * makes protract fail. The failure is logged at info level and rethrown.
	 */
	@Override
	public void protract() throws Exception {
		
		try {
			terminateProcess(0L);			
		} catch (Exception e) {
			log.info("protract-failed[" + session + "]: " + e.getMessage());
			throw e;
		}
	}
	
}
