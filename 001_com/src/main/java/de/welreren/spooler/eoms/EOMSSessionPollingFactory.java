/*
 * Creates, starts and closes EOMSSessionPolling instances in the same way as the JMS factory, but
 * from the polling properties and XML resources. Each session is the eomsSession bean of its own
 * Spring context, with placeholders filled from the seven connection parameters. One map leads
 * from EOMSUtil's session key to the session, another from the session to its context. Every
 * public method is synchronized, so both maps are always updated together.
 */
package de.welreren.spooler.eoms;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class EOMSSessionPollingFactory extends AbstractEOMSSessionFactory {

	private static final Logger log = Logger.getLogger("spooler.eoms.polling-session-factory");
	
	/**
	 * Owns each open session's context until closeSession removes and closes it.
	 */
	private Map<EOMSSessionPolling, ClassPathXmlApplicationContext> sessionToContext = 
		new HashMap<EOMSSessionPolling, ClassPathXmlApplicationContext>();
	
	/**
	 * A second openSession with the same parameters overwrites the earlier entry for that key.
	 */
	private Map<String, EOMSSessionPolling> keyToSession = 
		new HashMap<String, EOMSSessionPolling>();
	
	/**
	 * Uses the same key as openSession. Only the Spring context is closed here; stop is not called
	 * on the session. Errors are logged, not thrown.
	 */
	public synchronized void closeSession(
			String aProtocol, 
			String aHost, 
			String aPort,
			String aUser,
			String aPassword,
			String aJMSHost,
			String aJMSPort) 
		throws Exception {
		
		try {
			String key = EOMSUtil.getSessionKey(aProtocol, aHost, aPort, aUser, aPassword, aJMSHost, aJMSPort);
			EOMSSessionPolling session = keyToSession.remove(key);
			// With an unknown key nothing happens.
			if (session != null) {
				String sessionID = session.getSessionID();				
				ClassPathXmlApplicationContext ctx = sessionToContext.remove(session);
				if (ctx != null) {
					ctx.close();
				}
				log.info("session[" + sessionID + "] stopped and context closed");
			}
		} catch (Throwable t) {
			log.warn("can not stop session and close context: " + t.getMessage());
		}
	}
	
	/**
	 * Logs out through stop first, then removes both entries and closes the context. A session of
	 * another type fails the cast; the error is logged and the maps are left unchanged.
	 */
	public synchronized void closeSession(EOMSSession aSession) 
		throws Exception {
		
		try {
			String sessionID = aSession.getSessionID();
			((EOMSSessionPolling)aSession).stop();
			String key = EOMSUtil.getSessionKey(aSession);
			keyToSession.remove(key);
			ClassPathXmlApplicationContext ctx = sessionToContext.remove(aSession);
			if (ctx != null) {
				ctx.close();
			}
			log.info("session[" + sessionID + "] stopped and context closed");
		} catch (Throwable t) {
			log.warn("can not stop session and close context: " + t.getMessage());
		}
	}
	
	public synchronized EOMSSession openSession(
			String aProtocol, 
			String aHost, 
			String aPort,
			String aUser,
			String aPassword,
			String aJMSHost,
			String aJMSPort) 
		throws Exception {
			
			PropertyPlaceholderConfigurer cfg = createPlaceholderConfigurer("de/welreren/spooler/eoms/eoms-session-polling.properties", aProtocol, aHost, aPort, aUser, aPassword, aJMSHost, aJMSPort);
					
			ClassPathXmlApplicationContext ctx = null;
			EOMSSessionPolling session = null;
			try {
				ctx = new ClassPathXmlApplicationContext(new String[] { "de/welreren/spooler/eoms/eoms-session-polling.xml" });
				// Placeholders are resolved on the loaded bean factory before the eomsSession bean
				// is fetched.
				cfg.postProcessBeanFactory(ctx.getBeanFactory());
				session = (EOMSSessionPolling)ctx.getBean("eomsSession");		
				// A failed start leaves both maps untouched.
				session.start(); 
				logSSLProtocols(log);
				
				String key = EOMSUtil.getSessionKey(session);
				keyToSession.put(key, session);
				sessionToContext.put(session, ctx);
				return session;
			} catch (Exception e) {
				if (session != null) {
					session.stop();
				}
				if (ctx != null) {
					ctx.close();
				}
				throw e;
			}
	}
	
}
