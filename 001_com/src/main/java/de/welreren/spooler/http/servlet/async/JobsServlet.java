/*
 * Pushes job-list changes to clients that hold an async GET open, either as Server-Sent Events or
 * as a plain long-poll stream. doGet registers each client under its "id" parameter in
 * connections, and a listener removes it on completion, timeout or error through a "close" event.
 * Every 5 seconds a dispatcher thread diffs the shared job filter's current job IDs against each
 * client's last-seen list and writes the additions and removals to that client. A broadcaster
 * thread takes "message" events queued by doPost and writes each one to every client. A write
 * failure in either thread logs the error and drops that client.
 */
package de.welreren.spooler.http.servlet.async;

import com.google.gson.Gson;
import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.http.servlet.ServletUtil;
import de.welreren.spooler.ws.job.filter.JobFilterDescriptor;
import de.welreren.spooler.ws.job.filter.JobFilterServiceRemote;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet zur Abgabe der Jobs als Server-Sent Events oder als long-polling request.
 */
public class JobsServlet extends HttpServlet {

  private final static long serialVersionUID = 1L;

  private final Logger log = Logger.getLogger("spooler.http.jobs");

  /**
   * Concurrent because doGet, the async listeners and both background threads add and remove
   * entries; ConcurrentHashMap iterators tolerate the removals fire makes mid-loop.
   */
  private Map<String, AsyncClient> connections = new ConcurrentHashMap<>();

  /**
   * Only "message" events are ever queued, because handle filters on type.
   */
  private BlockingQueue<Event> queue = new LinkedBlockingQueue<Event>();

  private SpoolerInt getSpooler() {
    return Spooler.getSpoolerInstance();
  }

  private JobFilterServiceRemote jobFilterService;
  private String jobFilterID;

  /**
   * Created once from the first filter descriptor of user "oms" and cached; an empty descriptor
   * list makes get(0) throw, which the dispatcher treats as a failure for that client.
   */
  public String getJobFilterID() throws Exception{
    if (jobFilterID == null) {
      List<JobFilterDescriptor> descriptors = getJobFilterService().getDescriptorsByUser("oms");
      // TODO Mehrere Arbeitskörbe ansehen
      jobFilterID = getJobFilterService().create(descriptors.get(0).getID());
    }
    return jobFilterID;
  }

  public JobFilterServiceRemote getJobFilterService(){
    if(jobFilterService==null){
      jobFilterService = (JobFilterServiceRemote)getSpooler().getApplicationContext().getBean("jobFilterServiceRemote");
    }
    return jobFilterService;
  }

  /**
   * take blocks until doPost queues an event; an interrupt ends the thread.
   */
  private Thread broadcaster = new Thread(new Runnable() {
    public void run() {
      try {
        while (true) {
          Event event = queue.take();

          for (Map.Entry<String, AsyncClient> entry : connections.entrySet()) {
            try {
              send(entry.getValue(), event);
            } catch (Exception ex) {
              log.error(ex.getMessage(), ex);
              fire(new Event("close").socket(entry.getKey()));
            }
          }
        }
      } catch (InterruptedException e) {
        // ignore
      }
    }
  });

  /**
   * Per-client failures are caught inside the loop; any exception reaching the outer catch, such
   * as an interrupted sleep, ends the thread.
   */
  private Thread updatesDispatcher = new Thread(new Runnable() {
    public void run() {
      try {
        while (true) {
          for (Map.Entry<String, AsyncClient> entry : connections.entrySet()) {
            try {
              sendUpdates(entry.getValue());
            } catch (Exception ex) {
              log.error(ex.getMessage(), ex);
              fire(new Event("close").socket(entry.getKey()));
            }
          }

          Thread.sleep(5000);
        }
      } catch (Exception e) {
        // ignore
      }
    }
  });

  /**
   * Computes set differences, e.g. old [1,2,3] and new [2,3,4] give added [4] and removed [1]; the
   * client's list is then replaced, so on a client's first call every current job counts as added.
   * updated is never set here and stays null.
   */
  private UpdateEvent createUpdateEvent(AsyncClient aClient) throws Exception {
    List<Long> newJobs = new ArrayList<>();

    for (JobLocator next : getJobFilterService().getJobs(getJobFilterID())) {
      newJobs.add(next.getJobID());
    }

    List<Long> oldJobs = aClient.jobs;

    List<Long> added = new ArrayList<>();
    added.addAll(newJobs);
    added.removeAll(oldJobs);

    List<Long> removed = new ArrayList<>();
    removed.addAll(oldJobs);
    removed.removeAll(newJobs);

    UpdateEvent event = new UpdateEvent();
    event.added(added);
    event.removed(removed);

    aClient.jobs.clear();
    aClient.jobs.addAll(newJobs);

    return event;
  }

  /**
   * SSE framing: each line of the JSON gets a "data: " prefix and a blank line ends the event; the
   * client must still be registered, since its AsyncContext supplies the writer.
   */
  private void send(AsyncClient aClient, Event event) throws IOException {
    String data = new Gson().toJson(event);

    PrintWriter writer = aClient.ctx.getResponse().getWriter();

    for (String datum : data.split("\r\n|\r|\n")) {
      writer.print("data: ");
      writer.print(datum);
      writer.print("\n");
    }

    writer.print("\n");
    writer.flush();
  }

