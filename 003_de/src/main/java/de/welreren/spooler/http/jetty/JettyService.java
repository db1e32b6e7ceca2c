/*
 * Runs an embedded Jetty server on the configured host and port, deploying each app descriptor as
 * a web application that shares one error handler. start() builds a new server on each call, and
 * stop() stops it and drops the reference, with both methods synchronized on the instance. Apps
 * marked internal are first copied from the class path under bin/ into a managed temporary
 * directory, so Jetty loads them from a real file.
 */
package de.welreren.spooler.http.jetty;

import de.welreren.spooler.http.AbstractHTTPService;
import de.welreren.spooler.http.HTTPAppDescriptor;
import de.welreren.util.ManagedTempDirectoriesService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.core.io.ClassPathResource;

/**
 * JettyService is a web-server implementation of the HTTP interface
 */
public class JettyService extends AbstractHTTPService {

  private static final String INNER_BINARY_RESOURCES_FOLDER = "bin/";
  private static final Logger log = Logger.getLogger("spooler.jetty");

  private Server server;
  private final List<HTTPAppDescriptor> apps;

  public JettyService(final @Nonnull String aProtocol, final @Nonnull String aHost, final int aPort, final @Nonnull List<HTTPAppDescriptor> aApps) {

    super(aProtocol, aHost, aPort);

    apps = aApps;
  }

  @Override
  public synchronized void start() throws Exception {

    server = new Server();

    // Add HTTP connector
    final HttpConfiguration httpConfig = new HttpConfiguration();
    // Keeps the server version out of the response headers.
    httpConfig.setSendServerVersion(false);
    final ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
    http.setPort(getPort());
    http.setHost(getHost());
    server.addConnector(http);

    // Error handler
    final JettyErrorHandler handler = new JettyErrorHandler();

    // collect handlers
    final HandlerCollection handlers = new HandlerCollection();

    // Each descriptor becomes its own web application context, and contexts are added to the
    // collection in list order.
    for (final HTTPAppDescriptor next : apps) {
      // Add webapp that makes services available
      final WebAppContext wac = new WebAppContext();
      // Turns off directory listings for the default servlet, turns on ETags and sets the
      // cache-control value it sends.
      wac.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
      wac.setInitParameter("org.eclipse.jetty.servlet.Default.etags", "true");
      wac.setInitParameter("org.eclipse.jetty.servlet.Default.cacheControl", "max-age: 0, must-revalidate");
      wac.setContextPath(next.getContextPath());
      // An internal WAR is copied out again on every start, each time into a new temporary
      // directory, because Jetty needs a file path.
      wac.setWar(next.isInternalResource() ? extractInternalResourceAndReturnPath(next.getWarPath()) : next.getWarPath());
      // Every context shares this one handler instance.
      wac.setErrorHandler(handler);
      handlers.addHandler(wac);
    }

    server.setHandler(handlers);
    // Registering the handler as a bean lets the server manage it together with its other
    // components.
    server.addBean(handler);
    // Installs a JVM shutdown hook that stops the server when the process exits.
    server.setStopAtShutdown(true);
    server.start();

    log.info("started");
  }

  @Override
  public synchronized void stop() {
    if (server != null) {
      try {
        server.stop();
        log.info("stopped");
      }
      catch (final Throwable t) {
        log.error("can't stop service", t);
      }
    }
    // The reference is cleared even if stopping failed, so a later start builds a fresh server and
    // a repeated stop does nothing.
    server = null;
  }

  /**
   * Extracts a resource below {@link JettyService#INNER_BINARY_RESOURCES_FOLDER} from the class path into a temporary
   * directory and returns the absolute path of the extracted file.
   */
  private static String extractInternalResourceAndReturnPath(final @Nonnull String aPath) throws IOException {

    // For example, "app.war" becomes "bin/app.war".
    final String resourcePath = INNER_BINARY_RESOURCES_FOLDER + aPath;

    // Only the resource's file name is kept, so "bin/app.war" is written as app.war inside a newly
    // created temporary directory.
    final Path extractedResourceDir = ManagedTempDirectoriesService.getInstance()
        .createTempDirectory("internal-resource_").resolve(Paths.get(resourcePath).getFileName());

    ClassPathResource resource = new ClassPathResource(resourcePath);

    try (final InputStream in = resource.getInputStream()) {

      if (in == null) {
        throw new IllegalStateException("can't find internal resource `" + resourcePath + "` inside JAR");
      }

      // REPLACE_EXISTING lets the copy overwrite a file already at the target path instead of
      // failing.
      Files.copy(in, extractedResourceDir, StandardCopyOption.REPLACE_EXISTING);
    }

    final String path = extractedResourceDir.toAbsolutePath().toString();

    log.info("internal resource '" + resourcePath + "' extracted to '" + path + "'");

    return path;
  }
}
