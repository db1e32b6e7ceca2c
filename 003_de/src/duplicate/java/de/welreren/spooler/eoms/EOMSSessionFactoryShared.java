/*
 * Wraps another factory and caches one session per key that EOMSUtil builds from protocol, host,
 * port, user and password, so repeated opens with the same data share one session. Lookup,
 * creation and removal run under the instance lock, and setFactory must be called first.
 */
package de.welreren.spooler.eoms;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EOMSSessionFactoryShared implements EOMSSessionFactory {

    private EOMSSessionFactory factory;

    private final Map<String, EOMSSession> sessions = new HashMap<>();

    public void setFactory(EOMSSessionFactory aFactory) {
        factory = aFactory;
    }

	public void closeSession(
		String aProtocol,
		String aHost,
		String aPort,
		String aUser,
		String aPassword)
	{
		String key = EOMSUtil.getSessionKey(aProtocol, aHost, aPort, aUser, aPassword);
		synchronized(this) {
			EOMSSession session = sessions.remove(key);
			if (session != null) {
				factory.closeSession(session);
			}
		}
	}

	/**
	 * Drops the cache entry under the session's own key and closes the session. Every throwable is
	 * swallowed, so callers cannot tell whether closing worked.
	 */
	public void closeSession(EOMSSession session) {
		try {
			String key = EOMSUtil.getSessionKey(session);
			synchronized(this) {
				sessions.remove(key);
				factory.closeSession(session);
			}
		} catch (Throwable t) {
		}
	}

    public EOMSSession openSession(String aProtocol, String aHost, String aPort, String aUser, String aPassword) {
        EOMSSession session;
        String key = EOMSUtil.getSessionKey(aProtocol, aHost, aPort, aUser, aPassword);
        synchronized (this) {
            session = sessions.get(key);
            if (session == null) {
				session = factory.openSession(aProtocol, aHost, aPort, aUser, aPassword);
				sessions.put(key, session);
			}
        }
        return session;
    }

	/**
	 * Protracts a snapshot of the sessions outside the lock, so slow calls do not block open or
	 * close. A session whose protract throws is closed and removed from the cache.
	 */
	public void protractSessions() {
		Map<String, EOMSSession> clone = null;
		synchronized(this) {
			clone = new HashMap<>(sessions);
		}
		Iterator<EOMSSession> iter = clone.values().iterator();
		while (iter.hasNext()) {
			EOMSSession session = (EOMSSession)iter.next();
			try {
				session.protract();
			} catch (Throwable t) {
				closeSession(session);
			}
		}
	}

}
