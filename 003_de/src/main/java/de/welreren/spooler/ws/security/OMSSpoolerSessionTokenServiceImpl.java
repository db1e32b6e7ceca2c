/*
 * Keeps session tokens in memory, keyed by token id. create builds an authenticated token for a
 * user, carrying that user's authorities and an expiry one minute ahead; protract pushes the
 * expiry another minute on, and destroy removes the token. Registered listeners hear of each
 * creation and destruction after the map lock is released. A token id joins the local address, a
 * number from the system service and 64 random hex digits. Registered with the user service in
 * start, it destroys all of a user's tokens when that user is updated or deleted. start must run
 * before any other call, because it creates the map and list.
 */
package de.welreren.spooler.ws.security;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.user.UserServiceListenerInt;
import de.welreren.user.UserDescriptor;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;

public class OMSSpoolerSessionTokenServiceImpl implements OMSSpoolerSessionTokenService, UserServiceListenerInt {

	private static final Logger log = Logger.getLogger("spooler.ws.session-token-service");

	private SpoolerFactory factory;
	/**
	 * Every access synchronizes on this map; it stays null until start runs.
	 */
	private Map<String,OMSSpoolerSessionToken> sessions;
	/**
	 * Replaced by a fresh copy on each add or remove, so the fire loops iterate a list that never
	 * changes under them.
	 */
	private List<OMSSpoolerSessionTokenServiceListener> listeners;
	private final SecureRandom random = new SecureRandom();

	public void setFactory(SpoolerFactory aFactory) {
		this.factory = aFactory;
	}

	public void start() throws Exception {
		sessions = new HashMap<String,OMSSpoolerSessionToken>();
		listeners = new ArrayList<OMSSpoolerSessionTokenServiceListener>();
		factory.getSpooler().getUserService().addListener(this);
		log.info("started");
	}

	public void stop() {
		factory.getSpooler().getUserService().removeListner(this);
		log.info("stopped");
	}

	public OMSSpoolerSessionToken find(String aToken) throws AuthenticationException {
		synchronized(sessions) {
			return sessions.get(aToken);
		}
	}

	public OMSSpoolerSessionToken create(UserDetails aUser) throws AuthenticationException {
		try {
			String tokenID = generateNextID();
			OMSSpoolerSessionToken token = new OMSSpoolerSessionToken(aUser.getUsername(),tokenID);
			token.setAuthenticated(true);
			token.setAuthorities(aUser.getAuthorities());
			// 60 * 1000 = 60000 ms, one minute from now.
			token.setExpireTime(System.currentTimeMillis()+60 * 1000L);
			synchronized(sessions) {
				// A clashing id is rejected, not allowed to overwrite the existing session.
				if (sessions.containsKey(tokenID)) throw new AuthenticationServiceException("double session-token-id: "+tokenID);
				sessions.put(tokenID,token);
				log.info("session created for user: "+token.getPrincipal());
			}
			fireSessionTokenCreated(token);
			return token;
		}
		catch(AuthenticationServiceException e) {
			// Rethrown unchanged so the catch-all below does not wrap it a second time.
			throw e;
		}
		catch(Throwable t) {
			throw new AuthenticationServiceException("can not create new session-token",t);
		}
	}

	public boolean isValid(OMSSpoolerSessionToken aAuthentication) throws AuthenticationException {
		synchronized(sessions) {
			// The token's credentials string is its id, the map key.
			return sessions.containsKey(aAuthentication.getCredentials().toString());
		}
	}

	public void destroy(OMSSpoolerSessionToken aAuthentication) throws AuthenticationException {
		OMSSpoolerSessionToken token = null;
		synchronized(sessions) {
			// find takes the same lock again, which Java monitors allow on the same thread.
			token = find(aAuthentication.getCredentials().toString());
			if (token == null) throw new AuthenticationServiceException("unknown session-token: "+aAuthentication.getCredentials().toString());
			sessions.remove(token.getCredentials().toString());
			log.info("session-token destroyed for user: "+token.getPrincipal());
		}
		// Fired after leaving the lock, so listener code does not run while sessions is held.
		fireSessionTokenDestroyed(token);
	}

