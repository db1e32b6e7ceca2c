/*
 * Keeps one authenticated session with a remote process service whose process updates are pushed
 * over JMS and passed on to registered listeners. start logs in with user and password, registers
 * a session ID with the service and starts a ProcessServiceRemoteClient that delivers messages to
 * onMessage on this object. Every later remote call puts the stored token into the current
 * thread's Spring Security context and sets it back to null in a finally block, so the token is
 * present only for that call. start must run first, because the calls use the session ID and token
 * it sets. stop unregisters the session, stops the client and logs out.
 */
package de.welreren.spooler.eoms;

import com.welreren.oms.invoker.auth.AuthenticationService;
import com.welreren.oms.invoker.auth.SessionTokenAuthentication;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessServiceException;
import com.welreren.oms.invoker.service.process.ProcessServiceRemote;
import com.welreren.oms.invoker.service.process.ProcessServiceRemoteClient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

public class EOMSSessionJMS 
	implements EOMSSession, Serializable, MessageListener  {

	private static final long serialVersionUID = 0L;
	private static final Logger log = Logger.getLogger("spooler.eoms.session");
		
	private AuthenticationService authenticationService;
	private ProcessServiceRemote processService;	
	
	private ConnectionFactory jmsConnectionFactory;
	/**
	 * Filled by setters. Within this class only user and password are read, by login; the other
	 * values are only returned by getters.
	 */
	private String protocol, host, port, user, password;
	private String jmsHost, jmsPort;
	
	/**
	 * Session ID returned by registerSession. It is null before start and after stop, and protract
	 * refuses to run while it is null.
	 */
	private String session;
	/**
	 * Token from login. It is put into the security context around each remote call and handed to
	 * unauthenticate by stop.
	 */
	private SessionTokenAuthentication token;
	private ProcessServiceRemoteClient processServiceListener;
	/**
	 * A HashSet, so adding an equal listener twice keeps one entry, and listeners are notified in
	 * no defined order.
	 */
	private Set<EOMSSessionListener> listeners = new HashSet<EOMSSessionListener>();
	
	public void setJmsConnectionFactory(ConnectionFactory aJmsConnectionFactory) {
		jmsConnectionFactory = aJmsConnectionFactory;
	}
	
	public String getJmsHost() {
		return jmsHost;
	}

	public void setJmsHost(String aJmsHost) {
		this.jmsHost = aJmsHost;
	}

	public String getJmsPort() {
		return jmsPort;
	}

	public void setJmsPort(String aJmsPort) {
		this.jmsPort = aJmsPort;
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
	
	public void setUser(String aUser) {
		this.user = aUser;
	}

	public void setPassword(String aPassword) {
		this.password = aPassword;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
	
	public void setAuthenticationService(AuthenticationService aService) {
		authenticationService = aService;
	}
	
	public void setProcessService(ProcessServiceRemote aService) {
		processService = aService;
	}
	
	/**
	 * login leaves the token in the security context, so registerSession runs authenticated. If a
	 * step throws, the fields set so far stay set; stop checks each one for null, so it can clean
	 * up a half-started session.
	 */
	public synchronized void start() 
		throws Exception {
		try {
			token = login();
			session = processService.registerSession();
			processServiceListener = new ProcessServiceRemoteClient();
			processServiceListener.setSessionToken(session);
			processServiceListener.setFactory(jmsConnectionFactory);
			// Messages received by the client come back to onMessage on this object.
			processServiceListener.setMessageListener(this);
			processServiceListener.start();
		} finally {
			// Runs on success and on failure, so no token is left in the thread after start.
			SecurityContextHolder.getContext().setAuthentication(null);
		}
		log.info("started[" + session + "]");
	}
	
	/**
	 * Unregisters while the token is still valid, then stops the client, then logs out. Each step
	 * catches Throwable and only logs it, so one failure does not block the later steps.
	 */
	public synchronized void stop() {
		
		if (session != null) {
			try {
				SecurityContextHolder.getContext().setAuthentication(token);
				processService.unregisterSession(session);
			} catch (Throwable t) {
				log.warn("can not close session[" + session + "]: " + t.getMessage());
			}
		}
		// Cleared even when unregistering failed, so a later protract fails at once instead of
		// reusing the old ID.
		session = null;
		
		if (processServiceListener != null) {
			try {
				processServiceListener.stop();
			} catch (Throwable t) {
				log.warn("can not stop listener[" + session + "]: " + t.getMessage());
			}
		}
		processServiceListener = null;
		
		// logout skips a null token, so a second stop makes no remote calls and only logs.
		logout(token); token = null;
		
		log.info("stopped[" + session + "]");
	}
	
	/**
	 * Keeps the remote session alive. Without a started session it throws ProcessServiceException.
	 * Any failure is logged at info level and rethrown unchanged.
	 */
	@Override
	public void protract() throws Exception {
		try {
			if (session == null) {
				throw new ProcessServiceException("can't protract non-inited session[" + session + "]");
			}
			SecurityContextHolder.getContext().setAuthentication(token);
			processService.protractSession(session);
		} catch (Exception e) {
			log.info("protract-failed[" + session + "]: " + e.getMessage());
			throw e;
		} finally {
			SecurityContextHolder.getContext().setAuthentication(null);
		}
	}
	
	@Override
	public String getSessionID() {
		return session;
	}
	
	/**
	 * Passes the earlier session ID and this session's ID to addDestination. aOldSessionID is not
	 * checked here.
	 */
	@Override
	public void joinSession(String aOldSessionID) 
			throws Exception {		
		try {
			SecurityContextHolder.getContext().setAuthentication(token);
			processService.addDestination(aOldSessionID, session);
		} finally {
			SecurityContextHolder.getContext().setAuthentication(null);
		}
	}
	
	/**
	 * Returns nothing. Any process state that reaches this object comes in through onMessage.
	 */
	@Override
	public void getUpdate(long aProcessID) 
		throws Exception {
		
		try {
			SecurityContextHolder.getContext().setAuthentication(token);
			processService.getUpdate(session, aProcessID);
		} catch (Exception e) {
			throw e;
		} finally {
			SecurityContextHolder.getContext().setAuthentication(null);
		}
	}
	
	/**
	 * Does both steps of joinSession and getUpdate under one authentication. If addDestination
	 * throws, no update is requested.
	 */
	@Override
	public void joinProcess(long aProcessID, String aOldSessionID) 
			throws Exception {
		
		try {
			SecurityContextHolder.getContext().setAuthentication(token);
			processService.addDestination(aOldSessionID, session);
			processService.getUpdate(session, aProcessID);
		} finally {
			SecurityContextHolder.getContext().setAuthentication(null);
		}
	}
	
	/**
	 * The first two arguments are always 0 and null; the returned long is the process ID given by
	 * the service.
	 */
	@Override
	public long scheduleProcess(Map aProperties)
			throws Exception {

		try {
			SecurityContextHolder.getContext().setAuthentication(token);			
			return processService.scheduleProcess(0, null, aProperties);
		} finally {
			SecurityContextHolder.getContext().setAuthentication(null);
		}
	}
	
	@Override
	public void terminateProcess(long aProcessID) 
		throws Exception {
		
		try {			
			SecurityContextHolder.getContext().setAuthentication(token);			
			processService.terminateProcess(Long.valueOf(aProcessID));
		} finally {
			SecurityContextHolder.getContext().setAuthentication(null);			
		}
	}
	
	/**
	 * The reason goes to the service in a one-entry map under the key "eoms.process.message".
	 */
	@Override
	public void terminateProcess(long aProcessID, String aReason) 
			throws Exception {
		
		try {			
			SecurityContextHolder.getContext().setAuthentication(token);			
			Map<String, String> map = new HashMap<String, String>();
			map.put("eoms.process.message", aReason);
			processService.terminateProcess(Long.valueOf(aProcessID), map);
		} finally {
			SecurityContextHolder.getContext().setAuthentication(null);			
		}
	}
	
	@Override
	public Process getProcess(long aProcessID) 
		throws Exception {

		try {
			SecurityContextHolder.getContext().setAuthentication(token);
			return processService.getProcess(aProcessID);
		} finally {
			SecurityContextHolder.getContext().setAuthentication(null);
		}
	}
	
	/**
	 * Leaves the token in the security context. start clears it in its finally block.
	 */
	private SessionTokenAuthentication login() 
		throws Exception {
		
		SessionTokenAuthentication token;		
		UsernamePasswordAuthenticationToken up = new UsernamePasswordAuthenticationToken(user, password);
		token = authenticationService.authenticate(up);
		SecurityContextHolder.getContext().setAuthentication(token);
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
	
	/**
	 * Catches Throwable, so nothing is thrown back into the JMS client. A message that is not an
	 * ObjectMessage fails the cast and is only logged. Only ACTIVE and TERMINATED reach listeners;
	 * a Process with any other status is dropped without a log entry.
	 */
	public void onMessage(Message aMessage) {		
		try {
			ObjectMessage msg = (ObjectMessage)aMessage;
			Object result = msg.getObject();
			if (result instanceof Process) {
				Process process = (Process)result;
				switch(process.getStatus()) {
					case ACTIVE:
						fireUpdated(process);
						break;
					case TERMINATED:
						fireTerminated(process);
						break;						
				}
			} else {
				log.warn("unknown message[" + session + "]: " + msg);
			}
		} catch (Throwable t) {
			log.error("can not handle message[" + session + "]: ", t);
		}
	}
	
	/**
	 * Runs on the thread that delivers the JMS message. If one listener throws, the remaining
	 * listeners are skipped and onMessage logs the error.
	 */
	private void fireUpdated(Process aProcess) {
		
		for (EOMSSessionListener l : listeners) {
			l.onUpdated(this, aProcess);
		}
	}
	
	/**
	 * Before notifying, adds "EOMS:TERMINATED-ORIGIN" = "eoms-jms" to the process properties,
	 * creating the map if it is null. The polling session writes "eoms-polling" under the same
	 * key, so listeners can tell which session reported the termination.
	 */
	private void fireTerminated(Process aProcess) {
		
		Map processProperties = aProcess.getProperties();
		processProperties = processProperties == null ? new HashMap() : processProperties;
		processProperties.put("EOMS:TERMINATED-ORIGIN", "eoms-jms");
		aProcess.setProperties(processProperties);
		
		for (EOMSSessionListener l : listeners) {
			l.onTerminated(this, aProcess);		
		}
	}
}
