/*
 * Test host: a stand-in for the EOMS invoker (the EOMS server cannot be had). It serves, on a
 * free local port, the REST calls the spooler makes under /omsinvoker/rest:
 *   GET    /omsinvoker/rest/info           answer to the registry's ping
 *   POST   /omsinvoker/rest/process        schedule a process (body: <process><properties>...)
 *   GET    /omsinvoker/rest/process        list the processes (<eoms><processes>...)
 *   GET    /omsinvoker/rest/process/{id}   one process (<eoms><process>...</process></eoms>)
 *   DELETE /omsinvoker/rest/process/{id}   terminate it (optional body with eoms.process.message);
 *                                          an unknown id counts as terminated (the session's keep-alive)
 * Every REST request needs HTTP Basic auth with the user and password it was made with.
 * The same processes are served through the invoker's Java remoting (Spring HTTP invoker) under
 * /omsinvoker/remoting: AuthenticationService (login with user and password gives a session token)
 * and ProcessService (sessions, schedule, get, terminate; BASIC auth with user and session token),
 * as the polling and JMS sessions call it.
 * With a JMS broker set (setJmsConnectionFactory), the state of a process, when it is activated,
 * when it terminates and on getUpdate, goes as a JMS object message (a Process) to the queues of
 * the sessions registered by the login that scheduled it (and of sessions added by addDestination).
 * A scheduled process runs on a worker thread: it is activated, runs for the configured time and
 * then terminates with return code 0 (or stays terminated if it was terminated earlier); a program
 * set for its name (setProgram) adds the properties it reports before it terminates. When the
 * process has the property eoms.process.terminate-callback, its final state is POSTed there.
 */
package de.welreren.spooler.eoms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import com.welreren.oms.invoker.auth.AuthenticationService;
import com.welreren.oms.invoker.auth.SessionTokenAuthentication;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessServiceException;
import com.welreren.oms.invoker.service.process.ProcessServiceRemote;
import com.welreren.oms.invoker.service.process.ProcessStatus;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;

public class EOMSInvokerStandIn {

  public static final String ENDPOINT = "/omsinvoker/rest";
  public static final String REMOTING = "/omsinvoker/remoting";

  /** one process as the stand-in keeps it */
  public static class StoredProcess {
    public final long id;
    /**
     * Moves only forward from "scheduled" to "activated" to "terminated"; run and terminate change
     * it under the object's lock.
     */
    public volatile String status = "scheduled";
    public final Map<String, String> properties = new LinkedHashMap<String, String>();
    /**
     * activated and terminated stay null until they happen, and toXML leaves them out while null.
     */
    public volatile Date scheduled = new Date(), activated, terminated;
    /** the sessions (queues) the process's states go to */
    public final Set<String> destinations = Collections.synchronizedSet(new HashSet<String>());

    StoredProcess(long aId) {
      id = aId;
    }
  }

  private final String user, password;
  private final long runMillis;
  /**
   * incrementAndGet, so the first process gets id 1001.
   */
  private final AtomicLong ids = new AtomicLong(1000);
  private final AtomicLong pings = new AtomicLong();
  private final Map<Long, StoredProcess> processes = new ConcurrentHashMap<Long, StoredProcess>();
  private final List<String> callbackAnswers = new ArrayList<String>();
  private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
  private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
  /**
   * One thread per running process; shutdownNow in stop() interrupts the sleeping ones.
   */
  private final ExecutorService workers = Executors.newCachedThreadPool();
  private final Map<String, java.util.function.Function<Map<String, String>, Map<String, String>>> programs =
      new ConcurrentHashMap<String, java.util.function.Function<Map<String, String>, Map<String, String>>>();
  private HttpServer server;
  private volatile javax.jms.ConnectionFactory jmsConnectionFactory;
  private final Map<String, Set<String>> sessionsOfToken = new ConcurrentHashMap<String, Set<String>>();
  /**
   * Set on the thread that handles a remoting call to ProcessService, and read on that same thread
   * by schedule and registerSession.
   */
  private final ThreadLocal<String> callerToken = new ThreadLocal<String>();
  private final List<String> published = Collections.synchronizedList(new ArrayList<String>());

