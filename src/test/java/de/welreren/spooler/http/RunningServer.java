package de.welreren.spooler.http;

import static org.junit.Assert.fail;

import com.lh.spooler.ClientDaemon;
import com.welreren.oms.invoker.service.security.HmacSignatureService;

import de.welreren.spooler.user.CreateUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The spooler server as the program starts it (<code>spoolerstart -configdir=...</code>), in its
 * own process with the test's class path, on a copy of the project's config directory in a
 * temporary folder (working directory <code>run/bin</code>). One server for the tests of a test
 * run; it is stopped by {@link #shutdown()} or when the JVM ends. Its HTTP service is on a free
 * port, the Java-client daemon on its fixed port 7033; the user {@link #USER} may do everything.
 */
public final class RunningServer {

  public static final String USER = "oms";

  public static final String PASSWORD = "Test-Passw0rd!";

  public static final String API_KEY = "server-test-api-key";

  public static final int CLIENT_PORT = ClientDaemon.PORT;

  /**
   * Settings a test class adds to the server's spooler.properties; set before the first
   * {@link #get()} (one JVM per test class), empty for the other tests.
   */
  public static final Properties EXTRA_PROPERTIES = new Properties();

  /**
   * Guarded by the class lock of get() and shutdown().
   */
  private static RunningServer instance;

  private final Path home;

  private final int httpPort;

  private Process process;

  /**
   * The port comes from binding port 0. The probe socket is closed at once so the server process
   * can bind that port.
   */
  private RunningServer() throws Exception {
    home = Files.createTempDirectory("spooler-server");
    try (ServerSocket socket = new ServerSocket(0)) {
      httpPort = socket.getLocalPort();
    }
  }

  /**
   * The instance is set only after start() returns, so after a failed start the next call tries
   * again. The hook stops the server and deletes home when the JVM ends.
   */
  public static synchronized RunningServer get() throws Exception {
    if (instance == null) {
      RunningServer server = new RunningServer();
      server.start();
      Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
      instance = server;
    }
    return instance;
  }

  /**
   * Stops the server of this test run, if one runs (for a test class that is done with it, so
   * that the fixed client port is free again); the next {@link #get()} starts a new one.
   */
  public static synchronized void shutdown() {
    if (instance != null) {
      instance.stop();
      instance = null;
    }
  }

  /**
   * The exit code of the server process once it has ended, <tt>null</tt> if it still runs after
   * the given time.
   */
  public Integer awaitExit(long aMillis) throws InterruptedException {
    // exitValue is read only after waitFor reports the end, so it never throws here.
    return process.waitFor(aMillis, java.util.concurrent.TimeUnit.MILLISECONDS) ? process.exitValue() : null;
  }

  public int getHttpPort() {
    return httpPort;
  }

  public Path getHome() {
    return home;
  }

  /** a signature service with the server's API key */
  public HmacSignatureService getSignatureService() {
    HmacSignatureService service = new HmacSignatureService();
    service.setTokenKey(API_KEY);
    return service;
  }

  /** a URL of this server's web app /oms with the given parameters, signed with the API key */
  public URL signedURL(String aPath, Map<String, String> aParams) throws Exception {
    Map<String, String> params = new LinkedHashMap<>(aParams);
    // The signature covers only aParams and is appended as the last parameter.
    params.put("signature", getSignatureService().getToken(aParams).getSignatureWithHeader());
    return url(aPath, params);
  }

  /** a URL of this server's web app /oms with the given parameters, unsigned */
  public URL url(String aPath, Map<String, String> aParams) throws Exception {
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String> e : aParams.entrySet()) {
      // Example: {a=1, b=x y} gives "?a=1&b=x+y". aPath is not encoded.
      query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
          .append("=").append(URLEncoder.encode(e.getValue(), "UTF-8"));
    }
    return new URL("http", "127.0.0.1", httpPort, "/oms" + aPath + query);
  }

  /**
   * Uploads a file as a new job (multipart POST to /oms/upload-job) with the given form fields;
   * the connection, for its status and answer
   */
  public HttpURLConnection upload(URL aURL, String aFileName, String aData, Map<String, String> aFields) throws Exception {
    // Field values and aData must not contain this boundary line, or the form splits there.
    String boundary = "----spooler-test-boundary";
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> e : aFields.entrySet()) {
      body.append("--").append(boundary).append("\r\n")
          .append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n")
          .append(e.getValue()).append("\r\n");
    }
    body.append("--").append(boundary).append("\r\n")
        .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(aFileName).append("\"\r\n")
        .append("Content-Type: application/octet-stream\r\n\r\n").append(aData).append("\r\n")
        .append("--").append(boundary).append("--\r\n");
    HttpURLConnection c = (HttpURLConnection) aURL.openConnection();
    c.setDoOutput(true);
    c.setRequestMethod("POST");
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    return c;
  }

  /** uploads a file as a new job and returns its job locator as the server writes it, "[info-job:job]" */
  public String uploadJob(String aFileName, String aData, Map<String, String> aFields) throws Exception {
    // Only the empty query is signed; the form fields travel in the body.
    HttpURLConnection c = upload(signedURL("/upload-job", Collections.<String, String>emptyMap()), aFileName, aData, aFields);
    String answer = read(c);
    if (c.getResponseCode() != 200) {
      throw new IllegalStateException("upload refused: " + c.getResponseCode() + " " + answer);
    }
    // Only digit pairs match, such as "[12:34]".
    Matcher m = Pattern.compile("<job-locator>(\\[[0-9]+:[0-9]+\\])</job-locator>").matcher(answer);
    if (!m.find()) {
      throw new IllegalStateException("no job locator in: " + answer);
    }
    return m.group(1);
  }

  /** the response body (or error body) of a request */
  public static String read(HttpURLConnection aConnection) throws Exception {
    // Statuses from 400 up have their body in the error stream, which may be null; then the answer
    // is "".
    InputStream in = aConnection.getResponseCode() < 400 ? aConnection.getInputStream() : aConnection.getErrorStream();
    if (in == null) {
      return "";
    }
    try (InputStream body = in) {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = body.read(buf)) > 0;) {
        data.write(buf, 0, n);
      }
      return data.toString("UTF-8");
    }
  }

  /** the config/ folder of the checkout, above the working directory */
  public static Path findConfigDir() {
    // Searches from the working directory up to the file system root; the nearest match wins.
    for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
      if (Files.exists(dir.resolve("config/spoolerinst.xml"))) {
        return dir.resolve("config");
      }
    }
    throw new IllegalStateException("no config/spoolerinst.xml above " + Paths.get("").toAbsolutePath());
  }

  /** copies the folder aFrom with all below it to aTo */
  public static void copyTree(Path aFrom, Path aTo) throws Exception {
    try (Stream<Path> paths = Files.walk(aFrom)) {
      for (Path p : (Iterable<Path>) paths::iterator) {
        // The relative path goes through toString so that aTo may lie on another file system
        // provider. Files.walk yields a directory before its contents, so target folders exist
        // before files are copied into them.
        Path target = aTo.resolve(aFrom.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else {
          Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /**
   * the shipped spooler.properties with HTTP on 127.0.0.1 and aSettings, in aHome/props: the
   * folder to put first on a server's class path
   */
  private static Path writeSettings(Path aHome, Properties aSettings) throws Exception {
    Properties properties = new Properties();
    try (InputStream in = RunningServer.class.getClassLoader().getResourceAsStream("spooler.properties")) {
      if (in != null) {
        properties.load(in);
      }
    }
    properties.setProperty("spooler.http-service.host", "127.0.0.1");
    properties.putAll(aSettings);
    // This folder goes first on the class path, so its spooler.properties shadows the shipped one.
    Path props = Files.createDirectories(aHome.resolve("props"));
    try (OutputStream out = new FileOutputStream(props.resolve("spooler.properties").toFile())) {
      properties.store(out, "test server");
    }
    return props;
  }

  /**
   * A server of a test in its own JVM, in aHome: aMain with the config dir aHome/config (a copy of
   * config/ unless the test made it already) and aArgs as its arguments, aSettings over the shipped
   * spooler.properties, HTTP on a free port and the Java-client daemon off (its port is fixed and
   * other test servers may hold it); its output goes to aHome/server.log.
   */
  public static Process startMain(Path aHome, Properties aSettings, Class<?> aMain, String... aArgs) throws Exception {
    Path config = aHome.resolve("config");
    if (!Files.exists(config)) {
      // A config dir the test prepared is used as it is.
      copyTree(findConfigDir(), config);
      // the printers store of the config dir; it marks the printers of config.xml as migrated
      Files.createDirectories(config.resolve("printers"));
    }
    Path bin = Files.createDirectories(aHome.resolve("run/bin"));
    Properties settings = new Properties();
    try (ServerSocket s = new ServerSocket(0)) {
      settings.setProperty("spooler.http-service.port", String.valueOf(s.getLocalPort()));
    }
    settings.setProperty("spooler.java-client.enabled", "false");
    // aSettings comes last, so a test may override the port or turn the client daemon back on.
    settings.putAll(aSettings);
    Path props = writeSettings(aHome, settings);

    List<String> command = new ArrayList<String>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
        // the LevelDB store of the Apollo broker
        "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED",
        "-cp", props + File.pathSeparator + System.getProperty("java.class.path"),
        aMain.getName(), config + File.separator));
    command.addAll(Arrays.asList(aArgs));
    ProcessBuilder builder = new ProcessBuilder(command);
    builder.directory(bin.toFile());
    builder.redirectErrorStream(true);
    // A File redirect truncates the log, so each attempt in start() begins with an empty
    // server.log, and a "SPOOLER STARTED" from an earlier attempt cannot count.
    builder.redirectOutput(aHome.resolve("server.log").toFile());
    return builder.start();
  }

  private void start() throws Exception {
    Path config = home.resolve("config");
    copyTree(findConfigDir(), config);
    Files.createDirectories(config.resolve("printers"));
    Path bin = Files.createDirectories(home.resolve("run/bin"));

    // the user of the tests, in the users file of the config dir as the program's CreateUser tool
    // writes it
    Path users = config.resolve("users/spooler.users");
    // CreateUser works on an existing users file.
    if (!Files.exists(users)) {
      Files.createFile(users);
    }
    new CreateUser(users.toString()).createUserOrUpdatePassword(USER, PASSWORD);

    // the shipped spooler.properties with this server's port and key, first on the class path
    Properties properties = new Properties();
    properties.setProperty("spooler.http-service.port", String.valueOf(httpPort));
    properties.setProperty("spooler.api-key", API_KEY);
    properties.setProperty("spooler.apollo.enabled", "false");
    properties.setProperty("spooler.http-service.realtime-monitor", "flex");
    // Added last, so a test class can override any of these settings.
    properties.putAll(EXTRA_PROPERTIES);
    Path props = writeSettings(home, properties);

    // the client port is fixed: another server on this machine may hold it, then this one ends at
    // its start (ClientDaemon) and is started again once the port is free
    File log = home.resolve("server.log").toFile();
    for (int attempt = 1; attempt <= 5; attempt++) {
      // Waits up to 120 s for the fixed client port, polling every 500 ms. After that the server
      // is started anyway, and a clash shows up as the ClientDaemon failure below.
      for (long until = System.currentTimeMillis() + 120000; !isFree(CLIENT_PORT) && System.currentTimeMillis() < until;) {
        Thread.sleep(500);
      }
      ProcessBuilder builder = new ProcessBuilder(
          Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
          // XStream and cglib reflect on JDK classes (java 9 and later)
          "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
          "-cp", props + File.pathSeparator + System.getProperty("java.class.path"),
          "spoolerstart", "-doNotCheckJavaVersion", "-configdir=" + config + File.separator);
      builder.directory(bin.toFile());
      builder.redirectErrorStream(true);
      builder.redirectOutput(log);
      process = builder.start();

      // Each attempt gets 90 s to reach both conditions, or until the process ends.
      long deadline = System.currentTimeMillis() + 90000;
      while (process.isAlive() && System.currentTimeMillis() < deadline) {
        // Both are needed: the start line in the log and a connection accepted on the HTTP port.
        if (new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("SPOOLER STARTED")
            && isListening(httpPort)) {
          return;
        }
        Thread.sleep(250);
      }
      String text = tail(log);
      // A retry happens only when the process has ended and its log names ClientDaemon with
      // "Address already in use". A server still running at the deadline, or any other failure, is
      // stopped, and fail throws, which ends the loop.
      if (process.isAlive() || !(text.contains("ClientDaemon") && text.contains("Address already in use"))) {
        stop();
        fail("server did not start:\n" + text);
      }
    }
    fail("client port " + CLIENT_PORT + " stays in use");
  }

  private static boolean isFree(int aPort) {
    try (ServerSocket s = new ServerSocket(aPort)) {
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  private static boolean isListening(int aPort) {
    try (Socket s = new Socket("127.0.0.1", aPort)) {
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /** the last 4000 characters of a server's log */
  public static String tail(File aLog) throws Exception {
    if (!aLog.exists()) {
      return "";
    }
    String text = new String(Files.readAllBytes(aLog.toPath()), StandardCharsets.UTF_8);
    // Example: a 10000-character log gives characters 6000 to 9999; a shorter log is returned
    // whole.
    return text.substring(Math.max(0, text.length() - 4000));
  }

  /** the last part of the server's log */
  public String logTail() throws Exception {
    return tail(home.resolve("server.log").toFile());
  }

  private void stop() {
    if (process != null && process.isAlive()) {
      process.destroy();
      // The interrupt flag is restored; deletion still follows.
      try {
        process.waitFor();
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    try (Stream<Path> paths = Files.walk(home)) {
      // In reverse order, a child path sorts before its parent, so files are deleted before their
      // folders. Results of delete are ignored.
      paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
    catch (Exception e) {
      // left for the system's temp clean-up
    }
  }
}