	public void protract(OMSSpoolerSessionToken aAuthentication) throws AuthenticationException {
		synchronized(sessions) {
			String tokenID = aAuthentication.getCredentials().toString();
			OMSSpoolerSessionToken token = find(tokenID);
			if (token == null) throw new AuthenticationServiceException("unknown session-token: "+tokenID);
			token.setExpireTime(System.currentTimeMillis()+60 * 1000L);
			sessions.put(tokenID,token);			
			if (log.isDebugEnabled()) log.debug("session-token updated: "+tokenID);
		}
	}

	public List<OMSSpoolerSessionToken> enumerate() throws AuthenticationException {
		synchronized(sessions) {
			return new ArrayList<OMSSpoolerSessionToken>(sessions.values());
		}
	}

	/**
	 * Synchronizes on the service itself, not on sessions; only the list reference is swapped.
	 */
	public synchronized void removeListener(OMSSpoolerSessionTokenServiceListener aListener) {
		List<OMSSpoolerSessionTokenServiceListener> clone = new ArrayList<OMSSpoolerSessionTokenServiceListener>(listeners);
		clone.remove(aListener);
		listeners = clone;
	}

	public synchronized void addListener(OMSSpoolerSessionTokenServiceListener aListener) {
		List<OMSSpoolerSessionTokenServiceListener> clone = new ArrayList<OMSSpoolerSessionTokenServiceListener>(listeners);
		clone.add(aListener);
		listeners = clone;
	}

	private String getSpoolerAddressAsFriendlyString() {
		String str = factory.getSpooler().getLocalAddress().toString();
		return str.replace('.','-').replaceAll("[^a-zA-Z0-9\\-]*",""); 
	}

	private String generateNextID() throws Exception {
		return getSpoolerAddressAsFriendlyString()+"-"+factory.getSpooler().getSystemService().getNext()+"-"+generateRandomPart();
	}

	private String generateRandomPart() {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		// b & 0xff maps the signed byte to 0..255, so %02x always writes two digits; for example
		// byte -1 becomes "ff".
		for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
	
	private void fireSessionTokenDestroyed(OMSSpoolerSessionToken aSessionToken) {
		for(OMSSpoolerSessionTokenServiceListener l : listeners) l.sessionTokenDestroyed(aSessionToken);
	}

	private void fireSessionTokenCreated(OMSSpoolerSessionToken aSessionToken) {
		for(OMSSpoolerSessionTokenServiceListener l : listeners) l.sessionTokenCreated(aSessionToken);
	}

	public void userAdded(UserDescriptor aDescriptor) {}
	public void userXMLUpdated(String aUser) {}
	public void userPasswordUpdated(UserDescriptor aDescriptor) {}
	public void userUpdated(UserDescriptor aDescriptor) {
		// enumerate returns a copy, so destroying tokens inside the loop does not alter the list
		// being walked.
		for(OMSSpoolerSessionToken next : enumerate()) {
			if (next.getPrincipal().equals(aDescriptor.getUserName())) {
				try {
					destroy(next);
				}
				catch(Throwable t) {
					// A failure only logs, so the remaining tokens of the user are still tried.
					log.warn("can not destroy[on-user-updated] session-token: "+t.getMessage());
				}
			}
		}
	}
	public void userDeleted(UserDescriptor aDescriptor) {
		for(OMSSpoolerSessionToken next : enumerate()) {
			if (next.getPrincipal().equals(aDescriptor.getUserName())) {
				try {
					destroy(next);
				}
				catch(Throwable t) {
					log.warn("can not destroy[on-user-deleted] sesstion-token: "+t.getMessage());
				}
			}
		}
	}
}
