/*
 * Opens and closes EOMS sessions, each built as the "eomsSession" bean of its own Spring XML
 * context whose placeholders are filled from the connection parameters. Two maps are shared: one
 * finds a session by its key, the other finds the context that owns a session, so closing can
 * release both. Every public method is synchronized on the factory, which keeps the two maps
 * changing together. Opening starts the session before registering it and tears it down again if a
 * step fails. Closing logs failures instead of throwing them.
 */
package de.welreren.spooler.eoms;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * An implementation of the {@link AbstractEOMSSessionFactory} for creating sessions
 * based on the REST interface of the EOMS runtime.
 *
 */
public class EOMSSessionRestFactory extends AbstractEOMSSessionFactory
{
    private static final Logger log = Logger.getLogger("spooler" + "." + "eoms" + "." + "rest-session-factory");

    /**
     * Each open session maps to the context that created it; an entry is removed before that
     * context is closed.
     */
    private final Map<EOMSSessionRest, ClassPathXmlApplicationContext> sessionToContext;
    /**
     * Keyed by EOMSUtil.getSessionKey, which puts a SHA hex of the password into the key instead
     * of the password itself.
     */
    private final Map<String, EOMSSessionRest> keyToSession;

    public EOMSSessionRestFactory()
    {
        sessionToContext = new HashMap<>();
        keyToSession = new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void closeSession(String aProtocol, String aHost, String aPort, String aUser, String aPassword)
    {
        try
        {
            String key = EOMSUtil.getSessionKey(aProtocol, aHost, aPort, aUser, aPassword);
            EOMSSessionRest session = keyToSession.remove(key);
            if (session != null)
            {
                String sessionID = session.getSessionID();
                session.stop();
                ClassPathXmlApplicationContext ctx = sessionToContext.remove(session);
                if (ctx != null)
                {
                    ctx.close();
                }
                log.info("session[" + sessionID + "] stopped and context closed");
            }
        }
        catch (Throwable t)
        {
            // Failures are only logged, so callers never get an exception from closing.
            log.warn("can not stop session and close context: " + t.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void closeSession(EOMSSession aSession)
    {
        try
        {
            String sessionID = aSession.getSessionID();
            // A failing stop() is caught on its own here, so the map entries are still removed and
            // the context is still closed.
            try
            {
                ((EOMSSessionRest)aSession).stop();
            }
            catch (Throwable t)
            {
                log.warn("can not stop session: " + t.getMessage());
            }
            // The key is rebuilt from the session's own connection values, so no parameters are
            // needed to find its entry.
            String key = EOMSUtil.getSessionKey(aSession);
            keyToSession.remove(key);
            ClassPathXmlApplicationContext ctx = sessionToContext.remove(aSession);
            if (ctx != null)
            {
                ctx.close();
            }
            log.info("session[" + sessionID + "] stopped and context closed");
        }
        catch (Throwable t)
        {
            log.warn("can not stop session and close context: " + t.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized EOMSSession openSession(String aProtocol, String aHost, String aPort, String aUser, String aPassword) throws Exception
    {
        // Built from the named properties file and the connection parameters; it later replaces
        // placeholders in the context's bean definitions.
        PropertyPlaceholderConfigurer cfg =
            createPlaceholderConfigurer( "de/welreren/spooler/eoms/eoms-session.properties", aProtocol, aHost, aPort, aUser, aPassword);
        ClassPathXmlApplicationContext ctx = null;
        EOMSSessionRest session = null;
        // Set only after both maps hold the session. The finally block uses it to stop the session
        // and close the context on any throwable, including errors, while a successful open keeps
        // both alive.
        boolean opened = false;
        try
        {
            ctx = new ClassPathXmlApplicationContext(new String[] {"de/welreren/spooler/eoms/eoms-session.xml"});
            // Applies the placeholder values to the bean factory of the loaded context, before the
            // session bean is fetched.
            cfg.postProcessBeanFactory(ctx.getBeanFactory());
            session = (EOMSSessionRest)ctx.getBean("eomsSession");
            session.start();
            logSSLProtocols(log);
            String key = EOMSUtil.getSessionKey(session);
            // Registering only after start() succeeds means a session that failed to start is
            // never found by closeSession.
            keyToSession.put(key, session);
            sessionToContext.put(session, ctx);
            opened = true;
            return session;
        }
        finally
        {
            // release the resources only if the session could not be opened
            if (!opened)
            {
                if (session != null)
                {
                    session.stop();
                }
                if (ctx != null)
                {
                    ctx.close();
                }
            }
        }
    }

	@Override
	public synchronized void closeSession(String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJMSHost, String aJMSPort) throws Exception {
		try {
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
	public synchronized EOMSSession openSession(String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJMSHost, String aJMSPort) throws Exception {
  		// Uses the REST-specific properties file and XML, unlike the five-parameter variant.
  		PropertyPlaceholderConfigurer cfg = createPlaceholderConfigurer("de/welreren/spooler/eoms/eoms-session-rest.properties", aProtocol, aHost, aPort, aUser, aPassword, aJMSHost, aJMSPort);
		
  		ClassPathXmlApplicationContext ctx = null;
  		
  		EOMSSessionRest session = null;
  		
		try {
			ctx = new ClassPathXmlApplicationContext(new String[]{"de/welreren/spooler/eoms/eoms-session-rest.xml"});
	  		
			cfg.postProcessBeanFactory(ctx.getBeanFactory());
	
		  	session = (EOMSSessionRest) ctx.getBean("eomsSession");
		  	session.start();

		  	logSSLProtocols(log);
		
			String key = EOMSUtil.getSessionKey(session);
			
			keyToSession.put(key, session);
			
			sessionToContext.put(session, ctx);
			
			return session;
		}
		catch(Exception e) {
			// Undoes whatever was set up before the failure, then rethrows the caught exception to
			// the caller.
			if(session != null)
				session.stop();

			if(ctx != null)
				ctx.close();
			
			throw e;
		}
	}

}