  private void sendUpdates(AsyncClient aClient) throws Exception {
    UpdateEvent event = createUpdateEvent(aClient);
    send(aClient, new Event("message").data(event));
  }

  /**
   * A "close" drops the client with that socket id; only "message" events go on to the queue, so
   * "open" has no further effect.
   */
  private void fire(Event event) {
    if (event.type.equals("close")) {
      connections.remove(event.socket);
    }
    handle(event);
  }

  private void handle(Event event) {
    if (event.type.equals("message")) {
      // Requeues a fresh event with just the payload, dropping any socket id the sender set.
      queue.offer(new Event("message").data(event.data));
    }
  }

  @Override
  public void init() throws ServletException {
    // Daemon threads do not keep the JVM alive; both loops run for the servlet's lifetime.
    broadcaster.setName("jobs-servlet-broadcaster@" + broadcaster.hashCode());
    broadcaster.setDaemon(true);
    broadcaster.start();

    updatesDispatcher.setName("jobs-servlet-updates-dispatcher@" + updatesDispatcher.hashCode());
    updatesDispatcher.setDaemon(true);
    updatesDispatcher.start();
  }

  @Override
  protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
    if (ServletUtil.isPCIModeEnabled(getSpooler())) {
      aResponse.sendRedirect("/oms");
      return;
    };

    // A missing id reaches connections.put as a null key, which ConcurrentHashMap rejects with a
    // NullPointerException.
    final String id = aRequest.getParameter("id");
    final String transport = aRequest.getParameter("transport");

    final AsyncContext context = aRequest.startAsync();
    // 5 minutes (300,000 ms); on expiry onTimeout removes the client.
    context.setTimeout(5 * 60 * 1000);

    aResponse.setCharacterEncoding("utf-8");
    ServletUtil.setAccessControlAllowOriginHeader(aResponse);
    // transport=sse gives text/event-stream; any other value or none gives text/plain.
    aResponse.setContentType("text/" + ("sse".equals(transport) ? "event-stream" : "plain"));

    context.addListener(new AsyncListener() {

      @Override
      public void onStartAsync(AsyncEvent event) throws IOException {
        log.info("onStartAsync");
      }

      @Override
      public void onComplete(AsyncEvent event) throws IOException {
        log.info("onComplete");
        tearDown(event);
      }

      @Override
      public void onTimeout(AsyncEvent event) throws IOException {
        log.info("onTimeout");
        tearDown(event);
      }

      @Override
      public void onError(AsyncEvent event) throws IOException {
        log.info("onError");
        tearDown(event);
      }

      private void tearDown(AsyncEvent event) {
        log.info("cleanup");
        fire(new Event("close").socket(id));
      }
    });

    // Writes 2000 spaces and a newline and flushes, committing the response before the client is
    // registered.
    PrintWriter writer = aResponse.getWriter();
    for (int i = 0; i < 2000; i++) {
      writer.print(' ');
    }
    writer.print("\n");
    writer.flush();

    // Registered only after the listener and padding; a second GET with the same id replaces the
    // earlier client entry.
    connections.put(id, new AsyncClient(id, context));

    fire(new Event("open").socket(id));
  }

  @Override
  protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
    if (ServletUtil.isPCIModeEnabled(getSpooler())) {
      aResponse.sendRedirect("/oms");
      return;
    };

    aRequest.setCharacterEncoding("utf-8");
    ServletUtil.setAccessControlAllowOriginHeader(aResponse);

    // Only the first body line is read and its first five characters are dropped on the assumption
    // that it starts with "data=", with no URL decoding; a shorter line throws.
    String data = aRequest.getReader().readLine();

    if (data != null) {
      data = data.substring("data=".length());

      fire(new Gson().fromJson(data, Event.class));
    }
  }

  /**
   * Serialized and deserialized by Gson; socket is a client id and data an arbitrary payload.
   */
  private static class Event {

    private String socket;

    private String type;

    private Object data;

    public Event() {
    }

    public Event(String type) {
      this.type = type;
    }

    public Event data(Object data) {
      this.data = data;
      return this;
    }

    public Event socket(String socket) {
      this.socket = socket;
      return this;
    }
  }

  /**
   * Sent as the data of a "message" event; type is always "jobs".
   */
  private static class UpdateEvent {

    private String type = "jobs";

    private List<Long> added;

    private List<Long> removed;

    private List<Long> updated;

    public UpdateEvent() {
    }

    public UpdateEvent added(List<Long> aList) {
      added = aList;
      return this;
    }

    public UpdateEvent removed(List<Long> aList) {
      removed = aList;
      return this;
    }

    public UpdateEvent updated(List<Long> aList) {
      updated = aList;
      return this;
    }
  }

  /**
   * jobs holds the IDs last sent to this client and is rewritten only by createUpdateEvent.
   */
  private static class AsyncClient {

    public final AsyncContext ctx;
    public final String id;
    public final List<Long> jobs;

    public AsyncClient(String aID, AsyncContext aCtx) {
      id = aID;
      ctx = aCtx;
      jobs = new ArrayList<>();
    }
  }
}