  public EOMSInvokerStandIn(String aUser, String aPassword, long aRunMillis) {
    user = aUser;
    password = aPassword;
    runMillis = aRunMillis;
  }

  public int start() throws IOException {
    // Port 0 lets the system choose a free port on loopback; start() returns the port it got.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(ENDPOINT, this::handle);
    server.createContext(REMOTING + "/AuthenticationService", exporter(AuthenticationService.class, new Authentications()));
    SimpleHttpInvokerServiceExporter processes = exporter(ProcessServiceRemote.class, new Processes());
    server.createContext(REMOTING + "/ProcessService", aExchange -> {
      // the caller's login: user and a session token from AuthenticationService as BASIC auth
      if (!isLoggedIn(aExchange.getRequestHeaders().getFirst("Authorization"))) {
        answer(aExchange, 401, "");
        return;
      }
      String auth = new String(Base64.getDecoder().decode(aExchange.getRequestHeaders().getFirst("Authorization").substring(6).trim()), StandardCharsets.UTF_8);
      // Everything after "user:" is the session token; isLoggedIn has already checked that prefix.
      callerToken.set(auth.substring(user.length() + 1));
      processes.handle(aExchange);
    });
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    if (server != null) server.stop(0);
    workers.shutdownNow();
  }

  /** the EOMS server's JMS broker: process states go there (none: nothing is published) */
  public void setJmsConnectionFactory(javax.jms.ConnectionFactory aFactory) {
    jmsConnectionFactory = aFactory;
  }

  /** what was published: "queue: process[id, STATUS]" */
  public List<String> getPublished() {
    return new ArrayList<String>(published);
  }

  /** how many sessions are registered and how many logins are open (Java remoting) */
  public String getOpenSessionsAndLogins() {
    return sessions.size() + "/" + tokens.size();
  }

  /** how many pings (GET /info) arrived */
  public long getPings() {
    return pings.get();
  }

  public StoredProcess getStored(long aId) {
    return processes.get(aId);
  }

  /**
   * The program the EOMS server runs for the processes of this name (property eoms.process): it
   * gets the process's properties while the process runs and gives the properties it reports,
   * which the process carries once it terminates.
   */
  public void setProgram(String aProcessName, java.util.function.Function<Map<String, String>, Map<String, String>> aProgram) {
    programs.put(aProcessName, aProgram);
  }

  public synchronized List<String> getCallbackAnswers() {
    return new ArrayList<String>(callbackAnswers);
  }

