/*
 * Starts the spooler as a separate Java process in a temporary home directory built from the
 * shipped config/ tree, with three users whose rights differ through a policy file, and checks its
 * web-socket API one message group at a time. startServer runs once before the tests and sets the
 * static state they share: the process, the home directory, the HTTP port and the web-socket
 * endpoint. Each test opens its own WebSocketTestClient, logs in through login, sends messages
 * built with Message and reads the answers with string, type and indexOf. Jobs enter the server
 * through uploadJob over plain HTTP. All tests talk to the same server, so settings one test
 * leaves behind can be seen by the next.
 */
package de.welreren.spooler.http.servlet.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lh.spooler.printer2.RunningServerPrinters;

import de.welreren.spooler.user.CreateUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web-socket API of a running spooler: the server is started as its own process (its start
 * class, the shipped config/ directory, free local ports), and a web-socket client sends the JSON
 * messages of each message group to /oms/websocket and checks the JSON answers.
 */
public class SpoolerWebSocketApiTest {
  /**
   * The default user of login; the policy written in startServer grants it all rights.
   */
  private static final String USER = "tester";
  /**
   * All three users share this password, so login(aClient, aUser) takes no password argument.
   */
  private static final String PASSWORD = "Tester-Passw0rd!";
  /** a user who may do all but unlock the client settings */
  private static final String VIEWER = "viewer";
  /** a user who may do all but mark jobs */
  private static final String NO_MARKER = "no-marker";

  /**
   * Temporary directory that holds etc/, props/, bin/ and server.log; stopServer deletes it
   * together with everything in it.
   */
  private static Path home;
  /**
   * Stays null until the process starts, which is why stopServer checks it before destroying
   * anything.
   */
  private static Process server;
  /**
   * The same port serves the web socket and the job upload at /oms/upload-job.
   */
  private static int httpPort;
  private static URI endpoint;

  /**
   * The order matters. Config, users and properties are written before the process starts, and
   * waitForServer blocks until the endpoint takes connections, so no test runs against a server
   * that is still starting.
   */
  @BeforeClass
  public static void startServer() throws Exception {
    home = Files.createTempDirectory("spooler-ws-test");
    Path etc = home.resolve("etc");
    // The server works on a copy, so files it writes, such as the etc/events.xml the clean-up test
    // reads, land under home and are deleted with it.
    copyTree(Paths.get("config"), etc);
    Path configXml = etc.resolve("config.xml");
    // the OMS input would listen on a fixed port; this test needs the web server only
    String config = new String(Files.readAllBytes(configXml), StandardCharsets.UTF_8)
        .replace("<UPSIn_activ>true</UPSIn_activ>", "<UPSIn_activ>false</UPSIn_activ>");
    // The replace matches only that exact element text; if config.xml spells it differently, the
    // file is written back unchanged.
    Files.write(configXml, config.getBytes(StandardCharsets.UTF_8));
    Path users = etc.resolve("users");
    Files.createDirectories(users);
    // Writing an empty array creates the users file, or empties one copied from config, before the
    // first account is added.
    Files.write(users.resolve("spooler.users"), new byte[0]);
    // Three separate CreateUser objects work on the same path, one for each account, all with
    // PASSWORD.
    new CreateUser(users.resolve("spooler.users").toString()).createUserOrUpdatePassword(USER, PASSWORD);
    new CreateUser(users.resolve("spooler.users").toString()).createUserOrUpdatePassword(VIEWER, PASSWORD);
    new CreateUser(users.resolve("spooler.users").toString()).createUserOrUpdatePassword(NO_MARKER, PASSWORD);
    // CREATE together with APPEND adds these lines to a spooler.policy copied from config, or
    // starts a new one. VIEWER and NO_MARKER are each granted all rights and then denied one, and
    // the denial line follows the grant line.
    Files.write(users.resolve("spooler.policy"), (USER + " all granted\n" + VIEWER + " all granted\n" + VIEWER
        + " unlock-client-settings denied\n" + NO_MARKER + " all granted\n" + NO_MARKER + " mark-job denied\n")
        .getBytes(StandardCharsets.UTF_8),
        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);

    // The socket that found the port is already closed by the time the server process binds it.
    httpPort = freePort();
    Properties properties = new Properties();
    // The base settings come from spooler.properties on the test class path; if that resource is
    // missing, in is null and load throws a NullPointerException.
    try (InputStream in = SpoolerWebSocketApiTest.class.getClassLoader().getResourceAsStream("spooler.properties")) {
      properties.load(in);
    }
    properties.setProperty("spooler.http-service.port", String.valueOf(httpPort));
    // Only the HTTP service is needed, so the Java client service and the service named apollo are
    // switched off.
    properties.setProperty("spooler.java-client.enabled", "false");
    properties.setProperty("spooler.apollo.enabled", "false");
    // jobs for the job messages are uploaded without a signature
    properties.setProperty("spooler.http-service.accept-unsigned-request", "true");
    Path props = home.resolve("props");
    Files.createDirectories(props);
    try (OutputStream out = Files.newOutputStream(props.resolve("spooler.properties"))) {
      properties.store(out, "web-socket API test");
    }
    // bin exists only to be the working directory of the server process.
    Path bin = home.resolve("bin");
    Files.createDirectories(bin);

    // The server runs on the same Java installation as the tests.
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    // props comes first on the class path, so a lookup of spooler.properties finds the changed
    // copy before the one the tests loaded.
    String classPath = props + File.pathSeparator + System.getProperty("java.class.path");
    // The configdir argument ends with a separator. The server's standard output and errors go
    // together into server.log, which waitForServer names when the process dies.
    server = new ProcessBuilder(java, "-cp", classPath, "com.lh.spooler.Spooler", "-configdir=" + etc + File.separator)
        .directory(bin.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("server.log").toFile()).start();
    endpoint = new URI("ws://127.0.0.1:" + httpPort + "/oms/websocket");
    waitForServer();
  }

