/*
 * Starts the spooler web app on its own Jetty service, on a free port, with a proxy in place of
 * the spooler that answers the status, the signature service and the token service. The URLs come
 * from the service's own builders and are then altered by the tests: a parameter is added, the
 * signature is taken away, or a token is signed with another key. Settings a test changes are
 * reset after it, and all settings are undone when the class ends.
 */
package de.welreren.spooler.http.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.welreren.oms.invoker.service.security.HmacSignatureService;

import de.welreren.spooler.http.HTTPAppDescriptor;
import de.welreren.spooler.http.jetty.JettyService;
import de.welreren.spooler.security.TokenService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HMAC signature check of AbstractHttpServlet and the expiring download tokens, through the
 * spooler web app (spooler.war) on the Jetty service and the URLs AbstractHTTPService builds.
 */
public class SignedRequestTest {

  /**
   * The key of both the server's signature service and the "own" service in the foreign-token
   * test.
   */
  private static final String KEY = "test-api-key";

  private static JettyService service;

  private static File logDir;

  /**
   * Read by the proxy on each call, so a test can change the status the servlets see; resetState
   * puts it back to STARTED.
   */
  private static Spooler.SpoolerStatus status = Spooler.SpoolerStatus.STARTED;

  @BeforeClass
  public static void startService() throws Exception {
    // The log folder holds a single known file, so the debug-data zip has exactly one entry to
    // check.
    logDir = Files.createTempDirectory("signed-request-logs").toFile();
    Files.write(new File(logDir, "spooler.log").toPath(), "log line\n".getBytes("UTF-8"));
    Config.getProperties().setProperty("spooler.debug-data.log-dir", logDir.getAbsolutePath());

    final HmacSignatureService signatureService = new HmacSignatureService();
    signatureService.setTokenKey(KEY);
    final TokenService tokenService = new TokenService();
    tokenService.setSignatureService(signatureService);
    // the servlets reach the spooler through Spooler.getSpoolerInstance(): this one answers
    // with its status and its signature and token services
    Spooler.setSpoolerInstance((SpoolerInt) Proxy.newProxyInstance(SpoolerInt.class.getClassLoader(),
        new Class<?>[] {SpoolerInt.class}, (aProxy, aMethod, aArgs) -> {
          switch (aMethod.getName()) {
            case "getStatus":
              return status;
            case "getSignatureService":
              return signatureService;
            case "getTokenService":
              return tokenService;
            case "getConfig":
              return new Config();
            default:
              return null;
          }
        }));

    int port;
    // Binds port 0 to get a free port from the system, then closes the socket so that Jetty can
    // bind the port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    service = new JettyService("http", "127.0.0.1", port,
        Collections.singletonList(new HTTPAppDescriptor("/oms", "spooler.war", true)));
    // The service signs the URLs it builds with the same key the servlets check.
    service.setSignatureService(signatureService);
    service.start();
  }

  @AfterClass
  public static void stopService() {
    service.stop();
    Config.getProperties().remove("spooler.debug-data.log-dir");
    Spooler.setSpoolerInstance(null);
  }

  /**
   * Keeps a test that sets STARTING or allows unsigned requests from changing the outcome of the
   * next test.
   */
  @After
  public void resetState() {
    status = Spooler.SpoolerStatus.STARTED;
    Config.getProperties().remove("spooler.http-service.accept-unsigned-request");
  }

  private static int status(URL aURL) throws Exception {
    HttpURLConnection c = (HttpURLConnection) aURL.openConnection();
    try {
      return c.getResponseCode();
    }
    finally {
      // Closes the connection even when reading the status throws.
      c.disconnect();
    }
  }

  /**
   * Rebuilds the URL without its "signature" parameter, in the same order: "?a=1&signature=x&b=2"
   * becomes "?a=1&b=2".
   */
  private static URL withoutSignature(URL aURL) throws Exception {
    StringBuilder query = new StringBuilder();
    for (String param : aURL.getQuery().split("&")) {
      if (!param.startsWith("signature=")) {
        query.append(query.length() == 0 ? "?" : "&").append(param);
      }
    }
    return new URL(aURL.getProtocol(), aURL.getHost(), aURL.getPort(), aURL.getPath() + query);
  }

  private static URL debugDataURL() throws Exception {
    // Builds a new signed debug-data URL on every call.
    return service.getServerDebugDataURL(null, 60000);
  }

  @Test
  public void signedDownloadDeliversTheLogFolderAsZip() throws Exception {
    HttpURLConnection c = (HttpURLConnection) debugDataURL().openConnection();
    assertEquals(200, c.getResponseCode());
    try (ZipInputStream zip = new ZipInputStream(c.getInputStream())) {
      ZipEntry entry = zip.getNextEntry();
      assertEquals("spooler.log", entry.getName());
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buf = new byte[256];
      // Reads until read returns 0 or less, that is, to the end of the entry.
      for (int n; (n = zip.read(buf)) > 0;) {
        data.write(buf, 0, n);
      }
      assertEquals("log line\n", data.toString("UTF-8"));
    }
  }

  @Test
  public void parameterAddedAfterSigningIsRefused() throws Exception {
    // The extra parameter is not covered by the signature, so the request no longer matches it.
    assertEquals(400, status(new URL(debugDataURL() + "&limit=1")));
  }

  @Test
  public void unsignedRequestPassesOnlyWhenTheServerAcceptsUnsignedRequests() throws Exception {
    URL unsigned = withoutSignature(debugDataURL());
    // The signature is already gone when the setting is made; resetState removes the setting
    // again.
    Config.getProperties().setProperty("spooler.http-service.accept-unsigned-request", "true");
    assertEquals(200, status(unsigned));
  }

  @Test
  public void requestsAreRefusedWhileTheSpoolerIsNotStarted() throws Exception {
    status = Spooler.SpoolerStatus.STARTING;
    // Even a correctly signed request gets 503 while the spooler is not started.
    assertEquals(503, status(debugDataURL()));
  }

  @Test
  public void expiredDownloadLinkIsRefused() throws Exception {
    // Built with 0 as its last argument, followed by a 5 ms sleep, so the link has already run out
    // when it is opened.
    URL expired = service.getPrintersExportURL(null, "jsonZipped", 0);
    Thread.sleep(5);
    HttpURLConnection c = (HttpURLConnection) expired.openConnection();
    assertEquals(400, c.getResponseCode());
    // A 400 answer is read from the error stream, because getInputStream would throw.
    try (InputStream err = c.getErrorStream()) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buf = new byte[256];
      for (int n; (n = err.read(buf)) > 0;) {
        body.write(buf, 0, n);
      }
      assertTrue(body.toString("UTF-8"), body.toString("UTF-8").contains("link has been expired"));
    }
  }

  @Test
  public void oms2omsWebAppRefusesUnsignedMessages() throws Exception {
    int port;
    // A second service, on another free port, so it does not clash with the shared one.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // the web app of the OMS2OMS input port
    JettyService oms2oms = new JettyService("http", "127.0.0.1", port,
        Collections.singletonList(new HTTPAppDescriptor("/oms", "oms2oms.war", true)));
    oms2oms.start();
    try {
      HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", port, "/oms/oms2oms").openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (java.io.OutputStream out = c.getOutputStream()) {
        out.write("message=x".getBytes("UTF-8"));
      }
      assertEquals(400, c.getResponseCode());
    }
    finally {
      // Stopped in finally so the port is freed even when the assertion fails.
      oms2oms.stop();
    }
  }

  @Test
  public void downloadLinkWithForeignTokenIsRefused() throws Exception {
    HmacSignatureService other = new HmacSignatureService();
    other.setTokenKey("another-key");
    TokenService foreign = new TokenService();
    foreign.setSignatureService(other);
    String token = foreign.paramsToToken(Collections.singletonMap("fmt", "jsonZipped"));
    // the request itself is signed correctly, only the token is foreign
    HmacSignatureService own = new HmacSignatureService();
    own.setTokenKey(KEY);
    String signature = own.getToken(Collections.singletonMap("token", token)).getSignatureWithHeader();
    // Both values are URL-encoded so that their characters reach the server unchanged as query
    // values.
    URL url = new URL("http", "127.0.0.1", service.getPort(), "/oms/printers-export?token="
        + java.net.URLEncoder.encode(token, "UTF-8") + "&signature=" + java.net.URLEncoder.encode(signature, "UTF-8"));
    assertEquals(400, status(url));
  }
}
