/*
 * Runs an embedded Jetty server on the configured host and port, deploying each app descriptor's
 * war as a web application under its context path. The constructor stores the app list, and
 * withSecurityHandler, called before start, attaches one shared security handler to every context.
 * Each start builds a new server whose contexts share one error handler, which is also registered
 * as a server bean; stop logs failures instead of throwing.
 */
package de.welreren.spooler.http.jetty;

import de.welreren.spooler.http.AbstractHTTPService;
import de.welreren.spooler.http.HTTPAppDescriptor;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

public class JettyService extends AbstractHTTPService {

  private static Logger log = Logger.getLogger("spooler.jetty");

  private Server server;
  private List<HTTPAppDescriptor> apps;
  private SecurityHandler securityHandler;
  
  public JettyService(String aProtocol, String aHost, int aPort, List<HTTPAppDescriptor> aApps) {
    super(aProtocol, aHost, aPort);
    apps = aApps;
  }

  public JettyService withSecurityHandler(SecurityHandler aHandler) {
    securityHandler = aHandler;
    return this;
  }

  @Override
  public synchronized void start() throws Exception {
    server = new Server();
    
    HttpConfiguration httpConfig = new HttpConfiguration();
    // Keeps the Jetty version out of response headers.
    httpConfig.setSendServerVersion(false);
    ServerConnector http = new ServerConnector(server, new ConnectionFactory[] { new HttpConnectionFactory(httpConfig) });
    http.setPort(getPort());
    http.setHost(getHost());
    server.addConnector(http);
    
    JettyErrorHandler handler = new JettyErrorHandler();

    HandlerCollection handlers = new HandlerCollection();
    
    for (HTTPAppDescriptor next : apps) {
      WebAppContext wac = new WebAppContext();
      // Turns off directory listings by the default servlet and turns on ETag headers for static
      // files.
      wac.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
      wac.setInitParameter("org.eclipse.jetty.servlet.Default.etags", "true");
      wac.setContextPath(next.contextPath);
      wac.setWar(next.warPath);
      if (securityHandler != null) {
        wac.setSecurityHandler(securityHandler);
      }
      wac.setErrorHandler(handler);
      handlers.addHandler(wac);
    }
    
    server.setHandler(handlers);
    server.addBean(handler);
    
    // Stops the server through a JVM shutdown hook when the process exits.
    server.setStopAtShutdown(true);
    
    server.start();
    
    log.info("started");
  } // start
  
  
  @Override
  public synchronized void stop() {
    if (server != null) {
      try {
        server.stop();
        log.info("stopped");
      } catch (Exception e) {
        log.error("can't stop service", e);
      }
    } // if
    // Cleared even when stopping failed, so a second stop call sees null and does nothing.
    server = null;
  } // stop
  
}