  /**
   * destroy asks the process to end; only if it has not ended within 20 s is it killed by force,
   * with up to 10 s more of waiting.
   */
  @AfterClass
  public static void stopServer() throws Exception {
    if (server != null) {
      server.destroy();
      if (!server.waitFor(20, TimeUnit.SECONDS)) {
        server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
      }
    }
    if (home != null) {
      try (Stream<Path> paths = Files.walk(home)) {
        // In reverse order each child path comes before its parent, because a longer path with the
        // same prefix sorts higher, so directories are already empty when they are deleted; failed
        // deletes are ignored.
        paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
  }

  @Test
  public void sessionLoginEchoAndLogout() throws Exception {
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      // The handshake arrives unasked right after connecting, before any login.
      JsonObject handshake = client.awaitType("handshake");
      assertTrue(handshake.has("serverVersion"));
      assertTrue(handshake.has("sessionId"));

      JsonObject login = login(client);
      assertEquals("login", type(login));
      assertEquals(USER, login.get("userName").getAsString());
      assertTrue(login.getAsJsonObject("policies").get("all").getAsBoolean());
      // The policies map must hold rights only, with no password key among them.
      assertFalse(login.getAsJsonObject("policies").has("password"));
      assertFalse(login.getAsJsonObject("userInfo").get("serialKeyIsValid").getAsBoolean());

      // A second login on a logged-in session is refused with already-logged-in but does not end
      // the session, as the echo afterwards shows.
      JsonObject again = client.call(message("login").with("user", USER).with("password", PASSWORD).json);
      assertEquals("already-logged-in", again.get("errorCode").getAsString());

      JsonObject echo = client.call(message("echo").with("message", "hello").json);
      assertEquals("echo", type(echo));
      assertEquals("hello", echo.get("message").getAsString());

      assertEquals("logout", type(client.call(message("logout").json)));
      // logout is answered first, and then the server closes the socket, which awaitClosed
      // reports.
      assertTrue(client.awaitClosed());
    }
  }

  @Test
  public void loginWithBadCredentialsIsRefusedAndClosed() throws Exception {
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      // A wrong password is answered with bad-credentials, and then the server closes the
      // connection.
      JsonObject refused = client.call(message("login").with("user", USER).with("password", "wrong").json);
      assertEquals("error", type(refused));
      assertEquals("bad-credentials", refused.get("errorCode").getAsString());
      assertTrue(client.awaitClosed());
    }
  }

