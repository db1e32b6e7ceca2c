package de.welreren.spooler.ws.security;

/**
 * Callbacks that the session-token service fires after a token is created or destroyed.
 */
public interface OMSSpoolerSessionTokenServiceListener {
	public void sessionTokenCreated(OMSSpoolerSessionToken aSessionToken);
	public void sessionTokenDestroyed(OMSSpoolerSessionToken aSessionToken);
}