  private void handle(HttpExchange aExchange) throws IOException {
    try {
      String path = aExchange.getRequestURI().getPath().substring(ENDPOINT.length());
      String method = aExchange.getRequestMethod();
      // The ping is answered before the auth check, so it needs no credentials.
      if (path.equals("/info") && method.equals("GET")) {
        pings.incrementAndGet();
        answer(aExchange, 200, "<eoms><info><processes>" + processes.size() + "</processes></info></eoms>");
        return;
      }
      if (!isAuthorized(aExchange.getRequestHeaders().getFirst("Authorization"))) {
        // The challenge header lets clients that only send credentials after a 401 retry.
        aExchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"eoms\"");
        answer(aExchange, 401, "");
        return;
      }
      byte[] body = readAll(aExchange.getRequestBody());
      if (path.equals("/process") && method.equals("POST")) {
        StoredProcess p = schedule(readProperties(body));
        answer(aExchange, 200, "<eoms><id>" + p.id + "</id></eoms>");
      }
      else if (path.equals("/process") && method.equals("GET")) {
        StringBuilder sb = new StringBuilder("<eoms><processes>");
        for (StoredProcess p : processes.values()) sb.append(toXML(p));
        answer(aExchange, 200, sb.append("</processes></eoms>").toString());
      }
      else if (path.startsWith("/process/")) {
        // A non-numeric id throws here and ends up as a 400.
        long id = Long.parseLong(path.substring("/process/".length()));
        StoredProcess p = processes.get(id);
        if (p == null) {
          // terminating a process that is not (or no longer) there is done already
          answer(aExchange, method.equals("DELETE") ? 200 : 404, "");
        }
        else if (method.equals("GET")) {
          answer(aExchange, 200, "<eoms>" + toXML(p) + "</eoms>");
        }
        else if (method.equals("DELETE")) {
          // Properties sent with the DELETE are stored before terminating, so the final state and
          // the callback carry them.
          if (body.length > 0) p.properties.putAll(readProperties(body));
          // External termination uses return code 143; a normal run ends with 0.
          terminate(p, "143");
          answer(aExchange, 200, "");
        }
        else answer(aExchange, 405, "");
      }
      else answer(aExchange, 404, "");
    }
    catch (Exception e) {
      // Any failure (bad XML, bad id) answers 400 with the exception text.
      answer(aExchange, 400, e.toString());
    }
  }

  private StoredProcess schedule(Map<String, String> aProperties) {
    StoredProcess p = new StoredProcess(ids.incrementAndGet());
    p.properties.putAll(aProperties);
    String token = callerToken.get();
    // A process publishes to the sessions its login had registered when it was scheduled; later
    // sessions reach it only through addDestination.
    if (token != null && sessionsOfToken.containsKey(token)) p.destinations.addAll(sessionsOfToken.get(token));
    // Stored before the worker is submitted, so lookups by id find it as soon as it runs.
    processes.put(p.id, p);
    workers.submit(() -> run(p));
    return p;
  }

  private static SimpleHttpInvokerServiceExporter exporter(Class<?> aInterface, Object aService) {
    SimpleHttpInvokerServiceExporter e = new SimpleHttpInvokerServiceExporter();
    e.setServiceInterface(aInterface);
    e.setService(aService);
    // Outside a Spring context nobody else calls afterPropertiesSet, and the exporter needs it
    // before handling requests.
    e.afterPropertiesSet();
    return e;
  }

  /** the login of the Java remoting */
  private class Authentications implements AuthenticationService {
    public SessionTokenAuthentication authenticate(Authentication aAuthentication) {
      // String.valueOf turns missing credentials into "null" instead of throwing.
      if (!(user.equals(aAuthentication.getName()) && password.equals(String.valueOf(aAuthentication.getCredentials())))) {
        throw new BadCredentialsException("bad credentials for " + aAuthentication.getName());
      }
      SessionTokenAuthentication token = new SessionTokenAuthentication(user, UUID.randomUUID().toString());
      tokens.add((String) token.getCredentials());
      return token;
    }

    public void unauthenticate(SessionTokenAuthentication aAuthentication) {
      tokens.remove(aAuthentication.getCredentials());
    }
  }

  /** the process service of the Java remoting */
  private class Processes implements ProcessServiceRemote {
    public String registerSession() {
      String s = "eoms-session-" + UUID.randomUUID();
      sessions.add(s);
      // Ties the session to the caller's login, so processes that login schedules later publish to
      // it.
      if (callerToken.get() != null) sessionsOfToken.computeIfAbsent(callerToken.get(), k -> Collections.synchronizedSet(new HashSet<String>())).add(s);
      return s;
    }

    public void unregisterSession(String aSession) {
      sessions.remove(aSession);
    }

    public void protractSession(String aSession) throws ProcessServiceException {
      if (!sessions.contains(aSession)) throw new ProcessServiceException("unknown session[" + aSession + "]");
    }

    public void addDestination(String aOldSession, String aSession) throws ProcessServiceException {
      // The new session must be registered; it is added to every process that already publishes to
      // the old one.
      protractSession(aSession);
      for (StoredProcess p : processes.values()) {
        if (p.destinations.contains(aOldSession)) p.destinations.add(aSession);
      }
    }

    public void getUpdate(String aSession, long aProcessID) throws ProcessServiceException {
      protractSession(aSession);
      StoredProcess p = processes.get(aProcessID);
      // An unknown process id publishes nothing and raises no error.
      if (p != null) publish(p, Collections.singleton(aSession));
    }

    public long scheduleProcess(int aPriority, List<String> aResources, Map aProperties) {
      Map<String, String> properties = new LinkedHashMap<String, String>();
      // String.valueOf turns null keys and values into the text "null".
      for (Object k : aProperties.keySet()) properties.put(String.valueOf(k), String.valueOf(aProperties.get(k)));
      return schedule(properties).id;
    }

    public void terminateProcess(Long aProcessID) {
      StoredProcess p = processes.get(aProcessID);
      if (p != null) terminate(p, "143");
    }

    public void terminateProcess(Long aProcessID, Map aProperties) {
      StoredProcess p = processes.get(aProcessID);
      if (p != null) {
        for (Object k : aProperties.keySet()) p.properties.put(String.valueOf(k), String.valueOf(aProperties.get(k)));
        terminate(p, "143");
      }
    }

    public Process getProcess(long aProcessID) {
      StoredProcess s = processes.get(aProcessID);
      if (s == null) return null;
      Process p = new Process();
      p.setID(s.id);
      p.setStatus(s.status.equals("scheduled") ? ProcessStatus.SCHEDULED : s.status.equals("activated") ? ProcessStatus.ACTIVE : ProcessStatus.TERMINATED);
      p.setCreated(s.scheduled);
      p.setStarted(s.activated);
      p.setTerminated(s.terminated);
      // A copy, so the returned Process does not share the stored map.
      p.setProperties(new HashMap<String, Object>(s.properties));
      return p;
    }
  }

  private boolean isLoggedIn(String aHeader) {
    if (aHeader == null || !aHeader.startsWith("Basic ")) return false;
    String decoded = new String(Base64.getDecoder().decode(aHeader.substring(6).trim()), StandardCharsets.UTF_8);
    // Only a session token is accepted here, never the password.
    return decoded.startsWith(user + ":") && tokens.contains(decoded.substring(user.length() + 1));
  }

  private boolean isAuthorized(String aHeader) {
    if (aHeader == null || !aHeader.startsWith("Basic ")) return false;
    String decoded = new String(Base64.getDecoder().decode(aHeader.substring(6).trim()), StandardCharsets.UTF_8);
    // REST calls need exactly "user:password".
    return decoded.equals(user + ":" + password);
  }

  private void run(StoredProcess aProcess) {
    try {
      // Check and set under the process's lock, so a process terminated before its worker starts
      // stays terminated and publishes no activation.
      synchronized (aProcess) {
        if (!aProcess.status.equals("scheduled")) return;
        aProcess.status = "activated";
        aProcess.activated = new Date();
      }
      publish(aProcess, aProcess.destinations);
      // If stop() interrupts the sleep, the worker returns without terminating the process.
      Thread.sleep(runMillis);
      java.util.function.Function<Map<String, String>, Map<String, String>> program = programs.get(String.valueOf(aProcess.properties.get("eoms.process")));
      // The program is skipped when the process was terminated while it ran; what it reports is
      // merged in before terminate, so the final state and the callback carry it.
      if (program != null && !aProcess.status.equals("terminated")) aProcess.properties.putAll(program.apply(new LinkedHashMap<String, String>(aProcess.properties)));
      terminate(aProcess, "0");
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void terminate(StoredProcess aProcess, String aReturnCode) {
    synchronized (aProcess) {
      // Terminating twice is a no-op: the second call publishes nothing and posts no callback.
      if (aProcess.status.equals("terminated")) return;
      aProcess.status = "terminated";
      aProcess.terminated = new Date();
      aProcess.properties.put("eoms.process.return-code", aReturnCode);
    }
    // Publishing and the callback run outside the lock, so a slow broker or callback does not hold
    // up other calls on this process.
    publish(aProcess, aProcess.destinations);
    String callback = aProcess.properties.get("eoms.process.terminate-callback");
    if (callback != null && !callback.isEmpty()) {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(callback).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
          out.write(toXML(aProcess).getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the answer, which is recorded with the
        // callback URL.
        int code = c.getResponseCode();
        // Same lock as getCallbackAnswers.
        synchronized (this) {
          callbackAnswers.add(callback + " -> " + code);
        }
      }
      catch (IOException e) {
        synchronized (this) {
          callbackAnswers.add(callback + " -> " + e);
        }
      }
    }
  }

  /** sends the process's state to the queues of the sessions over the broker */
  private void publish(StoredProcess aProcess, Set<String> aSessions) {
    javax.jms.ConnectionFactory factory = jmsConnectionFactory;
    // With no broker or no sessions nothing is sent and nothing is recorded.
    if (factory == null || aSessions.isEmpty()) return;
    // The state is read once and the same object is sent to every session.
    Process state = new Processes().getProcess(aProcess.id);
    try {
      javax.jms.Connection c = factory.createConnection();
      try {
        javax.jms.Session s = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        // A copy, so sessions added during the loop do not disturb iterating the synchronized set.
        for (String session : new ArrayList<String>(aSessions)) {
          // Each session's queue is named after the session id.
          s.createProducer(s.createQueue(session)).send(s.createObjectMessage(state));
          published.add(session + ": " + state);
        }
      }
      finally {
        // Closing the connection also closes its session and producers.
        c.close();
      }
    }
    catch (javax.jms.JMSException e) {
      // A broker failure is recorded, not thrown, so terminate still goes on to the callback.
      published.add("failed: " + e);
    }
  }

  private static Map<String, String> readProperties(byte[] aBody) throws Exception {
    Map<String, String> result = new LinkedHashMap<String, String>();
    Document d = DocumentHelper.parseText(new String(aBody, StandardCharsets.UTF_8));
    // Only property elements under properties directly below the root count; a property without a
    // name attribute gets a null key.
    for (Object o : d.getRootElement().selectNodes("properties/property")) {
      Element e = (Element) o;
      result.put(e.attributeValue("name"), e.getText());
    }
    return result;
  }

  /** the process as ProcessConverter reads it */
  public static String toXML(StoredProcess aProcess) {
    // A new formatter per call because SimpleDateFormat is not thread-safe; the day comes first
    // and the hours run 0 to 23.
    SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    Element p = DocumentHelper.createElement("process");
    p.addElement("id").setText(String.valueOf(aProcess.id));
    p.addElement("status").setText(aProcess.status);
    p.addElement("priority").setText("0");
    p.addElement("scheduled").setText(f.format(aProcess.scheduled));
    if (aProcess.activated != null) p.addElement("activated").setText(f.format(aProcess.activated));
    if (aProcess.terminated != null) p.addElement("terminated").setText(f.format(aProcess.terminated));
    Element props = p.addElement("properties");
    for (Map.Entry<String, String> e : aProcess.properties.entrySet()) {
      // A null value is written as empty text.
      props.addElement("property").addAttribute("name", e.getKey()).setText(e.getValue() == null ? "" : e.getValue());
    }
    return p.asXML();
  }

  private static byte[] readAll(InputStream aIn) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    // Reads until read returns -1 at end of stream.
    for (int n; (n = aIn.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  private static void answer(HttpExchange aExchange, int aCode, String aBody) throws IOException {
    byte[] bytes = aBody.getBytes(StandardCharsets.UTF_8);
    aExchange.getResponseHeaders().add("Content-Type", "application/xml; charset=UTF-8");
    // A length of -1 tells HttpExchange that there is no response body.
    aExchange.sendResponseHeaders(aCode, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      try (OutputStream out = aExchange.getResponseBody()) {
        out.write(bytes);
      }
    }
    aExchange.close();
  }
}