  @Test
  public void sessionMessageWithoutLoginIsRefusedAndClosed() throws Exception {
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      // A session message sent before login is refused with no-session-found, and the connection
      // is closed.
      JsonObject refused = client.call(message("enumeratePrinters").json);
      assertEquals("no-session-found", refused.get("errorCode").getAsString());
      assertTrue(client.awaitClosed());
    }
  }

  @Test
  public void unknownUnparsableAndIncompleteMessagesAnswerErrors() throws Exception {
    // Unlike the refusals above, these errors leave the connection open: the same client goes on
    // to log in.
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      JsonObject unknown = client.call(message("noSuchMessage").json);
      assertEquals("error", type(unknown));
      assertEquals("unknown-message-type", unknown.get("errorCode").getAsString());
      // An unknown type echoes the parsed message back as an object under sourceMessage.
      assertEquals("noSuchMessage", unknown.getAsJsonObject("sourceMessage").get("type").getAsString());

      // This is raw text, not a Message, so it cannot be parsed. The answer echoes it as a plain
      // string, and it is found by its errorCode.
      client.sendText("{not json");
      JsonObject invalid = client.await(m -> m.has("errorCode") && "invalid-message".equals(m.get("errorCode").getAsString()));
      assertEquals("{not json", invalid.get("sourceMessage").getAsString());

      login(client);
      // a mandatory key missing
      JsonObject missing = client.call(message("deleteEvent").json);
      assertEquals("invalid-message", missing.get("errorCode").getAsString());
      // The error names the absent key under data.key.
      assertEquals("index", missing.getAsJsonObject("data").get("key").getAsString());
    }
  }

  @Test
  public void printers() throws Exception {
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      login(client);
      JsonArray drivers = client.call(message("enumeratePrinterDriverDescriptors").json).getAsJsonArray("descriptors");
      // FilePrinterDriverDescriptor must be among the driver types the server offers.
      assertTrue(contains(drivers, "type", "FilePrinterDriverDescriptor"));

      File output = home.resolve("printer.out").toFile();
      // The output path is escaped for JSON, with backslashes doubled for Windows paths, and lies
      // under home so it is deleted with that directory. The printer starts paused.
      JsonObject printer = JsonParser.parseString("{\"name\":\"ws-printer\",\"redirected\":false,\"paused\":true,"
          + "\"driverDescriptor\":{\"type\":\"FilePrinterDriverDescriptor\",\"properties\":{},"
          + "\"propertyDescriptors\":{\"outputFileName\":\"" + output.getAbsolutePath().replace("\\", "\\\\") + "\"}}}").getAsJsonObject();
      client.send(message("createPrinter").with("printer", printer).json);
      // The creation comes back as a printer message with action created, so it is awaited by type
      // and action rather than through call. The locator it carries is used by the steps below.
      JsonObject created = client.await(m -> "printer".equals(type(m)) && "created".equals(m.get("action").getAsString()));
      long locator = created.getAsJsonObject("printer").get("locator").getAsLong();
      assertEquals("ws-printer", created.getAsJsonObject("printer").get("name").getAsString());

      JsonArray printers = client.call(message("enumeratePrinters").json).getAsJsonArray("printers");
      assertTrue(contains(printers, "name", "ws-printer"));

      // Unpausing is confirmed by an updated printer message whose printer is no longer paused;
      // updated messages that still show it paused do not match the predicate.
      client.send(message("togglePrinterPause").with("printerLocator", locator).with("paused", false).json);
      JsonObject updated = client.await(m -> "printer".equals(type(m)) && "updated".equals(m.get("action").getAsString())
          && !m.getAsJsonObject("printer").get("paused").getAsBoolean());
      assertEquals(locator, updated.getAsJsonObject("printer").get("locator").getAsLong());

      // 987654321 is a locator this test never created. The refusal is an invalid-message whose
      // data.details holds the lookup failure.
      JsonObject noPrinter = client.call(message("openPrinterQueue").with("printerLocator", 987654321L).json);
      assertEquals("invalid-message", noPrinter.get("errorCode").getAsString());
      assertEquals("no.printer.found.by-locator", noPrinter.getAsJsonObject("data").get("details").getAsString());

      // The deletion is confirmed by a deleted printer message before the list is read again.
      client.send(message("deletePrinter").with("printerLocator", locator).json);
      client.await(m -> "printer".equals(type(m)) && "deleted".equals(m.get("action").getAsString()));
      assertFalse(contains(client.call(message("enumeratePrinters").json).getAsJsonArray("printers"), "name", "ws-printer"));
    }
  }

  @Test
  public void printerWithAQueuedJobIsNotDeleted() throws Exception {
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      login(client);
      // a paused printer keeps the job that the standard task sends to it in its queue
      File output = home.resolve("full-printer.out").toFile();
      JsonObject printer = JsonParser.parseString("{\"name\":\"ws-full\",\"redirected\":false,\"paused\":true,"
          + "\"driverDescriptor\":{\"type\":\"FilePrinterDriverDescriptor\",\"properties\":{},"
          + "\"propertyDescriptors\":{\"outputFileName\":\"" + output.getAbsolutePath().replace("\\", "\\\\") + "\"}}}").getAsJsonObject();
      client.send(message("createPrinter").with("printer", printer).json);
      long locator = client.await(m -> "printer".equals(type(m)) && "created".equals(string(m, "action")))
          .getAsJsonObject("printer").get("locator").getAsLong();
      // The task has one item that sends to the printer ws-full, with an empty AND filter.
      // setInputTasksNames then makes it the standard task for incoming jobs.
      JsonObject task = JsonParser.parseString("{\"name\":\"ws-full\",\"isActive\":true,\"filter\":{\"AND\":[]},\"taskItems\":[{"
          + "\"name\":\"to-printer\",\"accounting\":{\"isActive\":false,\"file\":\"\",\"header\":\"\",\"values\":\"\"},"
          + "\"sendTo\":\"printer\",\"printer\":{\"name\":\"ws-full\",\"isDynamic\":false},\"importAndUseSAPPrinter\":false}]}")
          .getAsJsonObject();
      client.call(message("createTask").with("task", task).json);
      JsonArray names = new JsonArray();
      names.add("ws-full");
      client.call(message("setInputTasksNames").with("tasks", names).with("standardTask", "ws-full").json);
      // The finally block clears the input tasks and deletes the task even when an assertion
      // fails, so ws-full is no longer the standard task for later uploads. The printer itself
      // stays, because its queue holds a job.
      try {
        uploadJob("ws-full", "queued job\n");
        // The condition asks for the printer list again each time it is called. If ws-full were
        // missing from the list, indexOf would give -1 and get(-1) would throw.
        assertTrue("job not queued", RunningServerPrinters.await(20000, () -> {
          JsonArray printers = client.call(message("enumeratePrinters").json).getAsJsonArray("printers");
          return printers.get(indexOf(printers, "name", "ws-full")).getAsJsonObject().get("queueSize").getAsInt() > 0;
        }));
        JsonObject refused = client.call(message("deletePrinter").with("printerLocator", locator).json);
        // While a job is queued, the delete is answered with queue-not-empty.
        assertEquals("queue-not-empty", string(refused, "errorCode"));
      } finally {
        client.call(message("setInputTasksNames").with("tasks", new JsonArray()).json);
        client.call(message("deleteTask").with("name", "ws-full").json);
      }
    }
  }

  @Test
  public void jobsNavigationAndActions() throws Exception {
    // uploadJob returns the two numbers of the upload answer; the first is used as infoJobID and
    // the second as jobID. For an answer holding [12:34] the locator is
    // {"jobID":34,"infoJobID":12}.
    String[] job = uploadJob("ws-api", "ws-api job data\n");
    JsonObject locator = JsonParser.parseString("{\"jobID\":" + job[1] + ",\"infoJobID\":" + job[0] + "}").getAsJsonObject();
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      login(client);
      JsonArray columns = client.call(message("getJobsTableDescriptor").json).getAsJsonArray("columns");
      assertTrue(columns.size() > 0);

      client.send(message("initNavigationScope").with("pageSize", 20).json);
      // initNavigationScope is answered by navigationScope messages; waiting for status COMPLETED
      // makes sure the scope is ready before findJob.
      client.await(m -> "navigationScope".equals(type(m)) && m.has("status") && "COMPLETED".equals(m.get("status").getAsString()));

      JsonObject found = client.call(message("findJob").with("variables", JsonParser.parseString("{\"JOBID\":\"" + job[1] + "\"}")).json);
      // Gson compares JsonObjects member by member, so key order does not matter, but both IDs
      // must be equal.
      assertEquals(locator, found.get("jobLocator"));

      JsonObject printData = client.call(message("getJobPrintData").with("jobLocator", locator).json);
      assertEquals("jobPrintData", type(printData));
      assertTrue(printData.has("jobState"));

      JsonArray locators = new JsonArray();
      locators.add(locator);
      JsonObject properties = client.call(message("getJobsProperties").with("jobLocators", locators).json);
      JsonObject first = properties.getAsJsonArray("data").get(0).getAsJsonObject();
      assertTrue(first.get("historyURL").getAsString().contains("/oms/job-history?"));

      // After the WS marker is set, the job's properties must contain an entry whose value is WS.
      client.call(message("setJobsMarker").with("marker", "WS").with("jobLocators", locators).json);
      JsonArray jobProperties = client.call(message("getJobsProperties").with("jobLocators", locators).json)
          .getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonArray("properties");
      assertTrue(contains(jobProperties, "value", "WS"));

      JsonObject exportUrl = client.call(message("getJobsExportURL").with("format", "csv").with("jobLocators", locators).json);
      assertTrue(exportUrl.get("data").getAsString().contains("/oms/jobs-export?"));

      // deleteJobs is answered with its own type, and the deletion is also reported as a
      // navigationScope message with action deleted.
      assertEquals("deleteJobs", type(client.call(message("deleteJobs").with("jobLocators", locators).json)));
      client.await(m -> "navigationScope".equals(type(m)) && "deleted".equals(string(m, "action")));
    }
  }

  @Test
  public void jobsMarkerIsRefusedWithoutTheRight() throws Exception {
    // The job exists before the NO_MARKER session opens.
    String[] job = uploadJob("ws-no-marker", "no marker data\n");
    JsonArray locators = new JsonArray();
    locators.add(JsonParser.parseString("{\"jobID\":" + job[1] + ",\"infoJobID\":" + job[0] + "}"));
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      login(client, NO_MARKER);
      // The policy denies mark-job to NO_MARKER, so setJobsMarker is refused and the job gets no
      // OMS:MARKER property.
      JsonObject refused = client.call(message("setJobsMarker").with("marker", "WS").with("jobLocators", locators).json);
      assertEquals("access-denied", string(refused, "errorCode"));
      JsonArray jobProperties = client.call(message("getJobsProperties").with("jobLocators", locators).json)
          .getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonArray("properties");
      assertFalse(contains(jobProperties, "name", "OMS:MARKER"));
    }
  }

  @Test
  public void jobFilters() throws Exception {
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      login(client);
      JsonObject filter = JsonParser.parseString("{\"name\":\"ws-filter\",\"isStateFilterActive\":false,\"isUserFilterActive\":false,"
          + "\"stateFilterValue\":57183,\"userFilter\":{\"AND\":[]},\"timeFilter\":{\"relativeSliding\":{\"durationMs\":60000},"
          + "\"relativeTumbling\":{\"startDaysAgo\":2,\"durationDays\":1,\"excludeWeekends\":false,\"useHolidays\":false},"
          + "\"absolute\":{\"startTime\":0,\"endTime\":0}}}").getAsJsonObject();
      JsonObject created = client.call(message("createJobFilter").with("filter", filter).json);
      // The id is assigned by the server and taken from the answer, then used for set, enumerate
      // and delete.
      String id = created.getAsJsonObject("filter").get("id").getAsString();
      assertTrue(contains(client.call(message("enumerateJobFilters").json).getAsJsonArray("filters"), "id", id));

      JsonObject set = client.call(message("setJobFilter").with("filterId", id).json);
      assertEquals(id, set.get("filterId").getAsString());

      // A tumbling range of one day, starting one day ago, comes back as startTime and endTime,
      // and the end must lie after the start.
      JsonObject absolute = client.call(message("tumblingToAbsoluteTimeFilter").with("startDaysAgo", 1).with("durationDays", 1)
          .with("excludeWeekends", false).with("useHolidays", false).json);
      assertTrue(absolute.get("endTime").getAsLong() > absolute.get("startTime").getAsLong());

      client.call(message("deleteJobFilter").with("filterId", id).json);
      assertFalse(contains(client.call(message("enumerateJobFilters").json).getAsJsonArray("filters"), "id", id));
    }
  }

  @Test
  public void events() throws Exception {
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      login(client);
      JsonObject event = JsonParser.parseString("{\"name\":\"ws-event\",\"isActive\":false,\"run\":{\"start\":\"01.01.2030 00:00\","
          + "\"period\":{\"days\":\"1\"}},\"removeJobsOlderThan\":{\"days\":\"7\"},\"customFilter\":{\"isActive\":false,\"AND\":[]}}")
          .getAsJsonObject();
      // The event is inactive, so it does not run while the test uses it.
      JsonObject created = client.call(message("createEvent").with("event", event).json);
      assertEquals("created", created.get("action").getAsString());
      JsonArray events = client.call(message("enumerateEvents").json).getAsJsonArray("events");
      // Events are addressed by their position in the list, so the index is looked up by name
      // before deleteEvent.
      int index = indexOf(events, "name", "ws-event");
      assertTrue(index >= 0);
      assertEquals("7", events.get(index).getAsJsonObject().getAsJsonObject("removeJobsOlderThan").get("days").getAsString());

      JsonObject deleted = client.call(message("deleteEvent").with("index", index).json);
      // The delete answer carries the removed event, which shows that the index pointed at
      // ws-event.
      assertEquals("ws-event", deleted.getAsJsonObject("event").get("name").getAsString());
      assertEquals(-1, indexOf(client.call(message("enumerateEvents").json).getAsJsonArray("events"), "name", "ws-event"));
    }
  }

  @Test
  public void programsAndTasks() throws Exception {
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      login(client);
      JsonObject program = JsonParser.parseString("{\"name\":\"ws-program\",\"options\":{\"jetFormOrResponse\":false,\"oneInstanceOnly\":false,"
          + "\"isPlugin\":false},\"program\":{\"executable\":\"true\",\"parameters\":\"\",\"logFile\":\"\",\"errorCheckType\":\"returnCode\"},"
          + "\"processingTypes\":[],\"errorChecks\":{\"file\":{\"fileName\":\"\",\"message\":\"\"},\"returnCode\":1,\"consoleMessage\":\"\"}}")
          .getAsJsonObject();
      // The program runs the command true, with errorCheckType returnCode.
      client.call(message("createProgram").with("program", program).json);
      assertTrue(contains(client.call(message("enumeratePrograms").json).getAsJsonArray("programs"), "name", "ws-program"));

      JsonObject task = JsonParser.parseString("{\"name\":\"ws-task\",\"isActive\":true,\"filter\":{\"AND\":[]},\"taskItems\":[{\"name\":\"item\","
          + "\"accounting\":{\"isActive\":false,\"file\":\"\",\"header\":\"\",\"values\":\"\"},\"sendTo\":\"program\","
          + "\"program\":{\"name\":\"ws-program\"},\"importAndUseSAPPrinter\":false}]}").getAsJsonObject();
      // The task item sends to the program by name, so the program has to exist before the task is
      // created.
      assertEquals("created", client.call(message("createTask").with("task", task).json).get("action").getAsString());
      JsonObject read = client.call(message("getTask").with("name", "ws-task").json);
      assertEquals("ws-program", read.getAsJsonObject("task").getAsJsonArray("taskItems").get(0).getAsJsonObject()
          .getAsJsonObject("program").get("name").getAsString());

      JsonArray names = new JsonArray();
      names.add("ws-task");
      client.call(message("setInputTasksNames").with("tasks", names).with("standardTask", "ws-task").json);
      assertEquals("ws-task", client.call(message("getInputTasksNames").json).get("standardTask").getAsString());

      // The task is deleted before the program it refers to, and afterwards getTask answers
      // task-not-found.
      client.call(message("deleteTask").with("name", "ws-task").json);
      JsonObject gone = client.call(message("getTask").with("name", "ws-task").json);
      assertEquals("task-not-found", gone.get("errorCode").getAsString());
      client.call(message("deleteProgram").with("name", "ws-program").json);
      assertFalse(contains(client.call(message("enumeratePrograms").json).getAsJsonArray("programs"), "name", "ws-program"));
    }
  }

  @Test
  public void jobSchedules() throws Exception {
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      login(client);
      assertTrue(client.call(message("getJobSchedules").json).get("jobSchedules").isJsonArray());
      // nextRun is counted in seconds and lies one day, 86400 s, ahead; the schedule itself is
      // inactive.
      long nextRun = System.currentTimeMillis() / 1000 + 86400;
      JsonArray schedules = JsonParser.parseString("[{\"name\":\"ws-schedule\",\"isActive\":false,\"nextRun\":" + nextRun
          + ",\"period\":{\"hours\":6},\"mappings\":[{\"JOBNAME\":\"scheduled\"}]}]").getAsJsonArray();
      JsonObject set = client.call(message("setJobSchedules").with("jobSchedules", schedules).json);
      assertEquals("updated", set.get("action").getAsString());
      JsonObject stored = client.call(message("getJobSchedules").json).getAsJsonArray("jobSchedules").get(0).getAsJsonObject();
      assertEquals("ws-schedule", stored.get("name").getAsString());
      assertEquals(6, stored.getAsJsonObject("period").get("hours").getAsInt());
      assertEquals("scheduled", stored.getAsJsonArray("mappings").get(0).getAsJsonObject().get("JOBNAME").getAsString());
      // Setting an empty list removes the schedule again, so this test leaves no schedule on the
      // server.
      client.call(message("setJobSchedules").with("jobSchedules", new JsonArray()).json);
    }
  }

  @Test
  public void configAndUiSettings() throws Exception {
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      login(client);
      JsonObject title = client.call(message("setWindowTitleParams").with("isEnabled", true).with("title", "WS Title").json);
      // The answer holds the new value under a name other than the one sent: customWindowTitle for
      // title, and likewise customColorAccent for color.
      assertEquals("WS Title", title.get("customWindowTitle").getAsString());
      assertEquals("WS Title", client.call(message("getWindowTitleParams").json).get("title").getAsString());

      JsonObject accent = client.call(message("setColorAccentParams").with("isEnabled", true).with("color", 255).json);
      assertEquals(255, accent.get("customColorAccent").getAsInt());

      client.call(message("setCustomJobFilterID").with("filterID", "4711").json);
      // The filter ID is sent and read back as a string.
      assertEquals("4711", client.call(message("getCustomJobFilterID").json).get("filterID").getAsString());

      JsonObject userInfo = client.call(message("getUserInfo").json);
      assertEquals("userInfo", type(userInfo));
      assertFalse(userInfo.get("serialKeyIsValid").getAsBoolean());

      JsonObject inputs = client.call(message("getInputs").json).getAsJsonObject("inputs");
      assertTrue(inputs.has("LPD"));
      JsonObject directories = client.call(message("getSpoolDirectories").json);
      assertTrue(directories.has("workPath"));
      // The whole answer serves as the assertion message, so a failure shows every directory the
      // server reported.
      assertTrue(directories.toString(), directories.get("sapPath").getAsString().contains("sapfiles"));

      // without a product key the SAP interface stays as it is: the restart answers its state
      JsonObject sap = client.call(message("getSAPStatus").json);
      assertEquals("sapStatus", type(sap));
      assertTrue(sap.get("connections").isJsonArray());
      assertEquals(sap.get("status"), client.call(message("restartSAP").json).get("status"));
    }
  }

  @Test
  public void aSettingOfOneSessionKeepsWhatAnotherSessionOfTheUserSavedJustBefore() throws Exception {
    // nanoTime makes the value differ from any filter ID set earlier on this server, so the last
    // check cannot pass on an old value.
    String filterID = "ws-" + System.nanoTime();
    try (WebSocketTestClient first = new WebSocketTestClient(endpoint);
        WebSocketTestClient second = new WebSocketTestClient(endpoint)) {
      login(first);
      login(second);
      // the first session has read the user's settings
      first.call(message("getCustomJobFilterID").json);
      // the second session saves a job filter, then the first one sets its window title
      second.call(message("setCustomJobFilterID").with("filterID", filterID).json);
      // The first session saves after the second one, holding settings it read before the second
      // session's save.
      first.call(message("setWindowTitleParams").with("isEnabled", true).with("title", "WS Title").json);
    }
    // Both sessions are closed before a third session reads what was stored.
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      login(client);
      // The third session must see the second session's filter ID: the first session's later save
      // must not have put back the value it had read.
      assertEquals(filterID, string(client.call(message("getCustomJobFilterID").json), "filterID"));
    }
  }

  @Test
  public void clientSettingsAreRefusedWhileLocked() throws Exception {
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      // VIEWER is denied unlock-client-settings, and for this user getUserInfo is refused with
      // access-denied.
      login(client, VIEWER);
      assertEquals("access-denied", client.call(message("getUserInfo").json).get("errorCode").getAsString());
    }
  }

  @Test
  public void tasksAreRefusedWhileLocked() throws Exception {
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      login(client, VIEWER);
      // The same user is refused enumerateTasks as well.
      assertEquals("access-denied", string(client.call(message("enumerateTasks").json), "errorCode"));
    }
  }

  @Test
  public void jobPrintDataGivesThePagesOfAJobWithOnlyItsNumberOfPages() throws Exception {
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      login(client);
      // the standard task gives the jobs it works NUMBERPAGES, as a job of 3 pages has
      JsonObject task = JsonParser.parseString("{\"name\":\"ws-pages\",\"isActive\":true,\"filter\":{\"AND\":[]},\"taskItems\":[{"
          + "\"name\":\"pages\",\"variables\":{\"NUMBERPAGES\":\"3\"},\"accounting\":{\"isActive\":false,\"file\":\"\","
          + "\"header\":\"\",\"values\":\"\"},\"sendTo\":\"printer\",\"printer\":{\"isDynamic\":false},\"importAndUseSAPPrinter\":false}]}")
          .getAsJsonObject();
      client.call(message("createTask").with("task", task).json);
      JsonArray names = new JsonArray();
      names.add("ws-pages");
      client.call(message("setInputTasksNames").with("tasks", names).with("standardTask", "ws-pages").json);
      // Form feeds split the content into three pages, the same number the task sets in
      // NUMBERPAGES.
      String[] job = uploadJob("ws-pages", "page 1\fpage 2\fpage 3\n");
      JsonObject locator = JsonParser.parseString("{\"jobID\":" + job[1] + ",\"infoJobID\":" + job[0] + "}").getAsJsonObject();
      try {
        // The page range can appear only after the task has worked the job, so getJobPrintData is
        // asked again until it has jobPages, for up to 20000 ms; the range must then be [1,3].
        assertTrue("no page range", RunningServerPrinters.await(20000,
            () -> client.call(message("getJobPrintData").with("jobLocator", locator).json).has("jobPages")));
        assertEquals("[1,3]", client.call(message("getJobPrintData").with("jobLocator", locator).json).get("jobPages").toString());
      } finally {
        // Clearing the input tasks before deleting the task happens even on failure, so ws-pages
        // no longer handles later uploads.
        client.call(message("setInputTasksNames").with("tasks", new JsonArray()).json);
        client.call(message("deleteTask").with("name", "ws-pages").json);
      }
    }
  }

  @Test
  public void activeCleanUpEventDeletesOldJobsAndSavesItsNextStart() throws Exception {
    // The job is uploaded before the event exists, so it is already older than the limit of 0
    // minutes.
    String[] job = uploadJob("ws-cleanup", "clean-up data\n");
    try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
      login(client);
      client.send(message("initNavigationScope").with("pageSize", 20).json);
      client.await(m -> "navigationScope".equals(type(m)) && "COMPLETED".equals(string(m, "status")));
      // every minute from a start long past, the jobs of this name older than 0 minutes
      JsonObject event = JsonParser.parseString("{\"name\":\"ws-cleanup\",\"isActive\":true,\"run\":{\"start\":\"01.01.20 00:00\","
          + "\"period\":{\"minutes\":\"1\"}},\"removeJobsOlderThan\":{\"minutes\":\"0\"},\"customFilter\":{\"isActive\":true,"
          + "\"AND\":[{\"IS\":[\"@OMS:INPUT:HTTP:JOBNAME. ws-cleanup\"]}]}}").getAsJsonObject();
      JsonObject created = client.call(message("createEvent").with("event", event).json);
      // The start is read from the answer, as the server stored it.
      String start = created.getAsJsonObject("event").getAsJsonObject("run").get("start").getAsString();
      // moved on by whole periods to the first start to come
      SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm");
      assertTrue(created.toString(), format.parse(start).getTime() > System.currentTimeMillis());

      // The wait of up to 90000 ms is longer than one period of a minute, which gives the run time
      // to delete the job and report it.
      JsonObject deleted = client.await(m -> "navigationScope".equals(type(m)) && "deleted".equals(string(m, "action")), 90000);
      // The deleted job is recognised by the infoJobID, the first number uploadJob returned.
      assertEquals(job[0], deleted.getAsJsonObject("jobLocator").get("infoJobID").getAsString());
      // the run saved its next start, one period on
      String saved = new String(Files.readAllBytes(home.resolve("etc/events.xml")), StandardCharsets.UTF_8);
      // For a start of 10:17 the file must hold a next_start of 10:18 on the same day, written
      // with the same pattern.
      assertTrue(saved, saved.contains("<next_start>" + format.format(new Date(format.parse(start).getTime() + 60000)) + "</next_start>"));
    }
  }

  // ---------------------------------------------------------------------------------------------

  private static JsonObject login(WebSocketTestClient aClient) throws Exception {
    return login(aClient, USER);
  }

  private static JsonObject login(WebSocketTestClient aClient, String aUser) throws Exception {
    JsonObject answer = aClient.call(message("login").with("user", aUser).with("password", PASSWORD).json);
    // A failed login stops the test here, with the whole answer in the message.
    assertEquals("login failed: " + answer, "login", type(answer));
    return answer;
  }

  /**
   * Returns the two numbers of the job locator in the upload answer, in the order they appear
   * there. The request is a multipart form with a JOBNAME field and the content as the file
   * job.txt, and it needs no signature because startServer set accept-unsigned-request.
   */
  private static String[] uploadJob(String aJobName, String aContent) throws Exception {
    String boundary = "----ws-api-test";
    // Each part starts with -- and the boundary, and the closing boundary also ends with --.
    String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"JOBNAME\"\r\n\r\n" + aJobName + "\r\n"
        + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"job.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\n" + aContent + "\r\n--" + boundary + "--\r\n";
    HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + httpPort + "/oms/upload-job").openConnection();
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    // getResponseCode sends the request and waits for the answer, which must be 200 before the
    // body is read.
    assertEquals(200, connection.getResponseCode());
    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    try (InputStream in = connection.getInputStream()) {
      byte[] buffer = new byte[4096];
      // read returns -1 at the end of the stream; a read of zero bytes writes nothing, and reading
      // goes on.
      for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
        answer.write(buffer, 0, n);
      }
    }
    // An answer holding <job-locator>[12:34]</job-locator> gives {"12", "34"}; only the first
    // match counts.
    Matcher matcher = Pattern.compile("<job-locator>\\[(\\d+):(\\d+)\\]</job-locator>").matcher(answer.toString("UTF-8"));
    assertTrue("no job locator in " + answer, matcher.find());
    return new String[] {matcher.group(1), matcher.group(2)};
  }

  private static Message message(String aType) {
    return new Message(aType);
  }

  private static String type(JsonObject aMessage) {
    return string(aMessage, "type");
  }

  private static String string(JsonObject aMessage, String aKey) {
    // A missing key, or a value that is an object, an array or JSON null, gives null. A predicate
    // such as "printer".equals(type(m)) is then false for a message without that field, instead of
    // throwing.
    return aMessage.has(aKey) && aMessage.get(aKey).isJsonPrimitive() ? aMessage.get(aKey).getAsString() : null;
  }

  private static boolean contains(JsonArray aArray, String aKey, String aValue) {
    return indexOf(aArray, aKey, aValue) >= 0;
  }

  private static int indexOf(JsonArray aArray, String aKey, String aValue) {
    // Returns the index of the first object whose aKey field matches aValue as text, or -1 if
    // there is none. Elements that are not objects are skipped, numbers match by their text (so
    // "7" finds 7), and aValue must not be null.
    for (int i = 0; i < aArray.size(); i++) {
      if (aArray.get(i).isJsonObject() && aValue.equals(string(aArray.get(i).getAsJsonObject(), aKey))) {
        return i;
      }
    }
    return -1;
  }

  private static int freePort() throws Exception {
    // Port 0 makes the system hand out a free port, which is read before the socket closes.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static void waitForServer() throws Exception {
    // Tries to open a web socket every 500 ms for up to 120000 ms and returns as soon as one
    // opens. Each round first checks that the process is still alive, so a crashed server fails
    // the start at once and points to its log.
    long end = System.currentTimeMillis() + 120000;
    while (System.currentTimeMillis() < end) {
      assertTrue("server ended, see " + home.resolve("server.log"), server.isAlive());
      // the daemon refuses web sockets until the spooler has started
      try (WebSocketTestClient client = new WebSocketTestClient(endpoint)) {
        // The connection is opened only as a test; returning closes it.
        return;
      } catch (Exception notYet) {
        // not listening or not started yet
      }
      Thread.sleep(500);
    }
    throw new AssertionError("server did not start within 120 s");
  }

  private static void copyTree(Path aSource, Path aTarget) throws Exception {
    try (Stream<Path> paths = Files.walk(aSource)) {
      // Files.walk gives each directory before its contents, so directories exist before the files
      // in them are copied. The source root maps to aTarget itself, and resolve takes the relative
      // path as a string.
      for (Path path : (Iterable<Path>)paths::iterator) {
        Path target = aTarget.resolve(aSource.relativize(path).toString());
        if (Files.isDirectory(path)) {
          Files.createDirectories(target);
        } else {
          Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /** A JSON message under construction. */
  private static final class Message {
    /**
     * Callers read json directly once the chain of with calls ends.
     */
    final JsonObject json = new JsonObject();

    Message(String aType) {
      json.addProperty("type", aType);
    }

    /**
     * Returns this so that calls can chain. JsonElements are added as they are, numbers and
     * booleans as JSON primitives of that kind, and anything else as its String.valueOf text, so
     * null becomes the string "null". For example, with("pageSize", 20) adds the number 20, while
     * with("filterID", "4711") adds the string "4711".
     */
    Message with(String aKey, Object aValue) {
      if (aValue instanceof JsonElement) {
        json.add(aKey, (JsonElement)aValue);
      } else if (aValue instanceof Number) {
        json.addProperty(aKey, (Number)aValue);
      } else if (aValue instanceof Boolean) {
        json.addProperty(aKey, (Boolean)aValue);
      } else {
        json.addProperty(aKey, String.valueOf(aValue));
      }
      return this;
    }
  }
}
