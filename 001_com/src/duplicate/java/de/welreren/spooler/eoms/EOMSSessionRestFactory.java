/*
 * Opens and closes REST-backed EOMS sessions, each in its own Spring context built from
 * eoms-session-rest.xml with placeholders filled from the connection arguments. openSession
 * records each started session in two maps: by connection key from EOMSUtil.getSessionKey, and by
 * session object to its context. Either close method can then stop the session and close its
 * context. The three public methods are synchronized on the factory, which guards both HashMaps.
 * Close failures are logged at warn and not thrown to the caller.
 */
package de.welreren.spooler.eoms;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class EOMSSessionRestFactory extends AbstractEOMSSessionFactory {

	private static final Logger log = Logger.getLogger("spooler.eoms.rest-session-factory");
	
	private Map<EOMSSessionRest, ClassPathXmlApplicationContext> sessionToContext = new HashMap<EOMSSessionRest, ClassPathXmlApplicationContext>();
	
	private Map<String, EOMSSessionRest> keyToSession = new HashMap<String, EOMSSessionRest>();

	@Override
	public synchronized void closeSession(String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJMSHost, String aJMSPort) throws Exception {
		try {
			// The key must be built the same way as in openSession; if the settings differ, the
			// session is not found and nothing is closed.
			String key = EOMSUtil.getSessionKey(aProtocol, aHost, aPort, aUser, aPassword, aJMSHost, aJMSPort);

			// Removing by key makes a second close for the same settings a no-op.
			EOMSSessionRest session = keyToSession.remove(key);
			
			if(session != null) {
				String sessionID = session.getSessionID();
				
				session.stop();
				
				ClassPathXmlApplicationContext ctx = sessionToContext.remove(session);
				
				if(ctx != null)
					ctx.close();
				
				log.info("session[" + sessionID + "] stopped and context closed");
			}
			
		}
		catch(Throwable t) {
			log.warn("can not stop session and close context: " + t.getMessage());
		}
	}

	@Override
	public synchronized void closeSession(EOMSSession aSession) throws Exception {
		try {
			String sessionID = aSession.getSessionID();
			
			((EOMSSessionRest) aSession).stop();
			
			String key = EOMSUtil.getSessionKey(aSession);
			
			keyToSession.remove(key);
			
			ClassPathXmlApplicationContext ctx = sessionToContext.remove(aSession);
			
			if(ctx != null)
				ctx.close();
			
			log.info("session[" + sessionID + "] stopped and context closed");
		}
		catch(Throwable t) {
			log.warn("can not stop session and close context: " + t.getMessage());
		}
	}

	@Override
	public synchronized EOMSSession openSession(String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJMSHost, String aJMSPort) throws Exception {
  		PropertyPlaceholderConfigurer cfg = createPlaceholderConfigurer("de/welreren/spooler/eoms/eoms-session-rest.properties", aProtocol, aHost, aPort, aUser, aPassword, aJMSHost, aJMSPort);
		
  		ClassPathXmlApplicationContext ctx = null;
  		
  		EOMSSessionRest session = null;
  		
		try {
			ctx = new ClassPathXmlApplicationContext(new String[]{"de/welreren/spooler/eoms/eoms-session-rest.xml"});
	  		
			// Placeholder values from the connection arguments are applied to the bean factory
			// before the session bean is fetched and started.
			cfg.postProcessBeanFactory(ctx.getBeanFactory());
	
		  	session = (EOMSSessionRest) ctx.getBean("eomsSession");
		  	session.start();

		  	logSSLProtocols(log);
		
			// The key comes from the session's own getters, not from the arguments, so the
			// String-based closeSession finds it only when both yield the same strings.
			String key = EOMSUtil.getSessionKey(session);
			
			keyToSession.put(key, session);
			
			sessionToContext.put(session, ctx);
			
			return session;
		}
		catch(Exception e) {
			if(session != null)
				session.stop();

			if(ctx != null)
				ctx.close();
			
			throw e;
		}
	}

}
