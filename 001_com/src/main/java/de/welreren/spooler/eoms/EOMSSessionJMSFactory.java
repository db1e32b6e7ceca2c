/*
 * Creates, starts and closes EOMSSessionJMS instances, each taken as the eomsSession bean from its
 * own Spring context loaded from eoms-session.xml. The context is configured through a placeholder
 * configurer built from the seven connection parameters. Two maps track open sessions: one from
 * EOMSUtil's session key to the session, and one from the session to the context that owns it. All
 * three public methods are synchronized, so both maps change together under the factory's lock.
 */
package de.welreren.spooler.eoms;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class EOMSSessionJMSFactory extends AbstractEOMSSessionFactory {

	private static final Logger log = Logger.getLogger("spooler.eoms.jms-session-factory");
	
	/**
	 * The context for each open session. The entry is removed and the context closed when the
	 * session is closed.
	 */
	private Map<EOMSSessionJMS, ClassPathXmlApplicationContext> sessionToContext = 
		new HashMap<EOMSSessionJMS, ClassPathXmlApplicationContext>();
	
	/**
	 * Finds a session by the key built from its connection parameters. A second openSession with
	 * the same key overwrites the entry.
	 */
	private Map<String, EOMSSessionJMS> keyToSession = 
		new HashMap<String, EOMSSessionJMS>();
	
	/**
	 * Builds the same key as openSession from the parameters. Unlike the overload that takes a
	 * session, it closes the Spring context without calling stop on the session. Any Throwable is
	 * logged and swallowed.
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
			EOMSSessionJMS session = keyToSession.remove(key);
			// With an unknown key nothing happens and nothing is logged.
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
	 * Calls stop before removing the map entries and closing the context. A session that is not an
	 * EOMSSessionJMS fails the cast; the error is logged and both maps stay unchanged.
	 */
	public synchronized void closeSession(EOMSSession aSession) 
		throws Exception {
		
		try {
			String sessionID = aSession.getSessionID();
			((EOMSSessionJMS)aSession).stop();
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
			
			// Uses the JMS properties resource together with the seven connection values.
			PropertyPlaceholderConfigurer cfg = createPlaceholderConfigurer("de/welreren/spooler/eoms/eoms-session.properties", aProtocol, aHost, aPort, aUser, aPassword, aJMSHost, aJMSPort);
					
			ClassPathXmlApplicationContext ctx = null;
			EOMSSessionJMS session = null;
			try {
				ctx = new ClassPathXmlApplicationContext(new String[] { "de/welreren/spooler/eoms/eoms-session.xml" });
				// Applies the configurer to the loaded context's bean factory before the
				// eomsSession bean is fetched.
				cfg.postProcessBeanFactory(ctx.getBeanFactory());
				session = (EOMSSessionJMS)ctx.getBean("eomsSession");		
				// The session is started before it is put into the maps, so a session that fails
				// to start is never registered.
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
