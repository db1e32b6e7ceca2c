/*
 * Serves one client socket of the spooler. A reader thread (run) pulls XML commands, optionally
 * gzip-framed, off the socket, while a separate send thread drains an output queue and writes each
 * entry as its own gzip frame. Incoming commands take one of three routes: deserialized generic
 * messages go to registered processors after a security check, "lh" commands go to RPCDispatcher,
 * and older commands are matched by node name or value. Only getUser is accepted before a login
 * sets userDescriptor. The client's job table is a paging scope built from the active filter; job
 * events update that scope, and its listener turns page and item changes into queued loadJobs,
 * addJobs, updateJobs, removeJobs and navigation messages.
 */
package com.lh.spooler.session;

import com.lh.rpc.RPCDispatcher;
import com.lh.rpc.RPCUtil;
import com.lh.scope.PagingScope;
import com.lh.scope.PagingScopeListenerInt;
import com.lh.scope.Scope;
import com.lh.scope.ScopeCallBackInt;
import com.lh.scope.ScopeEvent;
import com.lh.scope.ScopeInt;
import com.lh.scope.ScopeStrategyInt;
import com.lh.spooler.ClientDaemon;
import com.lh.spooler.ClientFilter;
import com.lh.spooler.Config;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobChangeEvent;
import com.lh.spooler.JobLocator;
import com.lh.spooler.OMSSpoolerVersion;
import com.lh.spooler.ResourceBundleWrapper;
import com.lh.spooler.SmallSpoolJob;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.User;
import com.lh.spooler.command.CommandProcessorInt;
import com.lh.spooler.util.JobUtil;
import com.lh.spooler.workflow.JobHandlerInt;
import com.lh.spooler.workflow.event.InfoJobEventListenerInt;
import com.lh.util.DOM;
import com.lh.util.Files;
import com.lh.util.XmlDocument;

import de.welreren.common.GenericMessageProcessor;
import de.welreren.io.AbstractSerializer;
import de.welreren.io.xstream.XStreamSerializer;
import de.welreren.spooler.command.AccessDenied_CMD;
import de.welreren.spooler.command.CancelPrinterImport_CMD;
import de.welreren.spooler.command.GetHTTPServiceConfiguration_CMD;
import de.welreren.spooler.command.GetServerName_CMD;
import de.welreren.spooler.command.LogUserAction_CMD;
import de.welreren.spooler.command.StartPrinterImport_CMD;
import de.welreren.spooler.command.processor.CancelPrinterImport_CMD_Processor;
import de.welreren.spooler.command.processor.GetHTTPServiceConfiguration_CMD_Processor;
import de.welreren.spooler.command.processor.GetServerName_CMD_Processor;
import de.welreren.spooler.command.processor.LogUserAction_CMD_Processor;
import de.welreren.spooler.command.processor.StartPrinterImport_CMD_Processor;
import de.welreren.spooler.filter.command.GetNextFilterID_CMD;
import de.welreren.spooler.filter.command.processor.GetNextFilterID_CMD_Processor;
import de.welreren.spooler.job.command.AbortJobs_CMD;
import de.welreren.spooler.job.command.DeleteAllJobs_CMD;
import de.welreren.spooler.job.command.DeleteJobs_CMD;
import de.welreren.spooler.job.command.FindJob_CMD;
import de.welreren.spooler.job.command.GetJobHomeProperty_CMD;
import de.welreren.spooler.job.command.GetJobsProperty_CMD;
import de.welreren.spooler.job.command.GetPreviewJobsURL_CMD;
import de.welreren.spooler.job.command.GetRedirectJobsData_CMD;
import de.welreren.spooler.job.command.GetRepeatJobsData_CMD;
import de.welreren.spooler.job.command.JobSearchFailed_CMD;
import de.welreren.spooler.job.command.JobSearchSucced_CMD;
import de.welreren.spooler.job.command.RedirectJobs_CMD;
import de.welreren.spooler.job.command.RepeatJobs_CMD;
import de.welreren.spooler.job.command.SetCurrentPage_CMD;
import de.welreren.spooler.job.command.SetFollowLastPage_CMD;
import de.welreren.spooler.job.command.SetJobsMarkerVariable_CMD;
import de.welreren.spooler.job.command.SetNavigationData_CMD;
import de.welreren.spooler.job.command.StopJobSearch_CMD;
import de.welreren.spooler.job.command.processor.AbortJobs_CMD_Processor;
import de.welreren.spooler.job.command.processor.DeleteAllJobs_CMD_Processor;
import de.welreren.spooler.job.command.processor.DeleteJobs_CMD_Processor;
import de.welreren.spooler.job.command.processor.GetJobHomeProperty_CMD_Processor;
import de.welreren.spooler.job.command.processor.GetJobsProperty_CMD_Processor;
import de.welreren.spooler.job.command.processor.GetPreviewJobsURL_CMD_Processor;
import de.welreren.spooler.job.command.processor.GetRedirectJobsData_CMD_Processor;
import de.welreren.spooler.job.command.processor.GetRepeatJobsData_CMD_Processor;
import de.welreren.spooler.job.command.processor.RedirectJobs_CMD_Processor;
import de.welreren.spooler.job.command.processor.RepeatJobs_CMD_Processor;
import de.welreren.spooler.job.command.processor.SearchJobProcessor;
import de.welreren.spooler.job.command.processor.SetCurrentPage_CMD_Processor;
import de.welreren.spooler.job.command.processor.SetFollowLastPage_CMD_Processor;
import de.welreren.spooler.job.command.processor.SetJobsMarkerVariable_CMD_Processor;
import de.welreren.spooler.monitor.ExecutionPoint;
import de.welreren.spooler.printer.command.CreatePrinter_CMD;
import de.welreren.spooler.printer.command.DeleteAllPrinters_CMD;
import de.welreren.spooler.printer.command.DeletePrinter_CMD;
import de.welreren.spooler.printer.command.GetPrintersList_CMD;
import de.welreren.spooler.printer.command.RedirectPrinter_CMD;
import de.welreren.spooler.printer.command.ResetDeliveryProblemTimeout_CMD;
import de.welreren.spooler.printer.command.SetPrinterPaused_CMD;
import de.welreren.spooler.printer.command.SetPrinterRedirected_CMD;
import de.welreren.spooler.printer.command.UpdatePrinter_CMD;
import de.welreren.spooler.printer.command.processor.CreatePrinter_CMD_Processor;
import de.welreren.spooler.printer.command.processor.DeleteAllPrinters_CMD_Processor;
import de.welreren.spooler.printer.command.processor.DeletePrinter_CMD_Processor;
import de.welreren.spooler.printer.command.processor.GetPrinterDisplayInfo_CMD_Processor;
import de.welreren.spooler.printer.command.processor.GetPrinterInfo_CMD_Processor;
import de.welreren.spooler.printer.command.processor.GetPrintersList_CMD_Processor;
import de.welreren.spooler.printer.command.processor.RedirectPrinter_CMD_Processor;
import de.welreren.spooler.printer.command.processor.ResetDeliveryProblemTimeout_CMD_Processor;
import de.welreren.spooler.printer.command.processor.SetPrinterPaused_CMD_Processor;
import de.welreren.spooler.printer.command.processor.SetPrinterRedirected_CMD_Processor;
import de.welreren.spooler.printer.command.processor.UpdatePrinter_CMD_Processor;
import de.welreren.spooler.printer.queue.command.AbstractQueueCommand;
import de.welreren.spooler.printer.queue.command.CloseQueueView_CMD;
import de.welreren.spooler.printer.queue.command.GetPrinterDisplayInfo_CMD;
import de.welreren.spooler.printer.queue.command.GetPrinterInfo_CMD;
import de.welreren.spooler.printer.queue.command.MoveQueueItemBottom_CMD;
import de.welreren.spooler.printer.queue.command.MoveQueueItemDown_CMD;
import de.welreren.spooler.printer.queue.command.MoveQueueItemTop_CMD;
import de.welreren.spooler.printer.queue.command.MoveQueueItemUp_CMD;
import de.welreren.spooler.printer.queue.command.OpenQueueView_CMD;
import de.welreren.spooler.printer.queue.command.processor.CloseQueueView_CMD_Processor;
import de.welreren.spooler.printer.queue.command.processor.MoveQueueItemBottom_CMD_Processor;
import de.welreren.spooler.printer.queue.command.processor.MoveQueueItemDown_CMD_Processor;
import de.welreren.spooler.printer.queue.command.processor.MoveQueueItemTop_CMD_Processor;
import de.welreren.spooler.printer.queue.command.processor.MoveQueueItemUp_CMD_Processor;
import de.welreren.spooler.printer.queue.command.processor.OpenQueueView_CMD_Processor;
import de.welreren.spooler.security.InactivityTimeoutService;
import de.welreren.spooler.security.InactivityTimeoutServiceImpl;
import de.welreren.spooler.security.InactivityTimeoutServiceStub;
import de.welreren.spooler.security.LocalCredentialsService;
import de.welreren.spooler.security.OMSSecurityExcepton;
import de.welreren.spooler.session.command.ChangeAdminPassword_CMD;
import de.welreren.spooler.session.command.ChangeUserPassword_CMD;
import de.welreren.spooler.session.command.GetUserDescriptor_CMD;
import de.welreren.spooler.session.command.LoginFailed_CMD;
import de.welreren.spooler.session.command.LoginOK_CMD;
import de.welreren.spooler.session.command.SetUserDescriptor_CMD;
import de.welreren.spooler.session.command.processor.ChangeAdminPassword_CMD_Processor;
import de.welreren.spooler.session.command.processor.ChangeUserPassword_CMD_Processor;
import de.welreren.spooler.session.command.processor.GetUserDescriptor_CMD_Processor;
import de.welreren.spooler.user.UserService;
import de.welreren.spooler.user.UserServiceListenerInt;
import de.welreren.user.UserDescriptor;
import de.welreren.util.ThreadNameUtil;
import de.welreren.util.invocation.InvocationQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXParseException;

/**
 * As CommandProcessorInt it is the object RPCDispatcher invokes for "lh" commands. As
 * InfoJobEventListenerInt and UserServiceListenerInt it receives the job and user events it
 * registers for in initJobScope. The required order is constructor (which calls init), then start;
 * tearDown runs when the reading loop ends.
 */
public class Connection implements Runnable, CommandProcessorInt, InfoJobEventListenerInt, UserServiceListenerInt {

    private static final Logger log = Logger.getLogger("spooler.connection");
    private static final int OUTPUT_QUEUE_INITIAL_CAPACITY = 30;
    private static final int OUTPUT_QUEUE_CAPACITY_INCREMENT = 100;
    // Formatiert Zahlen auf 2 Stellen nach dem komma und einmal nach jeder 3. Stelle ein Punkt vor dem Komma
    private static final DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
    /**
     * Filled on first use by getDataTagCloseBytes and getXMLHeaderBytes, then reused for every
     * frame.
     */
    private static byte[] DATA_TAG_CLOSE_BYTES = null;
    private static byte[] DATA_TAG_OPEN_BYTES = null;
    private static byte[] XML_HEADER_BYTES = null;
    
    /**
     * Paging scope behind the client's job table. initJobScope replaces the whole object whenever
     * the filter changes, so background work such as _sendRequestedJobs compares identity with the
     * current value to notice that it has been switched.
     */
    private ScopeInt jobScope;
    /**
     * Control entry placed in the output queue. When the send thread reaches it, it closes the
     * socket streams and stops the connection, so entries ahead of it are still written.
     */
    public static enum OutputQueueCommand {DISCONNECT};
    /**
     * Static and shared by every connection; used as a set whose values are always null. It holds
     * the job locators a scope clear is removing, so that the deletion events for them are not
     * applied to any connection's scope.
     */
    private static Map ignoredJobIDs = new HashMap();
    
    /**
     * Key under which all navigation-data updates are submitted to the invocation queue; it is a
     * different key type from the job locators used for per-job updates.
     */
    public static final Integer JOB_TABLE_SCOPE_KEY = new Integer(1);    

    static ResourceBundleWrapper res = Config.res;

    protected Socket client;
    protected DataInputStream in;
    protected DataOutputStream out;
    protected GZIPInputStream zin;
    protected SpoolerInt spooler;

    boolean firstbreak = true;
    /**
     * Controls only how incoming data is framed: gzip frames ending in the end token, or plain
     * text. Outgoing data is always compressed by writeZip. The flag also decides which remainder
     * buffer holds leftover bytes.
     */
    boolean zipOn = true;
    boolean notend = true;
    /**
     * Set true after a successful login and false in shutdownConnection; it also decides whether
     * interrupt and send errors are printed with a stack trace.
     */
    boolean isopen = false;
    private Config config;
    /**
     * Shared by every producer thread and the single send thread. Entries are Document, String or
     * OutputQueueCommand objects. Index 0 is the entry the send thread is writing, and it is
     * removed only after the write, so LIFO inserts go to index 1.
     */
    private Vector<Object> outputQueue = new Vector<Object>(OUTPUT_QUEUE_INITIAL_CAPACITY, OUTPUT_QUEUE_CAPACITY_INCREMENT);
    /**
     * Parallel to StandardValue: cNames[i] is the value pattern of column i and StandardValue[i]
     * its fallback text, so StandardValue needs at least as many entries as cNames.
     */
    public Object [] cNames;
    public Object [] StandardValue;

    /**
     * Leftover bytes carried from one Inquire_process call to the next: RestString holds plain
     * text after the current message, and RestZipString holds compressed bytes after the current
     * end token.
     */
    ByteArrayOutputStream RestString = new ByteArrayOutputStream();
    ByteArrayOutputStream RestZipString = new ByteArrayOutputStream();
    private ClientDaemon clientDaemon;
    /**
     * Loop condition for both the reading and the sending loop; cleared by shutdownConnection and
     * by Inquire_process returning false.
     */
    boolean run = true;
    private Thread sendThread;

    /** Maximale Anzahl an JobIDs im Cache */
    private int cacheSize = 1000;
    /** Liste mit SpoolJobIDs */
    public ArrayList CacheList = new ArrayList(cacheSize);
    /**
     * filter, filterTimer and preventFilterTimerCreation are read and written under filterSync.
     * Once tearDownFilterTimer(true) sets the flag, initJobScope throws, so a closing connection
     * cannot start a new timer.
     */
    private ClientFilter filter = null;
    private Timer filterTimer = null;
    private boolean preventFilterTimerCreation = false;
    /**
     * Per-connection queue created in init that runs job-update and navigation runnables in
     * batches; shutdownConnection stops and clears it.
     */
    private InvocationQueue invocationQueue;
    private Long searchJobID;
    /**
     * Per-connection list of locators whose events are skipped, trimmed by addToIgnoreList.
     */
    private List ignoreList = new ArrayList();
    /**
     * Lock held while one gzip frame and its closing tag are written, so frames from different
     * threads never interleave on the socket.
     */
    private final Object sendSyncObject = new Object();
    private AbstractSerializer serializer;
    private GenericMessageProcessor genericMessageProcessor;
    /**
     * Free-form per-session values; every accessor synchronizes on the map itself.
     */
    private Map sessionProperties;
    /**
     * Null until sendUser logs the client in. While it is null, addToOutputQueue drops all output
     * and only getUser is accepted among the older commands.
     */
    private UserDescriptor userDescriptor;
    /**
     * Per-user settings from UserService (columns, filters, requested fields, view size); null
     * until setUser or sendUser runs.
     */
    private User connectionUser = null;
    /**
     * Shared by all connections; created lazily by broadcastMessage while holding the
     * broadcastConnections lock.
     */
    private static InvocationQueue broadcastInvocationQueue;
    private static int DEFAULT_QUEUE_MAX_SIZE = 500;
    /**
     * When dropConnectionOnQueueOverflow is on, the connection is stopped once the output queue
     * grows past queueMaxSize entries.
     */
    private int queueMaxSize;
    private boolean dropConnectionOnQueueOverflow;
    private InactivityTimeoutService inactivityTimeoutService;

    /**
     * Reads the queue limits from Config, builds the message processor and the timeout service,
     * opens the socket streams and then calls init. If a stream cannot be created, it closes the
     * socket, logs and returns before init, so invocationQueue and jobScope stay null.
     */
    public Connection(ClientDaemon clientDaemon, Socket client) {
        this.clientDaemon = clientDaemon;
        this.spooler = clientDaemon.getSpooler();
        this.client = client;
        this.config = spooler.getConfig();
        // Each processor receives this connection, so the processor map must be built before any
        // generic message can arrive.
        this.genericMessageProcessor = createMessageProcessor();
        this.sessionProperties = new HashMap();
        
        queueMaxSize = Config.getIntProperty("spooler.connection.queue.maxsize", DEFAULT_QUEUE_MAX_SIZE);
        dropConnectionOnQueueOverflow = Config.getBooleanProperty("spooler.connection.drop-on-queueoverflow", false);        
        inactivityTimeoutService = createInactivityTimeoutService();

        // Erzeugen der Streams
        try {
            in = new DataInputStream(client.getInputStream());
            out = new DataOutputStream(client.getOutputStream());
        } catch(IOException e) {
            try {
                client.close();
            } catch(IOException closeError) { }
            log.error("Fehler beim Erzeugen der Streams", e);
            return;
        }
        // init creates the invocation queue and the first job scope; start must only be called
        // after that.
        init();
    }

    /**
     * A missing property yields -1 and so the stub. Any value of 0 or more builds a real service
     * with that value; for example 0 builds the real service with a timeout of 0.
     */
    private InactivityTimeoutService createInactivityTimeoutService(){
        int inactivityTimeout = Config.getIntProperty("spooler.inactivity-timeout", -1);

        return inactivityTimeout < 0
                ? new InactivityTimeoutServiceStub()
                : new InactivityTimeoutServiceImpl(inactivityTimeout);
    }

    public void removeSessionPropery(Object aKey){
        synchronized (sessionProperties) {
            sessionProperties.remove(aKey);
        }
    }

    /**
     * Session properties hold no ordering; a later put for the same key replaces the earlier
     * value.
     */
    public void setSessionProperty(Object aKey, Object aProperty){
        synchronized (sessionProperties){
            sessionProperties.put(aKey, aProperty);
        }
    }

    public Object getSessionProperty(Object aKey){
        synchronized (sessionProperties) {
            return sessionProperties.get(aKey);
        }
    }

    public SpoolerInt getSpooler(){
        return spooler;
    }
    
    private Thread t;
    private boolean stopMe;
    
    /**
     * Creates the reading thread only when none is recorded, so repeated calls do nothing until
     * stop clears t. The thread runs run(), whose name includes toString().
     */
    public synchronized void start() {
        if (t == null){
            stopMe = false;
            t = new Thread(this);
            t.setName("ConnectionThread@"+this);
            t.start();
        }
    }

    /**
     * Sets stopMe and interrupts the thread, then forgets it so start could create a new one. The
     * loops check stopMe only between iterations, so a thread blocked on a socket read ends only
     * once the read returns or fails, for example after forceIOClose.
     */
    public synchronized void stop() {
        if(t != null){
            stopMe = true;
            try{
                t.interrupt();
            }catch(Exception e){}
            t = null;
        }
    }

    public void interrupt(){
        if(t != null){
            t.interrupt();
        }
    }

    public void interrupted(){
        if(t != null){
            t.interrupted();
        }
    }

    public void getPrinters(final Element aNode){
    }

    public void deletePrintes(final Element aNode){
    }

    public void addPrinter(final Element aNode){
    }

    public void updatePrinter(final Element aNode){
    }

    public void setPrinterPaused(final Element aNode){
    }

    public void setPrinterRedirected(final Element aNode){
    }

    public void redirectPrinter(Element aNode){
    }

    private ScopeInt getJobScope(){
        return jobScope;
    }

    /**
     * Builds the unpaged scope under the paging scope. It stores only sorted job locators and
     * fetches each job from the job handler on demand. With a filter, the accept strategy asks the
     * filter; without one, it accepts every key.
     */
    private Scope createBasicScope(final ClientFilter aFilter){
        ScopeStrategyInt strategy;
        if(aFilter != null){
            strategy = new ScopeStrategyInt(){
                public boolean accept(Object aKey, Object anObject){
                    boolean result = false;
                    try{
                        // Events that carry no object are resolved by key into the filterable job
                        // view. A null view, or any Throwable from the filter, is logged and
                        // counts as a rejection.
                        anObject = anObject == null
                            ? spooler.getJobHandler().getJobViewFilterable((JobLocator)aKey)
                            : anObject;
                        result = anObject != null
                            ? aFilter.accept(anObject)
                            : false;
                    }catch(Throwable t){
                        log.error("scope filter error", t);
                    }
                    return result;
                }
            };
        }else{
            strategy = new ScopeStrategyInt(){
                public boolean accept(Object aKey, Object anObject){
                    return true;
                }
            };
        }

        Scope s = new Scope(strategy){
            // Holds only keys (JobLocators). _getItems returns an empty list, so page contents
            // reach the client through _getKeys and the job handler, not through stored items.
            private List scopeList = new ArrayList();

            protected void _addNewItem(Object itemKey, Object aItem){
                scopeList.add(itemKey);
            }
            protected boolean _contains(Object itemKey){
                return scopeList.contains(itemKey);
            }
            protected List _getItems(int from, int n){
                return new ArrayList();
            }
            // Sorts a copy, clamps the start into [0, size] and the end to min(from + n, size).
            // For example, with 120 keys, from = 100 and n = 50 give subList(100, 120), that is 20
            // keys, and from = -5 is treated as 0.
            protected List _getKeys(int from, int n){
                List clone = new ArrayList(scopeList);
                Collections.sort(clone);
                from = from < 0
                    ? 0
                    : from > clone.size()
                        ? clone.size()
                        : from;
                n = Math.min(from + n, clone.size());
                return new ArrayList(clone.subList(from, n));
            }
            protected int _size(){
                return scopeList.size();
            }
            protected void _removeItem(Object itemKey){
                scopeList.remove(itemKey);
            }
            protected void _updateItem(Object itemKey, Object anItem){
            }
            // Works on a new thread. Under scopeSync it copies and empties the key list, marks the
            // keys as ignored for every connection, moves to page 0, deletes each job from the job
            // handler, returns to the scope's current page and then lifts the ignore marks, so the
            // resulting deletion events never reach any scope.
            protected void _clearScope(){
                
                Thread t = new Thread(new Runnable(){
                    public void run(){
                        JobHandlerInt jh = spooler.getJobHandler();
                        List clone = null;
                        synchronized(scopeSync){
                            clone = new ArrayList(scopeList);
                            scopeList.clear();
                        }
                        Connection.addIgnoreIDs(clone);
                        // setJobTableCurrentPage also turns follow-last-page off before changing
                        // the page.
                        setJobTableCurrentPage(0);
                        java.util.Iterator it = clone.iterator();
                        while(it.hasNext()){
                            jh.removeJob((JobLocator)it.next());
                        }
                        setJobTableCurrentPage(((PagingScope)jobScope).getCurrentPage());
                        Connection.removeIgnoreIDs(clone);
                    }
                });
                t.setName("ScopeCleaner@"+t);
                t.start();
            }
            // Re-checks every key on a new thread and removes those the strategy now rejects. Keys
            // whose job the handler no longer returns are left in place.
            protected void _validateScope(){
                Thread t = new Thread(new Runnable(){
                  public void run(){
                      JobHandlerInt jh = spooler.getJobHandler();
                      List clone = new ArrayList(scopeList);
                      java.util.Iterator it = clone.iterator();
                      while(it.hasNext()){
                          JobLocator locator = (JobLocator)it.next();
                          SpoolJob job = jh.getJob(locator);
                          if(job != null && !accepted(locator, job)){
                              removeItem(locator);
                          }
                      }
                  }
                });
                t.setName("ScopeValidator@"+t);
                t.start();
            }
            protected Object _getItem(Object itemKey){
                return spooler.getJobHandler().getJob((JobLocator)itemKey);
            }
            // Sorts scopeList in place, because binarySearch needs sorted input. A key that is
            // absent gives a negative result encoding the insertion point.
            protected int _getKeyIndex(Object itemKey){
                Collections.sort(scopeList);
                return Collections.binarySearch(scopeList, itemKey);
            }
            
            public int size(){
                return scopeList.size();                
            }
            public List _getKeys(){
                return new ArrayList(scopeList);
            }
        };

        return s;
    }

    private PagingScope createPagingScope(Scope basicScope, int pageSize){
        return new PagingScope(basicScope, pageSize);
    }

    /**
     * Turns scope events into client messages. A page change sends loadJobs placeholders for the
     * page's locators, then navigation data, then one updateJobs per job through
     * _sendRequestedJobs. Item events on the page send addJobs, updateJobs or removeJobs, and any
     * change in scope membership resends the navigation counts.
     */
    private PagingScopeListenerInt createPagingScopeListener(){
        return new PagingScopeListenerInt(){
            public void currentPageChanged(final ScopeEvent aEvent){
                try{
                    Document doc = RPCUtil.createMessageDocument();
                    Element cmdElement = RPCUtil.addCommandNode(doc.getDocumentElement(), "loadJobs");
                    // Before a user is loaded an empty field map is used, so the placeholders
                    // carry no requested fields.
                    Map requestedFields = connectionUser == null ? new HashMap() : connectionUser.getRequestedFields();
                    JobHandlerInt jh = clientDaemon.getSpooler().getJobHandler();
                    PagingScope scope = (PagingScope)Connection.this.getJobScope();
                    List locatorList = scope.getPageItemsKeys();
                    JobUtil.addLoadingJobNodes(cmdElement, locatorList, requestedFields);
                    sendMessage(new SetNavigationData_CMD(jh.getJobsNumber(), scope.size(), scope.getPageSize(), scope.getCurrentPage(), scope.getLastPage()));
                    addToOutputQueue(doc, true);
                    // The event's runnable is passed on and runs after every job update on the
                    // page, not once per page.
                    _sendRequestedJobs(locatorList, scope.getCurrentPage(), aEvent.getRunnable());
                }catch(Exception ex){
                    log.error("can't process current-page-changed event", ex);
                }
            }
            public void pageItemAdded(ScopeEvent e){
                // Uses the item carried by the event when present; otherwise it fetches the job by
                // key from the job handler.
                InfoJob infoJob = (e.getItem() != null
                    ? (InfoJob)e.getItem()
                    : (InfoJob)spooler.getJobHandler().getJob((JobLocator)e.getItemKey()));
                _sendAddJob(infoJob);
            }
            public void pageItemUpdated(ScopeEvent e){
                addInfoJobUpdatedMessage((InfoJob)e.getItem(), null);
            }
            public void pageItemRemoved(ScopeEvent e){
                _sendRemoveJob((JobLocator)e.getItemKey());
            }
            public void scopeItemAdded(ScopeEvent e){
                addJobTableNavigationMessage();
            }
            public void scopeItemRemoved(ScopeEvent e){
                addJobTableNavigationMessage();
            }
            public void scopeItemUpdated(ScopeEvent e){ }
            public void scopeCleared(){ }
        };
    }

    /**
     * Submits the work under the job's locator. At run time it re-reads the job from the handler,
     * so the client gets the current state rather than aInfoJob's fields, and then runs aRunnable.
     * Failures are logged only as warnings. A null info job is ignored.
     */
    private void addInfoJobUpdatedMessage(InfoJob aInfoJob, final Runnable aRunnable){
        if(aInfoJob != null){
            JobLocator locator = aInfoJob.getJobLocator();            
            invocationQueue.invoke(locator, new Runnable(){                
                public void run(){                    
                    try{
                        doSendUpdateJob(locator);
                        if(aRunnable != null){
                            aRunnable.run();
                        }
                    }catch(Throwable t){
                        log.warn("can't send update info-job data. reason: "+t.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Job count, scope size, page size, current page and last page are read when the runnable
     * executes, not when it is queued.
     */
    private void addJobTableNavigationMessage(){
        invocationQueue.invoke(JOB_TABLE_SCOPE_KEY, new Runnable(){
            public void run(){
                try{
                    JobHandlerInt jh = clientDaemon.getSpooler().getJobHandler();
                    PagingScope scope = (PagingScope)Connection.this.getJobScope();
                    sendMessage(new SetNavigationData_CMD(jh.getJobsNumber(), scope.size(), scope.getPageSize(), scope.getCurrentPage(), scope.getLastPage()));
                }catch(Exception e){
                    log.error("can't send navigation data", e);
                }
            }
        });
    }

    /**
     * Defaults are a batch of 50 and a delay of 2000. A non-numeric property makes parseInt throw
     * out of the constructor. The scope is created under filterSync, the same lock
     * _setActiveFilter holds.
     */
    public void init() {
        int batchSize = Integer.parseInt(Config.getProperty("spooler.connection.messages.batch", "50"));
        int batchDelay = Integer.parseInt(Config.getProperty("spooler.connection.messages.delay", "2000"));
        invocationQueue = new InvocationQueue("session-message", batchSize, batchDelay);
        invocationQueue.start();

        synchronized(filterSync){ //Filter-Timer startet timerTask-Thread
            initJobScope();
        }
    }

    private Element createSimpleCommand(String aCommandName){
        Document doc = RPCUtil.createMessageDocument();
        return RPCUtil.addCommandNode(doc.getDocumentElement(), aCommandName);
    }

    /**
     * Returns the whole document with one attribute on the command element; used for the
     * filter-loading progress messages.
     */
    private Document createSimpleCommand(String aCommandName, String aAttributeName, String aAttributeValue){
        Document doc = RPCUtil.createMessageDocument();
        Element cmdElement = RPCUtil.addCommandNode(doc.getDocumentElement(), aCommandName);
        cmdElement.setAttribute(aAttributeName, aAttributeValue);
        return doc;
    }

    /**
     * Rebuilds the job scope for the current filter; callers hold filterSync. It throws once the
     * connection is closing, cancels loading of the old scope, installs the new paging scope with
     * its listener, re-registers this connection with the job handler and user service, selects
     * page 0, starts asynchronous loading and restarts the filter timer.
     */
    private void initJobScope(){
        if(preventFilterTimerCreation){
            throw new RuntimeException("connection closing right now - can't init job-scope");
        }
        
        int pageSize;
        try{
            // A missing property gives 50; a value that does not parse is logged and 50 is used as
            // well.
            pageSize = Integer.parseInt(Config.getProperty("spooler.scope.page-size", "50"));
        }catch(Exception e){
            log.error("scope page size deff. error - default value["+50+"] as page size used: ", e);
            pageSize = 50;
        }

        // interrupt old scope loading thread (if not already stopped)
        if(jobScope != null){
            // Stops the job handler from filling the old scope, which is about to be dropped.
            spooler.getJobHandler().cancelJobScopeLoading(jobScope);
        }
        
        jobScope = createPagingScope(createBasicScope(filter), pageSize);
        // Listeners are removed before being added because this method runs again on every filter
        // change.
        setJobTableFollowLastPage(false);
        ((PagingScope)jobScope).addPagingScopeListener(createPagingScopeListener());
        spooler.getJobHandler().removeInfoJobEventListener(this);
        spooler.getJobHandler().addInfoJobEventListener(this);
        spooler.getUserService().removeListner(this);
        spooler.getUserService().addListener(this);
        ((PagingScope)jobScope).setCurrentPage(0, null);
        
        String filterName = filter != null ? filter.getName() : "no-filter";
        // Both timers are started up front; only the one matching the actual outcome is stopped by
        // the callback below.
        final ExecutionPoint loadingComplete = spooler.getMonitoringService().startExecutionTimer("job-filter.load-complete", filterName);
        final ExecutionPoint loadingCanceled = spooler.getMonitoringService().startExecutionTimer("job-filter.load-canceled", filterName);
        // Each loading callback queues a setFilterLoadingProgress command with either a state
        // attribute (started, complete, canceled) or a progress attribute holding the percentage.
        spooler.getJobHandler().initJobScope(jobScope, new ScopeCallBackInt(){
            public void loadingCanceled(ScopeInt aScope){
                spooler.getMonitoringService().stopExecutionTimer(loadingCanceled);                
                addToOutputQueue(createSimpleCommand("setFilterLoadingProgress", "state", "canceled"), true);
            }
            public void loadingComplete(ScopeInt aScope){
                spooler.getMonitoringService().stopExecutionTimer(loadingComplete);                
                addToOutputQueue(createSimpleCommand("setFilterLoadingProgress", "state", "complete"), true);
            }
            public void loadingStarted(ScopeInt aScope){
                addToOutputQueue(createSimpleCommand("setFilterLoadingProgress", "state", "started"), true);
            }
            public void loadingProgress(ScopeInt aScope, int aPercent){
                addToOutputQueue(createSimpleCommand("setFilterLoadingProgress", "progress", String.valueOf(aPercent)), true);
            }
        });
        
        if(filterTimer != null){
            filterTimer.cancel();
        }
        
        filterTimer = null;
        // No timer without a filter or with a period of 0 or less. With a period of 60000, the
        // first run is after 60000 ms and then every 60000 ms. Each run calls the filter's update
        // runnable and then validate, which starts its own validator thread.
        long updatePeriod = filter != null ? filter.getUpdatesPeriod() : -1;
        if(updatePeriod > 0){
            filterTimer =  new Timer(ThreadNameUtil.getThreadName(getClass().getName()));
            final Runnable filterUpdateRunnable = filter.getUpdateRunnable();
            TimerTask tsk = new TimerTask(){
                public void run(){
                    filterUpdateRunnable.run();
                    final ExecutionPoint validatePoint = spooler.getMonitoringService().startExecutionTimer("job-filter.validate", filterName);
                    jobScope.validate();
                    spooler.getMonitoringService().stopExecutionTimer(validatePoint);
                }
            };
            filterTimer.scheduleAtFixedRate(tsk, updatePeriod, updatePeriod);
        }
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run(){
        // setUp starts the send thread before the first read. The single & evaluates both flags;
        // either one ends the loop.
        try{
            setUp();
            while(!stopMe & run){
                run = Inquire_process();
            }
        }catch(Throwable t){
            log.error(t.getMessage(), t);
            return;
        }finally{
            // Runs after a normal end and after any Throwable, because finally also follows the
            // return in the catch block.
            tearDown();
        }
    }



    /**
     * Reads exactly one command from the socket and handles it. It returns false to end the
     * connection and true to keep reading. Bytes belonging to a following message are kept in
     * RestString or RestZipString for the next call.
     */
    boolean Inquire_process() {
        int i = 0;
        Document loaddoc = null;
        //Weise dem Datenstring das Zeichen f\u00fcr Fine zu
        String END_TOKEN = "</Command>";
        String START_TOKEN = "<?xml";
        //Erzeuge den Bytearray-Inputstream f\u00fcr den zu ladenden Inputstram
        ByteArrayOutputStream Partout = new ByteArrayOutputStream();
        ByteArrayOutputStream ZipFileStream = new ByteArrayOutputStream();
        int EOS = -1;

        try{
            // Plain bytes left over from the previous call start the new message.
            if(RestString.size() > 0){
                Partout.write(RestString.toByteArray());
            }

            byte[] bytti = new byte[102400];
            notend = true;

            do{
                ZipFileStream.reset();

                // Reading is skipped when the leftover plain text already holds a complete
                // command.
                if(new String(RestString.toByteArray()).indexOf(END_TOKEN) == -1){
                    if(zipOn){
                        // Leftover compressed bytes from the previous frame are placed in front of
                        // new data.
                        if(RestZipString.size() > 0){
                            ZipFileStream.write(RestZipString.toByteArray());
                        }
                        EOS = -1;
                        byte[] zipFileStreamByteArray;
                        do{

                            // The socket is only read when the leftover compressed bytes do not
                            // already contain the end token.
                            if(new String(RestZipString.toByteArray()).toString().indexOf(END_TOKEN) == -1){
                                i = in.read(bytti);
                                // When plain mode has been switched on, the chunk just read is
                                // moved to RestString and the call returns, so the next call
                                // parses it as plain text.
                                if(!zipOn){
                                    RestString.reset();
                                    RestString.write(bytti, 0, i);
                                    return true;
                                }
                                // A negative count means the peer closed the stream. The
                                // connection closes its IO, stops the filter timer and blocks new
                                // ones, leaves the broadcast list and the daemon, and ends the
                                // loop.
                                if(i < 0){
                                    forceIOClose();
                                    if(log.isDebugEnabled()){
                                        log.debug("connection to the client [" + client.getInetAddress().getHostAddress() + "] has been cancelled");
                                    }
                                    tearDownFilterTimer(true);
                                    removeBroadcastConnection(this);
                                    clientDaemon.removeConnection(this);
                                    return false;
                                }else{
                                    ZipFileStream.write(bytti, 0, i);
                                }
                            }

                            // Checks the whole accumulated compressed buffer from its start for
                            // the end token's bytes.
                            zipFileStreamByteArray = ZipFileStream.toByteArray();
                            //find out if Endstring found

                            EOS = indexOf(zipFileStreamByteArray, END_TOKEN);

                        }while((EOS == -1) && (i > -1));


                        //Ermittle die Gesamtl\u00e4nge
                        int len = zipFileStreamByteArray.length;

                        // When the first two bytes both equal 0x1F, decompression starts one byte
                        // later. The gzip stream reads EOS bytes from that offset.
                        try{
                            //check for GZIP
                            int inputStreamOffset = ((zipFileStreamByteArray[0] == (byte)0x1F) && (zipFileStreamByteArray[1] == (byte)0x1F))
                                ? 1
                                : 0;

                            zin = new GZIPInputStream(new ByteArrayInputStream(zipFileStreamByteArray, inputStreamOffset, EOS));
                            len -= inputStreamOffset;
                        }catch(Exception e){
                            e.printStackTrace();
                            FileOutputStream fos = new FileOutputStream("ZipFileServerError.gz");
                            fos.write(zipFileStreamByteArray, 0, EOS);
                            try{
                                fos.close();
                            }catch(Exception ee){}
                            return false;
                        }

                        //kompletter Rest
                        RestZipString.reset();
                        // Keeps what follows the token for the next frame. For example, a 500-byte
                        // buffer with EOS = 480 and a 10-byte token gives offset 490, and 10 bytes
                        // are kept.
                        int offset = EOS + END_TOKEN.length();
                        RestZipString.write(zipFileStreamByteArray, offset, zipFileStreamByteArray.length - offset);

                        //entpacke die Daten
                        do{
                            // Decompresses until the gzip data ends or Partout contains the end
                            // token.
                            i = zin.read(bytti);
                            if(i >= 0){
                                Partout.write(bytti, 0, i);
                            }
                        }while((Partout.toString().lastIndexOf(END_TOKEN) == -1) && (i > -1));
                    }else{
                        // Plain mode: reads one chunk. If gzip mode has been switched on, the
                        // chunk moves to RestZipString and the call returns, so the next call
                        // decodes it as a frame.
                        i = in.read(bytti);
                        if(zipOn){
                            RestZipString.reset();
                            RestZipString.write(bytti, 0, i);
                            return true;
                        }
                        if(i > 0){
                            Partout.write(bytti, 0, i);
                        }
                    }
                }


                //wenn die Anfrage unvollst\u00e4ndig ist z.B. bei 2 Anfragen in 1
                int lastIndex = Partout.toString().indexOf(START_TOKEN, 3);
                // Looks for the start of a second message, from index 3 so that the current
                // message's own "<?xml" at index 0 is skipped. If no header is found, byte value
                // 31 (the value the gzip offset check uses) serves as the start. For
                // "<?xml…</Command><?xml…", the second header moves to RestString and Partout is
                // cut in front of it.
                if(lastIndex == -1){
                    lastIndex = Partout.toString().indexOf((int)31, 3);
                }

                RestString.reset();
                if(lastIndex > 0){
                    // The length comes from the trimmed text, so trailing whitespace after the
                    // second message is not carried over.
                    RestString.write(Partout.toByteArray(), lastIndex, Partout.toString().trim().length() - lastIndex);

                    byte[] bytti2 = Partout.toByteArray();
                    Partout.reset();
                    Partout.write(bytti2, 0, lastIndex);
                }
                // The frame is complete once the end token is present or a following message was
                // split off.
                if(Partout.toString().indexOf(END_TOKEN) != -1 || lastIndex > 0){
                    notend = false;
                }
                // The stream ended without an end token; the exception is caught below and ends
                // the connection.
                if(i == -1){
                    String errorMessage = "premature incoming message data end (no end token[" + END_TOKEN + "] in message body)";
                    log.error(errorMessage);
                    throw new Exception(errorMessage);
                }
            }while(notend);
            
            // A true result from protract is handled as an expired inactivity timeout, and the
            // connection closes itself.
            if(inactivityTimeoutService.protract()){
                log.warn("inactivity timeout -> shutting down connection");
                forceIOClose();
                stop();                
                return false;
            }

            //wenn in der Partout ein XML file ist
            if(Partout.toString().startsWith(START_TOKEN)){
                // Data that does not start with "<?xml" is dropped without a reply. A parse
                // failure yields null, and the dereference below then throws, which ends the
                // connection through the general catch.
                loaddoc = ByteArrayOutputStreamToDocument(Partout);

                Element documentElement = loaddoc.getDocumentElement();
                if(documentElement.getNodeName().equals("Command")){
                    // generic-message children are not gated on login here; the security service
                    // decides per message. "lh" commands need a login; reflection and other errors
                    // from RPCDispatcher are logged, and the connection stays open.
                    if(documentElement.getFirstChild().getNodeName().equalsIgnoreCase("generic-message")){
                        processGenericMessage((Element)documentElement.getFirstChild());
                    }else if(documentElement.getFirstChild().getNodeName().equalsIgnoreCase("lh")){
                        if(userDescriptor == null){
                            throw new OMSSecurityExcepton("unknown-users users are not welcome here");
                        }

                        try{
                            RPCDispatcher.execute(this, (Element)loaddoc.getDocumentElement().getFirstChild());
                        }catch(NoSuchMethodException ex){
                            StringWriter errorW = new StringWriter();
                            errorW.write("*** ERROR *** NoSuchMethodException: ");
                            DOM.serialize((Element)loaddoc.getDocumentElement().getFirstChild(), errorW);
                            log.error(errorW.toString());
                            errorW.close();
                            errorW = null;
                        }catch(InvocationTargetException e){
                            StringWriter sw = new StringWriter();
                            sw.write("**** invocation exception: ");
                            e.printStackTrace(new PrintWriter(sw));
                            log.error(sw.toString());
                        }catch(Exception e){
                            StringWriter sw = new StringWriter();
                            sw.write("**** unexpected exception: ");
                            e.printStackTrace(new PrintWriter(sw));
                            log.error(sw.toString());
                        }
                    }else{
                        // Older commands: before login only getUser passes. Siblings are scanned
                        // and the first match is handled and returns. Some commands match on node
                        // name, while ClearCache, getConfig, getTasks, getEvents and shutdown
                        // match on node value, that is, on text nodes among the siblings.
                        Node thisNode = loaddoc.getDocumentElement().getFirstChild();

                        // Ohne angemeldeten Benutzer ist nur getUser erlaubt
                        if(userDescriptor == null && !"getUser".equalsIgnoreCase(thisNode.getNodeName())){
                            throw new OMSSecurityExcepton("unknown-users users are not welcome here");
                        }
                        while(thisNode != null){
                            if(thisNode.getNodeName() != null && thisNode.getNodeName().equalsIgnoreCase("getSmallJobIDs")){
                                //sende Liste mit JobIDs
                                sendSmallJobIDs((Element)thisNode);
                                return true;
                            }

                            if(thisNode.getNodeName() != null && thisNode.getNodeName().equalsIgnoreCase("getSmallJobs")){

                                //sende Liste mit JobDaten
                                sendSmallJob((Element)thisNode);
                                return true;
                            }

                            if(thisNode.getNodeValue() != null && thisNode.getNodeValue().equalsIgnoreCase("ClearCache")){
                                //L\u00f6sche Liste der gecachten JobIDs

                                clearCache();
                                return true;
                            }

                            if(thisNode.getNodeName() != null && thisNode.getNodeName().equalsIgnoreCase("getPrinterConfig")){
                                sendPrinterConfig((Element)thisNode);
                                return true;
                            }

                            if(thisNode.getNodeValue() != null && thisNode.getNodeValue().equalsIgnoreCase("getConfig")){
                                sendConfig();
                                return true;
                            }

                            if(thisNode.getNodeName() != null && thisNode.getNodeName().equalsIgnoreCase("setConfig")){
                                Element element = (Element)thisNode;

                                // The set-config, set-tasks, set-events and shutdown-server checks
                                // throw OMSSecurityExcepton when refused, which sends AccessDenied
                                // and keeps the connection open.
                                spooler.getSecurityService().checkAccessByKey(LocalCredentialsService.ALLOW_ALL_SERVICE, getLoginName(), "unknown", getHostAddress(), "set-config");
                                setConfig(element.getElementsByTagName("config").item(0));
                                return true;
                            }

                            if(thisNode.getNodeValue() != null && thisNode.getNodeValue().equalsIgnoreCase("getTasks")){
                                sendTasks();
                                return true;
                            }

                            if(thisNode.getNodeName() != null && thisNode.getNodeName().equalsIgnoreCase("setTasks")){
                                Element element = (Element)thisNode;

                                spooler.getSecurityService().checkAccessByKey(LocalCredentialsService.ALLOW_ALL_SERVICE, getLoginName(), "unknown", getHostAddress(), "set-tasks");
                                setTasks(element.getElementsByTagName("Tasks").item(0));
                                return true;
                            }

                            if(thisNode.getNodeValue() != null && thisNode.getNodeValue().equalsIgnoreCase("getEvents")){
                                sendEvents();
                                return true;
                            }

                            if(thisNode.getNodeName() != null && thisNode.getNodeName().equalsIgnoreCase("setEvents")){
                                Element element = (Element)thisNode;

                                spooler.getSecurityService().checkAccessByKey(LocalCredentialsService.ALLOW_ALL_SERVICE, getLoginName(), "unknown", getHostAddress(), "set-events");
                                setEvents(element.getElementsByTagName("Events").item(0));
                                return true;
                            }

                            if(thisNode.getNodeName() != null && thisNode.getNodeName().equalsIgnoreCase("CacheRemove")){
                                return true;
                            }

                            if(thisNode.getNodeName() != null && thisNode.getNodeName().equalsIgnoreCase("getUser")){
                                sendUser((Element)thisNode);
                                return true;
                            }

                            // The text becomes a boolean, true only for "true" in any case.
                            // setZipOn queues a Zip reply and switches mode, and the leftover
                            // bytes move to the buffer the new mode reads from.
                            if(thisNode.getNodeName() != null && thisNode.getNodeName().equalsIgnoreCase("Zip")){
                                //erzeuge ein Boolean aus dem aktuellen Wert
                                Boolean ZipOnBool = new Boolean(thisNode.getFirstChild().getNodeValue().toString().trim());

                                //setze den Zipmode um
                                setZipOn(ZipOnBool.booleanValue());

                                //kopiere den Restinhalt
                                if(zipOn){
                                    RestString.writeTo(RestZipString);
                                    RestString.reset();
                                }else{
                                    RestZipString.writeTo(RestString);
                                    RestZipString.reset();
                                }
                                return true;
                            }

                            if(thisNode.getNodeName() != null && thisNode.getNodeName().equalsIgnoreCase("setUser")){
                                Element element = (Element)thisNode;

                                setUser(element.getElementsByTagName("User").item(0));
                                return true;
                            }

                            if(thisNode.getNodeValue() != null && thisNode.getNodeValue().equalsIgnoreCase("shutdown")){
                                spooler.getSecurityService().checkAccessByKey(LocalCredentialsService.ALLOW_ALL_SERVICE, getLoginName(), "unknown", getHostAddress(), "shutdown-server");
                                shutdownSpooler();
                                return true;
                            }


                            thisNode = thisNode.getNextSibling();
                        }
                    }
                }
            }

        }catch(OMSSecurityExcepton e){
            // Forced, because a refused client may not be logged in and normal output would be
            // dropped; the connection keeps reading.
            sendMessageForced(new AccessDenied_CMD(e.getMessage()));
        }catch(Exception e){
            // Any other exception, including the premature-end exception above, ends the reading
            // loop.
            log.info("client connection lost: ", e);
            return false;
        }
        return true;
    }

    /**
     * Mutates the given document so that its old root becomes the only child of a new Data root.
     * Every Document passed to addToOutputQueue goes through this, so queuing the same document
     * twice nests it twice.
     */
    private void addDataNode(Document aDoc) {
        Node oldDataNode = aDoc.getDocumentElement();
        Node oldDocumentElement = oldDataNode;
        Node newDocumentElement = aDoc.createElement("Data");
        try{
            aDoc.removeChild(oldDataNode);
            newDocumentElement.appendChild(oldDocumentElement);
            aDoc.appendChild(newDocumentElement);
        }catch(Exception e){
            log.error("Fehler beim Erzeugen des DatenDocuments DatenDocument=" + oldDocumentElement, e);
        }
        return;
    }

    /**
     *  setzt den ByteArrayOutputStream in ein Dokument um
     * @param Partout                                  das ByteArrayOutputStream
     * @return                                         das erzeugte Dokument
     */
    private Document ByteArrayOutputStreamToDocument(ByteArrayOutputStream Partout) {
        Document loaddoc = null;

        try{

            try{
                loaddoc = new XmlDocument(new ByteArrayInputStream(Partout.toByteArray()));
            }catch(SAXParseException err){
                log.error(err.getMessage(), err);
            }

        }catch(Exception e){
            log.error("Fehler beim parsen der InputDatei", e);
        }
        return loaddoc;
    }


    /**
     * FIFO enqueue; like addToOutputQueue, it drops the document when nobody is logged in.
     */
    public void sendDoctoQueue(Document doc) {
        addToOutputQueue(doc, false);
    }

    /**
     * Called while the outputQueue lock is held. With a maximum of 500, the 501st pending entry
     * triggers stop(); the entry being added is still queued.
     */
    private void checkOutputQueueOverflow(){
        if(dropConnectionOnQueueOverflow && outputQueue.size() > queueMaxSize){
            log.error("drop-connection-on-queue-overflow is ON and queue-size>max-queue-size["+queueMaxSize+"] -> connection will be dropped");
            stop();
        }
    }
    public void addToOutputQueue(Document aDoc, boolean aLastInFirstOut){

        if(userDescriptor == null){
            // output not legal for unknown users
            return;
        }
        addDataNode(aDoc);
        addObjectToOutputQueue(aDoc, aLastInFirstOut);
    }
    public void addToOutputQueue(String aString, boolean aLastInFirstOut){
        // output not legal for unknown users
        if(userDescriptor == null){
            return;
        }
        addToOutputQueueForced(aString, aLastInFirstOut);
    }
    /**
     * Bypasses the login gate and wraps the text in an XML declaration and a Data root as one
     * string.
     */
    private void addToOutputQueueForced(String aString, boolean aLastInFirstOut){
        final String dataString = new StringBuffer("<?xml version = \"1.0\" encoding=\"UTF-8\"?><Data>").append(aString).append("</Data>").toString();
        addObjectToOutputQueue(dataString, aLastInFirstOut);
    }
    private void addToOutputQueueForced(OutputQueueCommand aCommand, boolean aLastInFirstOut){
        addObjectToOutputQueue(aCommand, aLastInFirstOut);
    }
    /**
     * Only the three entry types the send thread knows are allowed. A LIFO entry goes to index 1
     * because index 0 may be in the middle of being sent: [A,B,C] plus LIFO D gives [A,D,B,C], and
     * into an empty queue it is simply appended. notify wakes the waiting send thread.
     */
    private void addObjectToOutputQueue(Object aObject, boolean aLastInFirstOut){
        if(!(aObject instanceof Document) && !(aObject instanceof String) && !(aObject instanceof OutputQueueCommand)){
            throw new IllegalArgumentException("incorrect object type["+aObject.getClass().getSimpleName()+"]");
        }
        synchronized(outputQueue) {
            checkOutputQueueOverflow();
            //TODO Hier überprüfen, ob lastIn wirklich an erster Stelle ist, eventuell fehlen dort Daten an dieser Stelle
            if(aLastInFirstOut && outputQueue.size()>0){
                outputQueue.add(1, aObject);
            }else{
                outputQueue.add(aObject);
            }
            outputQueue.notify();
        }

    }

    /**
     * Loop of the send thread. It waits while the queue is empty, reads index 0 outside the lock,
     * writes it, and removes index 0 only afterwards. A failed write drops that entry and stops
     * the connection.
     */
    public void flushOutputQueue(){
        XmlDocument doc = null;
        while(!stopMe & run){
            synchronized(outputQueue){
                if(outputQueue.size() < 1){
                    try{
                        outputQueue.wait();
                    }catch(InterruptedException e){
                        if(isopen | run){
                            e.printStackTrace();
                        }
                    }
                }
            }
            if(outputQueue.size() < 1){
                continue;
            }
            try{
                Object nextElement = outputQueue.elementAt(0);
                if(nextElement instanceof OutputQueueCommand){
                    // Documents that are already XmlDocument are written directly; other DOM
                    // documents are wrapped first.
                    processOutputQueueCommand((OutputQueueCommand)nextElement);
                }else if(nextElement instanceof XmlDocument){
                    doc = (XmlDocument)nextElement;
                    writeZip(doc);
                }else if(nextElement instanceof Document){
                    doc = new XmlDocument((Document)nextElement);
                    writeZip(doc);
                }else if(nextElement instanceof String){
                    writeZip((String)nextElement);
                }
                if(outputQueue.size() > 0){
                    outputQueue.remove(0);
                }
            }catch(Exception e){
                log.error("outputQueue entry can't be served to client[" + client.getInetAddress().getHostAddress() + "]");
                log.error("outputQueue.size()="+outputQueue.size());
                if(isopen | run){
                    log.error(e.getMessage(), e);
                }
                if(outputQueue.size() > 0){
                    outputQueue.remove(0);
                }
                stop();
            }
        }
    }

    private void processOutputQueueCommand(final OutputQueueCommand aCommand){
        if(aCommand == OutputQueueCommand.DISCONNECT){
            log.info("received queue-command["+aCommand+"] -> shutting down connection");
            forceIOClose();
            stop();
        }else{
            throw new RuntimeException("unknown output-queue-command["+aCommand+"]");
        }
    }

    private void sendConfig(){
        // Goes through sendDoctoQueue, so the document handed over is wrapped in a Data root
        // before it is queued.
        sendDoctoQueue(config.getConfigDocument());
        if(log.isDebugEnabled()){
            log.debug("Configdatei wurde gesendet");
        }
    }
    /**
     * Adopts the received config node into a new document, replaces the live configuration with it
     * and saves it. setTasks and setEvents below follow the same import, replace and save steps.
     */
    private void setConfig(Node ConfigNode){
        //erzeuge ein Document
        XmlDocument configDoc = new XmlDocument();

        //übernehme den Knoten in das neue Dokument
        Node importNode = configDoc.changeNodeOwner(ConfigNode);
        configDoc.appendChild(importNode);

        //setze ein neues ConfigDoc:
        config.setConfigDocument(configDoc);
        //Speichere dieses
        config.save();
    }


    private void sendTasks(){
        //sendt die Tasks an den Client
        sendDoctoQueue(spooler.getTaskHandler().getTasksDocument());
    }
    private void setTasks(Node TasksNode){
        //erzeuge ein Document
        XmlDocument TasksDoc = new XmlDocument();

        //übernehme den Knoten in das neue Dokument
        Node importNode = TasksDoc.changeNodeOwner(TasksNode);
        TasksDoc.appendChild(importNode);

        //setze ein neues TasksDoc:
        spooler.getTaskHandler().setTasksDocument((XmlDocument)TasksDoc);

        //Speichere dieses
        spooler.getTaskHandler().save();
    }
    private void sendEvents(){
        //sendt die Events an den Client
        sendDoctoQueue(spooler.getEventHandler().getEventsDocument());
        if(log.isDebugEnabled()){
            log.debug("Eventdatei wurde gesendet");
        }
    }
    private void setEvents(Node EventsNode){
        //erzeuge ein Document
        XmlDocument EventsDoc = new XmlDocument();

        //übernehme den Knoten in das neue Dokument
        Node importNode = EventsDoc.changeNodeOwner(EventsNode);
        EventsDoc.appendChild(importNode);

        //setze ein neues EventsDoc:
        spooler.getEventHandler().setEventsDocument((XmlDocument)EventsDoc);

        //Speichere dieses
        spooler.getEventHandler().save();
    }

    /**
     *      sendt ein erzeugtes Dokument an alle anderen verbundenen Clienten
     *
     * @param doc                           doc das zu sendende Dokument
     */
    public void sendtoallotherConnection(Document doc) {
        clientDaemon.sendtoallConnections(doc, this);
    }

    // Sendet eine Importfehlermeldung an den Client
    private void sendImportError(String Errormsg){
        XmlDocument doc1 = new XmlDocument();
        Node notRemovePrinterElement = XmlDocument.createNode(doc1, "notImported", Errormsg);
        doc1.appendChild(notRemovePrinterElement);
        sendDoctoQueue(doc1);
    }

    /**
     * Each message becomes its own gzip stream on the raw socket stream. finish writes the gzip
     * trailer without closing the socket. It is followed by an uncompressed "</Data>", which
     * separates frames for the client.
     */
    private void writeZip(String aMessage) throws Exception {
        synchronized(sendSyncObject){
            GZIPOutputStream zout = new GZIPOutputStream(out);
            zout.write(aMessage.getBytes("UTF-8"));
            zout.finish();
            zout.flush();
            out.write(getDataTagCloseBytes());
    
            out.flush();
            zout = null;
        }
    }
    private void writeZip(XmlDocument aDoc) throws Exception {
        synchronized(sendSyncObject){
            GZIPOutputStream zout = new GZIPOutputStream(out);
            aDoc.write(zout);
            zout.finish();
            zout.flush();
            out.write(getDataTagCloseBytes());
    
            out.flush();
            zout = null;
        }
    }


    /**
     * setzt Zipreglen
     *    newZipOn = true -> Daten werden gezippt
     *    newZipOn = false -> Daten werden ungezippt
     *
     * @param newZipOn newZipOn
     */
    public void setZipOn(boolean newZipOn){
        // The Zip reply is queued before the flag changes; outgoing frames are compressed either
        // way.
        XmlDocument doc = new XmlDocument();
        doc.appendChild(XmlDocument.createNode(doc, "Zip", "" + newZipOn));
        sendDoctoQueue(doc);
        zipOn = newZipOn;
    }


    /**
     * liest Zipreglen
     *
     * @return    liefert die ZipRegeln
     *            true  -> gibt an, dass die Daten gezippt sind
     *            false -> gibt an, dass die Daten ungezippt sind
     */
    public boolean isZipOn(){
        return zipOn;
    }

    /**
     * Stores the user settings under the login name, or under the client's host address before a
     * login.
     */
    public void setUser(Node userNode){
        //erzeuge ein Document
        XmlDocument userDoc = new XmlDocument();

        //übernehme den Knoten in das neue Dokument
        Node importNode = userDoc.changeNodeOwner(userNode);
        userDoc.appendChild(importNode);

        UserService service = spooler.getUserService();
        if(userDescriptor != null){
            connectionUser = service.setUser(userDescriptor.getUserName(), userDoc, this);
        }else{
            connectionUser = service.setUser(client.getInetAddress().getHostAddress(), userDoc, this);
        }
    }

    /**
     * Login. Switching to another name on the same connection is refused. checkAccessByKey returns
     * the descriptor or throws. Names of 0 or 1 characters load settings under the host address.
     * On success the reply carries a password-masked clone and the user document; on any failure
     * LoginFailed and DISCONNECT are queued with the forced path.
     */
    public void sendUser(Element cmdElement){
        try{
            String name = cmdElement.getAttribute("user").trim();
            String pswd = cmdElement.getAttribute("password");
            String host = client.getInetAddress().getHostName();
        
            if(userDescriptor != null && ! userDescriptor.getUserName().equals(name)){
                throw new Exception("attempting to log as user["+name+"] from host["+host+"], but there is already logged in user["+userDescriptor.getUserName()+"] for this connection");
            }
            userDescriptor = spooler.getSecurityService().checkAccessByKey(name, pswd, host, "user-login");        
            UserService service = spooler.getUserService();
            if(name.length() > 1){
                connectionUser = service.getUser(name, this);
            }else{
                connectionUser = service.getUser(client.getInetAddress().getHostAddress(), this);
            }
            LoginOK_CMD cmd = new LoginOK_CMD();
            cmd.setUserDescriptor(userDescriptor.clone().maskPassword());
            cmd.setUserDocument(DOM.toString(connectionUser.getUserDocument()));            
            
            // Passes the login gate because userDescriptor was set just above.
            sendMessage(cmd);
            isopen = true;
        }catch(Exception e){
            log.error(e.getMessage(), e);
            sendMessageForced(new LoginFailed_CMD());
            addToOutputQueueForced(OutputQueueCommand.DISCONNECT, true);
        }
    }

    /**
     * Returns null for null input and for info jobs, so info-job children end up as null entries
     * in childJobs. Each column value is getValue(cNames[i]); an empty result falls back to
     * StandardValue[i].
     */
    public SmallSpoolJob createSmallSpoolJob(SpoolJob aJob){
        if(aJob == null){
            return null;
        }
        if(aJob instanceof InfoJob){
            return null;
        }

        //erzeuge kleinen jOb
        SmallSpoolJob smallSpj = new SmallSpoolJob();

        smallSpj.setJobID(aJob.getJobID());

        //setze die InfoJobID des SpoolJobs
        smallSpj.setInfoJobID(aJob.getInfoJob().getJobID());
        //setze den Status des SpoolJobs
        smallSpj.setState(aJob.getState());
        smallSpj.setDataType(aJob.getDataType());

        //durchsuche die CollumNames nach Variablen und lege die ensprechenden Werte ab
        for(int i = 0; i < cNames.length; i++){
            String var = cNames[i].toString();
            String s = getValue(var, aJob);
            if(s.length() < 1){
                s = StandardValue[i].toString();
            }
            smallSpj.setValueAtColumn(s, i);
        }

        //erzeuge die Kindjobs
        List subjobs = aJob.getChilds();
        for(int i = 0; i < subjobs.size(); i++){
            SpoolJob child = (SpoolJob)subjobs.get(i);
            smallSpj.childJobs.add(createSmallSpoolJob(child));
        }
        return smallSpj;
    }


    /**
     * Diese Methode liest den \u00fcbergebenen String nach Wildcards aus und ersetzt die gefundenen
     * Variablen mit den in dem SpoolJob gespeicherten Variablenwerten.
     *
     * @param Var                       Var
     * @param spj                       spj
     *
     *
     * @return          der String mit den ersetzten Variablen
     */
    public static String getValue(String Var, SpoolJob spj){
        StringBuffer runStringBuffer = null;
        String runString = Var;
        String varString;
        String SizeString = null;
        int begin;
        int end;
        int end2;
        int lastfoundend = 0; // wo zuletzt gefundener String endete

        do{
            // Searching from lastfoundend skips the text just inserted, so an '@' inside a
            // substituted value is not expanded again.
            if(runString.indexOf("@", lastfoundend) > -1){
                begin = runString.indexOf("@", lastfoundend); // = Start des Variablenwerts

                end = runString.indexOf(".", begin + 1); // = Ende des Variablenwerts
                end2 = runString.indexOf(" ", begin + 1);
                if(end2 > 0 && end2 < end){
                    end = end2;
                }
                if(end == -1){
                    end = runString.length();
                } // L\u00f6se die Varibale aus dem Job heraus
                varString = runString.substring(begin + 1, end);

                if(varString.equalsIgnoreCase("size")){
                    // Thresholds: above 1024 and below 1048576 gives kB, 1048576 and above gives
                    // MB, and 1024 or less stays in bytes. For example, 2048 gives 2 with two
                    // decimals plus " kB", and 1024 gives "1024 Byte".
                    if(spj.getIncomingSize() > 1024 && spj.getIncomingSize() < 1048576){
                        SizeString = decimalFormat.format(spj.getIncomingSize() / (float)1024) + " kB";
                    }else if(spj.getIncomingSize() >= 1048576){
                        SizeString = decimalFormat.format(spj.getIncomingSize() / (float)1048576) + " MB";
                    }else{
                        SizeString = spj.getIncomingSize() + " Byte";
                    }
                    varString = SizeString;
                }else if(varString.equalsIgnoreCase("sent") || varString.equalsIgnoreCase("sended")){
                    varString = SpoolJob.DATE_FORMAT.format(new Date(spj.getCreateTime()));
                }else if(varString.equalsIgnoreCase("status") || varString.equalsIgnoreCase("fstate")){
                    varString = SpoolJob.getStateName(spj.getState());
                }else{
                    varString = (String)spj.getVar(varString);
                }
                if(varString == null){
                    varString = "";
                }

                //ersetze die Variable im Runstring durch den Wert

                runStringBuffer = new StringBuffer(runString);
                // Includes the terminating '.' or space in the deletion unless the name ran to the
                // end. Trace for "@NAME. x" with NAME = abc: end 5 becomes 6, deleting "@NAME."
                // leaves " x", inserting gives "abc x", and lastfoundend = 3.
                if(end != runString.length()){
                    end++;
                }
                runStringBuffer.delete(begin, end);
                // Sets end back to begin, so the loop condition holds and the string is searched
                // again from lastfoundend.
                end -= (end - begin);
                runStringBuffer.insert(begin, (String)varString);
                runString = runStringBuffer.toString();

                //addiere die neuen Zeichen zum ende des lastfoundend
                lastfoundend = begin + varString.length();
            }else{
                // With no '@' left, end reaches the length and the loop ends.
                end = runString.length();
            }
        }while(end < runString.length());
        return runString;
    }

    /**
     * Ermittle ob die JobID sich schon im Client Cache befindet
     *
     * @param JobID JobID
     *
     * @return boolean liegt gecachet
     */
    public boolean isJobInCache(long JobID){
        Long longVal = new Long(JobID);
        // Binary search relies on CacheList staying sorted, which setJobatCache maintains.
        return Collections.binarySearch(CacheList, longVal) > -1;
    }

    /**
     * setzt die angegebene JobID in den Cache
     *
     * @param JobID JobID
     *
     * @return boolean erfolgreich
     */
    public boolean setJobatCache(long JobID){
        // Inserts at the binary-search insertion point to keep the list sorted, and returns false
        // for a duplicate. For [3,7], adding 5 gives search result -2, index 1, and [3,5,7].
        synchronized(CacheList){
            Long longVal = new Long(JobID);
            int index = Collections.binarySearch(CacheList, longVal);
            if(index < 0){
                index = -(index + 1);

                CacheList.add(index, longVal);
                return true;
            }
        }
        return false;
    }

    /**
     * entfernt die JobID aus dem Cache
     *
     * @param JobID JobID
     */
    public void removeJobatCache(long JobID){
        synchronized(CacheList){
            Long longVal = new Long(JobID);
            int index = Collections.binarySearch(CacheList, longVal);
            if(index > -1){
                CacheList.remove(index);
            }
        }
    }

    /**
     * entfernt die JobID aus dem Cache
     *
     * @param JobID JobID
     */
    public void removeJobatCache(Long JobID){
        synchronized(CacheList){
            int index = Collections.binarySearch(CacheList, JobID);
            if(index > -1){
                CacheList.remove(index);
            }
        }
    }

    /**
     * Diese Methode wird von den Informationsobjekten aufgerufen
     *
     * @param event     event
     */
    public void inform(JobChangeEvent event){
        log.error("this method is not supported in the current build");
    }

    public void sendJobCreate(SpoolJob spj, JobChangeEvent event){
    }

    public void sendJobRemove(SpoolJob spj, JobChangeEvent event){
    }

    public void sendSmallJob(Element QuestionNode){ }

    public void sendSmallJobIDs(Element QuestionNode){ }

    /**
     * IDs are separated by ';'. Long.decode also accepts hex with 0x or # and octal with a leading
     * 0, so "12;0x10" removes 12 and 16; a malformed token throws NumberFormatException.
     */
    public void CacheRemove(Element removeElement){
        //Hole die Liste der JobIDs heraus
        String CachedIDsString = removeElement.getAttribute("CachedIDs");

        //Erzeuge einen neuen Stringtokenizer mit dem Gebraucht
        StringTokenizer tokenizer = new StringTokenizer(CachedIDsString, ";");
        Long id;

        while(tokenizer.hasMoreTokens()){
            id = Long.decode(tokenizer.nextToken());
            //l\u00f6sche den id-String aus der Liste
            removeJobatCache(id);
        }
    }

    //l\u00f6scht die Listen
    public void clearCache(){
        synchronized(CacheList){
            CacheList.clear();
        }
    }

    //Stoppt die Verbindung
    private void shutdownConnection(){
        // Clears the flags and buffers first, then wakes the send thread and the reader, closes
        // queue views, leaves the daemon and closes the socket, which also ends a blocked read.
        // After that it drops the listeners, blocks future filter timers, leaves the broadcast
        // list and stops the invocation queue.
        isopen = false;
        log.error("shutting down connection to client");
        run = false;
        RestString.reset();
        RestZipString.reset();
        sendThread.interrupt();
        interrupt();
        closeAllQueueViews();
        clientDaemon.removeConnection(this);

        //schlie\u00dfe den Socket
        try{
            client.close();
        }catch(Exception e){
            log.error("can't properly close connection to client: ", e);
        }
        spooler.getJobHandler().removeInfoJobEventListener(this);
        spooler.getUserService().removeListner(this);
        tearDownFilterTimer(true);
        removeBroadcastConnection(this);
        invocationQueue.stop();
        invocationQueue.clear();
    }
    
    /**
     * Cancels the timer but keeps the reference; passing true makes any later initJobScope throw.
     */
    private void tearDownFilterTimer(boolean aPreventFilterTimerCreation){
        synchronized(filterSync){
            if(filterTimer != null){
                filterTimer.cancel();
            } 
            preventFilterTimerCreation = aPreventFilterTimerCreation;
        }
    }

    public void sendPrinterConfig(Element element){
        throw new RuntimeException("method is not supported in this version");
    }

    /**
     * Fahre Spooler and shutdown system.
     */
    public void shutdownSpooler(){
        // The JVM exits with status 0 right after the spooler shuts down, so nothing after this
        // call runs.
        spooler.shutdown();
        System.exit(0);
    }
    /**
     * @param newFilter newFilter
     */
    public void setFilter(ClientFilter newFilter){
    }
    public void loadJobs(Element cmdNode){
    }

    public void updateJobs(Element cmdNode){}
    public void addJobs(Element cmdNode){}

    public void getJobsProperties(Element cmdNode){
        throw new RuntimeException("3.5 migration error");

    }

    public void setJobsProperties(Element cmdNode){
        
    }

    public void removeJobs(Element cmdNode){
        throw new RuntimeException("this command should be processed via 3.4 version interface");
    }

    public void clearJobScope(Element cmdNode){
        throw new RuntimeException("this command should be processed via 3.4 version interface");
    }

    public void clearJobScope(){
        // Starts the background clearing thread of the basic scope; the call returns before the
        // jobs are removed.
        jobScope.clear();
    }

    /**
     * Built during class initialization from the spooler singleton, so a Spooler instance must
     * exist before this class is first used.
     */
    private static final String PATH_ID_FILE = Spooler.getSpoolerInstance().getConfig().getInternalConfigDirectoryStr()+ "runtime.properties";
    private static File idFile = new File(PATH_ID_FILE);

    private static final String ID_KEY = "id";
    /**
     * Returns a Long; it falls back to 0 when the file is missing or cannot be read or parsed.
     */
    private Object readID(File aFile){
        String DEFAULT_VALUE = "0";
        Long id = new Long(DEFAULT_VALUE);
        if(aFile.exists()){
            Properties p = new Properties();
            try{
                p.load(new FileInputStream(aFile));
                id = new Long(p.getProperty(ID_KEY, DEFAULT_VALUE));
            }catch(Exception e){
                log.error("Unable to read id from file ["+aFile.getName()+"] " + "-> id is set to " + DEFAULT_VALUE + ". ", e);
            }
        }else{
            log.warn("Unable to allocate file ["+aFile.getName()+"] " + "-> id is set to " + DEFAULT_VALUE + ". ");
        }
        return id;
    }

    private void writeID(File aFile, Object id){
        // A null id is stored as an empty string.
        String value = id != null ? id.toString() : "";
        Properties p = new Properties();
        p.setProperty(ID_KEY, value);
        try{
            OutputStream out = new FileOutputStream(aFile);
            p.store(out, "");
            out.close();
        }catch(Exception e){
            log.error("Unable to write id ["+id+"] to file ["+aFile.getName()+"]. ", e);
        }
    }

    public void setFilterLoadingProgress(Element aElement){

    }

    public void abortJobs(Element cmdNode){
        throw new RuntimeException("this command should be processed via 3.4 version interface");
    }

    /**
     * Ignored until user settings are loaded; the strings "null" and "" both select no filter.
     */
    public void setActiveFilter(Element cmdNode){
        if(connectionUser != null){
            String filterID = cmdNode.getAttribute("filterID");
            filterID = filterID.equals("null") || filterID.equals("")
                ? null
                : filterID;
            _setActiveFilter(filterID);
        }
    }
    
    /**
     * Acts only when the old and new filter IDs differ, with null counting as a value. For
     * example, old null and new null do nothing, while old "5" and new null rebuild the scope,
     * send filterID="null" and store that string as the selection.
     */
    private void _setActiveFilter(String filterID){
        ClientFilter oldFilter = _getActiveFilter();
        Object oldFilterID = oldFilter != null ? oldFilter.getID() : null;
        
        ClientFilter newActiveFilter = connectionUser.getFilterByID(filterID);
        Object newFilterID = newActiveFilter != null ? newActiveFilter.getID() : null;
        
        if((oldFilterID != null && !oldFilterID.equals(newFilterID)) || (newFilterID != null && !newFilterID.equals(oldFilterID))){
            _setActiveFilter(newActiveFilter);
            Document doc = RPCUtil.createMessageDocument();
            Element cmdElement = RPCUtil.addCommandNode(doc.getDocumentElement(), "setActiveFilter");
            filterID = newActiveFilter != null ? newActiveFilter.getID().toString() : "null";
            cmdElement.setAttribute("filterID", filterID);            
            addToOutputQueue(doc, true);            
            connectionUser.setSelectedFilterID(filterID);
            connectionUser.save();
        }        
    }
    
    private Object filterSync = new Object();
    /**
     * The scope is rebuilt under the same lock that guards reads of filter.
     */
    private void _setActiveFilter(ClientFilter aFilter){
        synchronized(filterSync){
            if(filter != null){
                
            }
            filter = aFilter;
            initJobScope();
        }
    }
    private ClientFilter _getActiveFilter(){
        synchronized(filterSync){
            return filter;
        }
    }

    /**
     * Builds one locator per job element from infoJobID, used for both parts of the locator; the
     * map removes duplicates. It replies with a single updateJobs command listing those jobs.
     */
    public void getFreshJobsView(Element cmdNode){
        Map idMap = new HashMap();

        JobHandlerInt jh = clientDaemon.getSpooler().getJobHandler();
        NodeList childs = cmdNode.getChildNodes();
        for(int i = 0; i < childs.getLength(); i++){
            Node child = childs.item(i);
            if(child.getNodeName().equals("job")){
                Element elm = (Element)child;
                String infoJobIDAttr = elm.getAttribute("infoJobID");
                if(infoJobIDAttr != null){
                    idMap.put(new JobLocator(new Long(infoJobIDAttr), new Long(infoJobIDAttr)), null);
                }
            }
        }
        if(idMap.size() > 0){
            Document doc = RPCUtil.createMessageDocument();
            Element cmdElement = RPCUtil.addCommandNode(doc.getDocumentElement(), "updateJobs");
            List jobsList = new LinkedList();
            Iterator it = idMap.keySet().iterator();
            while(it.hasNext()){
                jobsList.add(jh.getJob((JobLocator)it.next()));
            }
            Map requestedFields = connectionUser.getRequestedFields();
            JobUtil.addJobNodes(cmdElement, jobsList, requestedFields);
            addToOutputQueue(doc, true);
        }
    }

    public List getScopeLocators(){
        return jobScope.getKeys();
    }

    public void onJobSearchFailed(String aSearchID){
        sendMessage(new JobSearchFailed_CMD(aSearchID), false);
    }

    public void onJobSearchSucced(final JobLocator aLocator, final String aSearchID){
        // Page lookup uses the info-job part of the locator. The success message is sent from the
        // runnable passed to setCurrentPage, so it follows the page change.
        final int page = ((PagingScope)jobScope).findPage(aLocator.getInfoJobLocator());
        if(page != -1){
            setJobTableFollowLastPage(false);
            ((PagingScope)jobScope).setCurrentPage(page, new Runnable(){
                public void run(){
                    sendMessage(new JobSearchSucced_CMD(aLocator, aSearchID), false);
                }
            });
        }else{
            log.warn("can not find page to set focus for search-result: job->"+aLocator+" search->"+aSearchID);
            onJobSearchFailed(aSearchID);
        }
    }

    public void setCurrentJobScope(Element cmdNode){ }
    /**
     * Setting the current page to itself fires currentPageChanged again and so resends the whole
     * page.
     */
    public void getCurrentJobScope(Element cmdNode){
        PagingScope pScope =  (PagingScope)getJobScope();
        pScope.setCurrentPage(pScope.getCurrentPage(), null);
    }

    /**
     * On its own thread, queues an update for each job on the page and stops as soon as the scope
     * object or its current page no longer matches the values captured here. Jobs the handler no
     * longer knows are reported to the client as removed.
     */
    private void _sendRequestedJobs(final List aLocators, final int aCurrentPage, final Runnable aRunnable){
        Thread t = new Thread(new Runnable(){
            public void run(){
                JobHandlerInt jh = clientDaemon.getSpooler().getJobHandler();
                ScopeInt currentScope = getJobScope();
                java.util.Iterator it = aLocators.iterator();
                // abbrechen, sobald sich Scope oder aktuelle Seite geändert haben
                while(it.hasNext() && currentScope.equals(getJobScope()) && aCurrentPage == ((PagingScope)getJobScope()).getCurrentPage()){
                    JobLocator locator = (JobLocator)it.next();
                    InfoJob ij = (InfoJob)jh.getJob(locator);
                    if(ij != null){
                        addInfoJobUpdatedMessage(ij, aRunnable);
                    }else{
                        log.warn("cant execute "+"_sendRequestedJobs"+" -> job not found job["+locator+"]. job deleted message will be sent.");
                        _sendRemoveJob(locator);
                    }
                }
            }
        });
        t.setName("RequestedJobsSender@"+t);
        t.start();
    }

    /**
     * Only the first "columns" child is used. Each column stores six attributes in the order name,
     * valuePattern, defaultValue, size, sortPattern, sortAsString, the order
     * _sendCurrentJobTableHeader reads them. A missing attribute makes getNamedItem return null
     * and the call throw.
     */
    public void setJobTableHeader(Element cmdNode){
        NodeList list = cmdNode.getChildNodes();
        int n = list.getLength();
        for(int i = 0; i < n; i++){
            Node child = list.item(i);
            if(!child.getNodeName().equals("columns")){
                continue;
            }
            Vector collumnsVector = new Vector();
            NodeList columns = child.getChildNodes();
            int m = columns.getLength();
            for(int j = 0; j < m; j++){
                Node col = columns.item(j);
                if(col.getNodeName().equals("column")){
                    NamedNodeMap attrs = col.getAttributes();
                    String[] column = new String[6];
                    column[0] = attrs.getNamedItem("name").getNodeValue();
                    column[1] = attrs.getNamedItem("valuePattern").getNodeValue();
                    column[2] = attrs.getNamedItem("defaultValue").getNodeValue();
                    column[3] = attrs.getNamedItem("size").getNodeValue();
                    column[4] = attrs.getNamedItem("sortPattern").getNodeValue();
                    column[5] = attrs.getNamedItem("sortAsString").getNodeValue();

                    collumnsVector.add(column);
                }
            }
            connectionUser.setColumns(collumnsVector);
            break;
        }
        connectionUser.save();
    }

    /***************************jobs-actions************************************/

    private Document _getRedirect__ReprintData(Element cmdNode, String commandName){
        Document doc = RPCUtil.createMessageDocument();
        Element responseCmd = RPCUtil.addCommandNode(doc.getDocumentElement(), commandName);
        NodeList childs = cmdNode.getChildNodes();
        int n = childs.getLength();
        if(n > 0){
            Node child = childs.item(0);
            Element jobNode = null;
            if(child.getNodeName().equalsIgnoreCase("job")){
                String jobID = ((Element)child).getAttribute("jobID");
                String infoJobID = ((Element)child).getAttribute("infoJobID");
                SpoolJob sj = spooler.getJobHandler().getJob(new JobLocator(new Long(infoJobID), new Long(jobID)));

                jobNode = doc.createElement("job");
                boolean isInfoJob = sj instanceof InfoJob;
                boolean isJetFormData = "JETFORM".equalsIgnoreCase(sj.getVar("DATATYPE"));
                String jobPrinter = sj.getVar("LOCALQUEUE") != null ? sj.getVar("LOCALQUEUE") : sj.getVar("JOBPRINTER");
                Integer jobState = sj.getState();
                String pagesNumber = sj.getVar("NUMBERPAGES");

                jobNode.setAttribute("jobID", jobID);
                jobNode.setAttribute("infoJobID", infoJobID);
                jobNode.setAttribute("isInfoJob", String.valueOf(isInfoJob));
                jobNode.setAttribute("isJetForm", String.valueOf(isJetFormData));
                jobNode.setAttribute("printer", String.valueOf(jobPrinter));
                jobNode.setAttribute("state", String.valueOf(jobState));
                jobNode.setAttribute("pagesNumber", String.valueOf(pagesNumber));

                responseCmd.appendChild(jobNode);
            }
            for(int i = 1; i < n; i++){
                child = childs.item(i);
                if(child.getNodeName().equalsIgnoreCase("job")){
                    Node clone = doc.importNode(child, true);
                    jobNode.appendChild(clone);
                }
            }
        }
        return doc;
    }

    /**
     * For each job: a NOVIEW of "true" gives an access-denied error key; a missing SOURCENAME
     * gives a failed-to-load key; otherwise the file is read into a compressed binary node, using
     * the three-argument copy with the user's limit when that limit is positive and the file is
     * longer. Read errors become the failed-to-load key.
     */
    public void getJobsPreview(Element cmdNode){
        Document doc = RPCUtil.createMessageDocument();
        Element responseCmd = RPCUtil.addCommandNode(doc.getDocumentElement(), "setJobsPreview");
        NodeList childs = cmdNode.getChildNodes();
        int n = childs.getLength();
        for(int i = 0; i < n; i++){
            Node child = childs.item(i);
            if("job".equalsIgnoreCase(child.getNodeName())){
                String jobID = ((Element)child).getAttribute("jobID");
                String ijID = ((Element)child).getAttribute("infoJobID");
                JobLocator locator = new JobLocator(new Long(ijID), new Long(jobID));
                String previewAccess = null;
                String fileName = null;
                String dataType = null;
                try{
                    previewAccess = spooler.getJobHandler().getJobVariable(locator, "NOVIEW");
                    fileName = spooler.getJobHandler().getJobVariable(locator, "SOURCENAME");
                    dataType = spooler.getJobHandler().getJobVariable(locator, "DATATYPE");
                }catch(Exception e){
                    log.warn("can't get job's preview details: preview-access, file-name, data-type", e);
                }
                Element jobPreviewNode = doc.createElement("job");
                jobPreviewNode.setAttribute("jobID", jobID);
                jobPreviewNode.setAttribute("infoJobID", ijID);
                if(fileName == null || (previewAccess != null && previewAccess.equalsIgnoreCase("true"))){                    
                    // no file or no access for preview-data
                    Element errNode = doc.createElement("error");
                    Text msg = doc.createTextNode("TEXT");
                    errNode.appendChild(msg);
                    if(fileName == null){
                        msg.setData("error.noPreviewFailedToLoadData");
                    }else{
                        msg.setData("error.noPreviewAccessDenied");
                    }
                    jobPreviewNode.appendChild(errNode);
                }else{
                    FileInputStream fin = null;
                    ByteArrayOutputStream bout = null;
                    try{
                        File previewFile = new File(fileName);
                        fin = new FileInputStream(fileName);
                        bout = new ByteArrayOutputStream();
                        if(connectionUser.getMaxViewSize() > 0 && previewFile.length() > connectionUser.getMaxViewSize()){
                            Files.copy(fin, bout, connectionUser.getMaxViewSize());
                        }else{
                            Files.copy(fin, bout);
                        }
                        Element binNode = DOM.createCompressedBinaryNode(doc, "bin", bout.toByteArray(), "Cp1252");
                        binNode.setAttribute("fileName", fileName);
                        binNode.setAttribute("dataType", dataType);
                        jobPreviewNode.appendChild(binNode);
                    }catch(Exception e){
                        log.error("can not read preview file: "+e);
                        Element errNode = doc.createElement("error");
                        Text msg = doc.createTextNode("TEXT");
                        msg.setData("error.noPreviewFailedToLoadData");
                        errNode.appendChild(msg);
                        jobPreviewNode.appendChild(errNode);
                    }finally{
                        try{
                            if(fin != null) fin.close();
                        }catch(Exception e){
                            log.error("can't close stream", e);
                        }
                        try{
                            if(bout != null) bout.close();
                        }catch(Exception e){
                            log.error("can't close stream", e);
                        }
                    }
                }
                responseCmd.appendChild(jobPreviewNode);
            }
        }
        addToOutputQueue(doc, true);
    }

    public void setJobsPreview(Element cmdNode){}
    /***************************************************************************/

    public void setVersionData(Element cmdNode){
    }

    /**
     * Replies with the server and API versions and a fixed dbDialect text.
     */
    public void getVersionData(Element cmdNode){

        Document doc = RPCUtil.createMessageDocument();
        Element lhNode = doc.getDocumentElement();
        Element cmdElement = RPCUtil.addCommandNode(lhNode, "setVersionData");

        String serverVersion = OMSSpoolerVersion.getVersion();
        cmdElement.setAttribute("version", serverVersion);

        cmdElement.setAttribute("apiVersion", OMSSpoolerVersion.getSwingApiVersion());

        String dbDialect = "OMS-CORE : FileSystem";
        cmdElement.setAttribute("dbDialect", dbDialect);
        addToOutputQueue(doc, true);
    }

    public void getJobTableHeader(Element cmdNode){
        _sendCurrentJobTableHeader();
    }

    /**
     * Each new column goes right after the column named by previousColumnName, or at the end when
     * that name is unknown; its width is "-1". For [Job, Size, State], a previous name of "Size"
     * gives index 2. Added columns are saved and echoed to the client.
     */
    public void addJobTableHeaderColumn(Element cmdNode){
        List headerSettings = connectionUser.getColumns();
        List addedColumns = new ArrayList();
        if(cmdNode.hasChildNodes()){
            NodeList childs = cmdNode.getChildNodes();
            for(int i = 0; i < childs.getLength(); i++){
                Node child = childs.item(i);
                if(child instanceof Element && child.getNodeName().equals("column")){
                    String prevName = ((Element)child).getAttribute("previousColumnName");
                    String name = ((Element)child).getAttribute("name");
                    String defaultValue = ((Element)child).getAttribute("defaultValue");
                    String valuePattern = ((Element)child).getAttribute("valuePattern");
                    String sortPattern = ((Element)child).getAttribute("sortPattern");
                    String sortAsString = ((Element)child).getAttribute("sortAsString");

                    String width = "-1";

                    int addIndex = headerSettings.size(); //columns in Vector
                    for(int j = 0; j < headerSettings.size(); j++){
                        String[] column = (String[])headerSettings.get(j);
                        if(prevName.equals(column[0])){ //Finde die Position im Header
                            addIndex = j + 1;
                            break;
                        }
                    }

                    connectionUser.addColumn(addIndex, name, valuePattern, defaultValue, width, sortPattern, sortAsString);
                    addedColumns.add(new String[]{prevName, name, valuePattern, defaultValue, width, sortPattern, sortAsString});
                }
            }
            connectionUser.save();
        }
        if(addedColumns.size() > 0){
            Document doc = RPCUtil.createMessageDocument();
            Element lhNode = doc.getDocumentElement();
            Element cmdElement = RPCUtil.addCommandNode(lhNode, "addJobTableHeaderColumn");
            Iterator it = addedColumns.iterator();
            while(it.hasNext()){
                String[] c = (String[])it.next();
                String prevName = c[0];
                String name = c[1];
                String valuePatern = c[2];
                String defaultValue = c[3];
                String size = c[4];
                String sortPatern = c[5];
                String sortAsString = c[6];
                Element columnElement = doc.createElement("column");
                columnElement.setAttribute("name", name);
                columnElement.setAttribute("defaultValue", defaultValue);
                columnElement.setAttribute("valuePattern", valuePatern);
                columnElement.setAttribute("sortPattern", sortPatern);
                columnElement.setAttribute("sortAsString", sortAsString);
                columnElement.setAttribute("previousColumnName", prevName);
                columnElement.setAttribute("size", size);
                cmdElement.appendChild(columnElement);
            }
            addToOutputQueue(doc, true);
        }
    }

    /**
     * A known column is replaced in place by removing it and adding it back at the same index;
     * unknown names are skipped. It saves and replies only when at least one column changed.
     */
    public void updateJobTableHeaderColumn(Element cmdNode){
        List headerSettings = connectionUser.getColumns();
        List updatedColumns = new ArrayList();
        if(cmdNode.hasChildNodes()){
            NodeList childs = cmdNode.getChildNodes();
            for(int i = 0; i < childs.getLength(); i++){
                Node child = childs.item(i);
                if(child instanceof Element && child.getNodeName().equals("column")){
                    String name = ((Element)child).getAttribute("name");
                    String defaultValue = ((Element)child).getAttribute("defaultValue");
                    String valuePattern = ((Element)child).getAttribute("valuePattern");
                    String size = ((Element)child).getAttribute("size");
                    String sortPattern = ((Element)child).getAttribute("sortPattern");
                    String sortAsString = ((Element)child).getAttribute("sortAsString");

                    for(int j = 0; j < headerSettings.size(); j++){
                        String[] column = (String[])headerSettings.get(j);
                        if(name.equals(column[0])){
                            //Entferne die Spalte
                            connectionUser.removeColumn(j);
                            //F\u00fcge die Spalte wieder ein
                            connectionUser.addColumn(j, name, valuePattern, defaultValue, size, sortPattern, sortAsString);
                            updatedColumns.add(new String[]{name, valuePattern, defaultValue, size, sortPattern, sortAsString});
                            break;
                        }
                    }
                }
            }
        }
        if(updatedColumns.size() > 0){
            connectionUser.save();
            Document doc = RPCUtil.createMessageDocument();
            Element lhNode = doc.getDocumentElement();
            Element cmdElement = RPCUtil.addCommandNode(lhNode, "updateJobTableHeaderColumn");
            Iterator it = updatedColumns.iterator();
            while(it.hasNext()){
                String[] c = (String[])it.next();
                String name = c[0];
                String valuePatern = c[1];
                String defaultValue = c[2];
                String size = c[3];
                String sortPattern = c[4];
                String sortAsString = c[5];
                Element columnElement = doc.createElement("column");
                columnElement.setAttribute("name", name);
                columnElement.setAttribute("defaultValue", defaultValue);
                columnElement.setAttribute("valuePattern", valuePatern);
                columnElement.setAttribute("size", size);
                columnElement.setAttribute("sortPattern", sortPattern);
                columnElement.setAttribute("sortAsString", sortAsString);
                cmdElement.appendChild(columnElement);
            }
            addToOutputQueue(doc, true);
        }
    }

    /**
     * At least one column always remains: the live count is checked before each removal. Removing
     * both of two columns removes the first and refuses the second.
     */
    public void removeJobTableHeaderColumn(Element cmdNode){
        List headerSettings = connectionUser.getColumns();
        List removedColumns = new ArrayList();
        if(cmdNode.hasChildNodes()){
            NodeList childs = cmdNode.getChildNodes();
            for(int i = 0; i < childs.getLength(); i++){
                Node child = childs.item(i);
                if(child instanceof Element && child.getNodeName().equals("column")){
                    String name = ((Element)child).getAttribute("name");

                    //Wenn die Anzahl der Elemente gr\u00f6\u00dfer als 1 ist, erlaube das L\u00f6schen einer Spalte
                    if(connectionUser.getColumns().size() > 1){
                        for(int j = 0; j < headerSettings.size(); j++){
                            String[] column = (String[])headerSettings.get(j);
                            if(name.equals(column[0])){
                                //Entferne die Spalte
                                connectionUser.removeColumn(j);
                                removedColumns.add(name);
                                break;
                            }
                        }
                    }
                }
            }
        }
        if(removedColumns.size() > 0){
            connectionUser.save();
            Document doc = RPCUtil.createMessageDocument();
            Element lhNode = doc.getDocumentElement();
            Element cmdElement = RPCUtil.addCommandNode(lhNode, "removeJobTableHeaderColumn");
            Iterator it = removedColumns.iterator();
            while(it.hasNext()){
                String name = (String)it.next();
                Element columnElement = doc.createElement("column");
                columnElement.setAttribute("name", name);
                cmdElement.appendChild(columnElement);
            }
            addToOutputQueue(doc, true);
        }
    }

    public void moveJobTableHeaderColumn(Element cmdNode){

    }

    public void setJobTableFollowLastPage(boolean flagValue){
        final PagingScope scope = (PagingScope)getJobScope();
        scope.setFollowLastPage(flagValue, null);
        // Reports the flag as the scope holds it after the call.
        sendMessage(new SetFollowLastPage_CMD(scope.isFollowLastPage()), false);
    }

    /**
     * Diese Methode ruft die n\u00e4chste Seite auf
     */
    public void navigateJobTableToNextPage(){
        PagingScope s = (PagingScope)getJobScope();
        // No range check here; the page number goes to PagingScope as it is.
        s.setCurrentPage(s.getCurrentPage() + 1, null);
    }

    /**
     * Diese Methode ruft die vorherige Seite auf
     */
    public void navigateJobTableToPrevPage(){
        PagingScope s = (PagingScope)getJobScope();
        s.setCurrentPage(s.getCurrentPage() - 1, null);
    }

    /**
     * Diese Methode ruft die erste Seite auf
     */
    public void navigateJobTableToFirstPage(){
        PagingScope s = (PagingScope)getJobScope();
        s.setCurrentPage(0, null);
    }

    /**
     * Diese Methode ruft die letzte Seite auf
     */
    public void navigateJobTableToLastPage(){
        PagingScope s = (PagingScope)getJobScope();
        s.setCurrentPage(s.getLastPage(), null);
    }

    /**
     * Turns following off before the explicit page change.
     */
    public void setJobTableCurrentPage(int aPageNumber){
        setJobTableFollowLastPage(false);
        ((PagingScope)getJobScope()).setCurrentPage(aPageNumber, null);
    }

    /**
     * Skipped before user settings exist, because the requested fields come from them.
     */
    private void _sendAddJob(InfoJob aInfoJob){
        if(connectionUser != null && aInfoJob != null){
            Document doc = RPCUtil.createMessageDocument();
            Element cmdElement = RPCUtil.addCommandNode(doc.getDocumentElement(), "addJobs");
            Map requestedFields = connectionUser.getRequestedFields();
            JobUtil.addJobNode(cmdElement, aInfoJob, requestedFields);
            addToOutputQueue(doc, true);
        }
    }
    /**
     * The client receives only the job ID of the locator.
     */
    private void _sendRemoveJob(JobLocator aJobLocator){
        Document doc = RPCUtil.createMessageDocument();
        Element cmdElement = RPCUtil.addCommandNode(doc.getDocumentElement(), "removeJobs");
        Element jobNode = doc.createElement("job");
        cmdElement.appendChild(jobNode);
        jobNode.setAttribute("id", aJobLocator.getJobID().toString());
        addToOutputQueue(doc, true);
    }
    /**
     * Re-reads the job; a job deleted in the meantime produces no message.
     */
    private void doSendUpdateJob(JobLocator aLocator)throws Exception{
        if(connectionUser != null){
            SpoolJob job = spooler.getJobHandler().getJob(aLocator);
            if(job != null){
                Document doc = RPCUtil.createMessageDocument();
                Element cmdElement = RPCUtil.addCommandNode(doc.getDocumentElement(), "updateJobs");
                Map requestedFields = connectionUser.getRequestedFields();
                JobUtil.addJobNode(cmdElement, job, requestedFields);
                addToOutputQueue(doc, true);
            }
        }
    }

    /**
     * The static ignore marks are shared by every connection; see _clearScope for the add and
     * remove pairing.
     */
    public static void addIgnoreIDs(List idList){
        synchronized(ignoredJobIDs){
            Iterator it = idList.iterator();
            while(it.hasNext()){
                ignoredJobIDs.put(it.next(), null);
            }
        }
    }
    public static void removeIgnoreIDs(List idList){
        synchronized(ignoredJobIDs){
            Iterator it = idList.iterator();
            while(it.hasNext()){
                ignoredJobIDs.remove(it.next());
            }
        }
    }
    public static boolean isIDIgnored(Object key){
        synchronized(ignoredJobIDs){
            return ignoredJobIDs.containsKey(key);
        }
    }


    /**
     * When the column list is empty, four default columns are added to the list obtained from
     * getColumns before it is sent. Each column array is read in the same six-field order used by
     * setJobTableHeader.
     */
    private void _sendCurrentJobTableHeader(){
        Document doc = RPCUtil.createMessageDocument();
        Element lhNode = doc.getDocumentElement();
        Element cmdElement = RPCUtil.addCommandNode(lhNode, "setJobTableHeader");
        Element columnsNode = lhNode.getOwnerDocument().createElement("columns");
        cmdElement.appendChild(columnsNode);
        List headerSettings = connectionUser == null ? new Vector() : connectionUser.getColumns();
        if(headerSettings.size() <= 0){
            headerSettings.add(new String[]{"Job", "@showname.", "NA", "25", "@showname", "true"});
            headerSettings.add(new String[]{"Size", "@size.", "NA", "25", "@size.", "true"});
            headerSettings.add(new String[]{"State", "@state.", "NA", "25", "@state.", "true"});
            headerSettings.add(new String[]{"Sent", "@sent.", "NA", "25", "@sent.", "true"});
        }
        Iterator it = headerSettings.iterator();
        while(it.hasNext()){
            String[] column = (String[])it.next();
            Element columnElement = lhNode.getOwnerDocument().createElement("column");
            columnsNode.appendChild(columnElement);
            columnElement.setAttribute("name", column[0]);
            columnElement.setAttribute("valuePattern", column[1]);
            columnElement.setAttribute("defaultValue", column[2]);
            columnElement.setAttribute("size", column[3]);
            columnElement.setAttribute("sortPattern", column[4]);
            columnElement.setAttribute("sortAsString", column[5]);
        }
        addToOutputQueue(lhNode.getOwnerDocument(), true);
    }

    /**
     * Once the list passes 300 entries, the oldest are dropped until 150 remain: 301 entries lose
     * the 151 oldest.
     */
    private void addToIgnoreList(JobLocator aLocator){
        synchronized(ignoreList){
            ignoreList.add(aLocator);
            if(ignoreList.size() > 300){
                while(ignoreList.size() > 150){
                    ignoreList.remove(0);
                }
            }
        }
    }
    private boolean isInIgnoreList(JobLocator aLocator){
        synchronized(ignoreList){
            return ignoreList.contains(aLocator);
        }
    }

    public String getLoginName(){
        return userDescriptor != null ? userDescriptor.getUserName() : null;
    }

    public String getPassword(){
        return null;
    }

    /**
     * Static list of connections that receive broadcasts; access is synchronized on the list
     * itself.
     */
    private static List broadcastConnections = new ArrayList();
    public static int getBroadcastConnectionsNumber(){
        synchronized(broadcastConnections){
            return broadcastConnections.size();
        }
    }
    public static void addBroadcastConnection(Connection c){
        synchronized(broadcastConnections){
            broadcastConnections.add(c);
        }
    }
    public static void removeBroadcastConnection(Connection c){
        synchronized(broadcastConnections){
            broadcastConnections.remove(c);
        }
    }
    
    public static void resetBroadcastConnection(){
        synchronized(broadcastConnections){
            broadcastConnections.clear();
        }
    }    
    /**
     * Creates the shared broadcast queue on first use, with defaults of 50 and 2000. Each runnable
     * sends to a snapshot of the list, so connections added or removed meanwhile do not disturb
     * the loop. A failure for one connection is logged and the rest still get the message.
     */
    public static void broadcastMessage(final Object aKey, final Object aMessage){
        synchronized(broadcastConnections){
            if(broadcastInvocationQueue == null){
                int batchSize = Config.getIntProperty("spooler.connection.broadcast.batch", 50);
                int batchDelay = Config.getIntProperty("spooler.connection.broadcast.delay", 2000);
                broadcastInvocationQueue = new InvocationQueue("broadcast messages", batchSize, batchDelay);
                broadcastInvocationQueue.start();
            }

            broadcastInvocationQueue.invoke(aKey, new Runnable(){
                public void run(){
                    List clone = null;
                    synchronized(broadcastConnections){
                        clone = new ArrayList(broadcastConnections);
                    }
                    Iterator ti = clone.iterator();
                    while(ti.hasNext()){
                        try{
                            ((Connection)ti.next()).sendMessage(aMessage);
                        }catch(Exception e){
                            log.error("can't broadcast message", e);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * The send thread only runs flushOutputQueue; its errors are logged and the thread ends.
     */
    private void setUp(){
        sendThread = new Thread("sendThread"){
            public void run(){
                try{
                    flushOutputQueue();
                }catch(Exception e){
                    log.error("unexpected error in document-flush call", e);
                }
            }
        };
        sendThread.start();
    }
    
    private void forceIOClose(){
        closeSilently(in);
        closeSilently(out);
        closeSilently(client);
    }
    
    /**
     * Swallows every Throwable, including the NullPointerException raised for a null argument.
     */
    private void closeSilently(Closeable aCloseable){
        try{
            aCloseable.close();
        }catch(Throwable e){
        }
    }
    
    /**
     * Wakes a waiting send thread, cancels scope loading and runs shutdownConnection. Messages
     * still queued are discarded.
     */
    private void tearDown(){
        synchronized(outputQueue){
            outputQueue.notify();//for stop
        }
        if(jobScope != null){
            spooler.getJobHandler().cancelJobScopeLoading(jobScope);
        }
        clientDaemon.removeConnection(this);
        shutdownConnection();
        synchronized(outputQueue){
            outputQueue.clear();
        }
    }

    /**
     * Naive search for the bytes of searchStr, in the platform default charset, from index 0. For
     * "ab</Command>" it returns 2. An empty search string gives 0, and a source shorter than the
     * target gives -1 because max is negative.
     */
    public int indexOf(byte[] source,
                       String searchStr)
    {
        int sourceCount = source.length;
        int sourceOffset = 0;
        int targetOffset = 0;
        int fromIndex = 0;
        byte[] target = searchStr.getBytes();
        int targetCount = target.length;
        
        if (fromIndex >= sourceCount) {
            return (targetCount == 0 ? sourceCount : -1);
        }
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        if (targetCount == 0) {
            return fromIndex;
        }
        
        byte first = target[targetOffset];
        int i = sourceOffset + fromIndex;
        int max = sourceOffset + (sourceCount - targetCount);
        
        startSearchForFirstChar:
        while (true) {
            /* Look for first character. */
            while (i <= max && source[i] != first) {
                i++;
            }
            if (i > max) {
                return -1;
                
            }
            
            /* Found first character, now look at the rest of target */
            int j = i + 1;
            int end = j + targetCount - 1;
            int k = targetOffset + 1;
            // Compares the remaining target bytes; on the first mismatch the search starts again
            // one byte after the current candidate.
            while (j < end) {
                if (source[j++] != target[k++]) {
                    i++;
                    /* Look for the first char again. */
                    continue startSearchForFirstChar;
                    
                }
            }
            return i - sourceOffset; /* Found whole string. */
            
        }
    }

    public void changeCurrentUserPassword(String aOldPassword, String aNewPassword)throws Exception{
        UserDescriptor current = getUserDescriptor();
        if(current == null){
            throw new RuntimeException("password can't be changed for unknown user -> userdescriptor == null");
        }
        // Fails for a connection without a login; the change goes through the user-service
        // synchronizer with the current user's locator.
        spooler.getUserServiceSynchronizer().changeUserPassword(current.getLocator(), aOldPassword, aNewPassword);
    }

    public UserDescriptor getUserDescriptor(){
        return userDescriptor;
    }
    /**
     * The update message is sent after assignment, so setting null drops it at the login gate;
     * userDeleted therefore sends LoginFailed with the forced path.
     */
    private void setUserDescriptor(UserDescriptor aDescriptor){
        userDescriptor = aDescriptor;
        sendMessage(new SetUserDescriptor_CMD(aDescriptor));
    }

    public String getHostAddress(){
        return client.getInetAddress().getHostAddress();
    }

    /**
     * Deserializes the message and asks the security service whether this user (possibly null) on
     * this host may send it before processing. A refusal is answered with AccessDenied; any other
     * error is only logged, and the connection keeps running.
     */
    private void processGenericMessage(Element aElement){
        UserDescriptor user = getUserDescriptor();
        String host = getHostAddress();
        Object message = null;
        try{
            message = getMessage(aElement);
            spooler.getSecurityService().checkAccess(user, host, message);
            processMessage(message);
        }catch(OMSSecurityExcepton e){
            sendMessageForced(new AccessDenied_CMD(e.getMessage()));
        }catch(Throwable t){
            String logMessage = "can't process message";
            if(message != null){
                logMessage += ": "+message.getClass().getName();
            }
            log.error(logMessage, t);
        }
    }


    private Object getMessage(Element aElement)throws Exception{
        // The payload is the first child of the generic-message element, serialized to text and
        // then turned into an object by XStream.
        return getSerializer().fromXML(DOM.toString((Element)aElement.getFirstChild()));
    }

    private AbstractSerializer getSerializer(){
        if(serializer == null){
            serializer = new XStreamSerializer();
        }
        return serializer;
    }

    public void processMessage(Object aMessage)throws Exception{
        if(aMessage == null){
            throw new IllegalArgumentException("message can't be NULL");
        }
        // Dispatch is by the message's class, using the map built in createMessageProcessor.
        genericMessageProcessor.processMessage(aMessage);
    }


    private void sendMessageForced(Object aMessage){
        sendMessageForced(aMessage, true);
    }
    /**
     * Bypasses the login gate; serialization errors are logged, not thrown.
     */
    private void sendMessageForced(Object aMessage, boolean aLIFO){
        try{
            addToOutputQueueForced(createGenericMessage(aMessage), aLIFO);
        }catch(Exception e){
            log.error("can't send forced message: "+aMessage.getClass().getName(), e);
        }
    }

    public void sendMessage(Object aMessage){
        sendMessage(aMessage, true);
    }
    /**
     * Dropped before login; errors are logged, not thrown.
     */
    public void sendMessage(Object aMessage, boolean aLIFO){
        try{
            addToOutputQueue(createGenericMessage(aMessage), aLIFO);
        }catch(Exception e){
            log.error("can't send message: "+aMessage.getClass().getName(), e);
        }
    }

    /**
     * Produces the same generic-message wrapper the reader expects on incoming commands.
     */
    private String createGenericMessage(Object aMessage){
        if(aMessage == null){
            throw new IllegalArgumentException("message can't be NULL");
        }
        StringWriter writer = new StringWriter();
        writer.write("<");
        writer.write("generic-message");
        writer.write(">");
        writer.write(getSerializer().toXML(aMessage));
        writer.write("</");
        writer.write("generic-message");
        writer.write(">");
        writer.flush();
        return writer.toString();
    }
    
    public String toString(){
        StringBuffer sb = new StringBuffer(String.valueOf(hashCode()));
        sb.append("{").append(client != null ? client.getInetAddress().toString() : "null").append("}");
        return sb.toString();
    }
    /**
     * Registers one processor per command class, each bound to this connection. FindJob and
     * StopJobSearch share one SearchJobProcessor instance.
     */
    private GenericMessageProcessor createMessageProcessor(){
        GenericMessageProcessor p = new GenericMessageProcessor();
        p.addProcessor(LogUserAction_CMD.class, new LogUserAction_CMD_Processor(this));
        p.addProcessor(GetServerName_CMD.class, new GetServerName_CMD_Processor(this));
        p.addProcessor(GetHTTPServiceConfiguration_CMD.class, new GetHTTPServiceConfiguration_CMD_Processor(this));
        p.addProcessor(StartPrinterImport_CMD.class, new StartPrinterImport_CMD_Processor(this));
        p.addProcessor(CancelPrinterImport_CMD.class, new CancelPrinterImport_CMD_Processor(this));
        p.addProcessor(ChangeAdminPassword_CMD.class, new ChangeAdminPassword_CMD_Processor(this));
        p.addProcessor(GetNextFilterID_CMD.class, new GetNextFilterID_CMD_Processor(this));
        
        p.addProcessor(GetUserDescriptor_CMD.class, new GetUserDescriptor_CMD_Processor(this));
        p.addProcessor(ChangeUserPassword_CMD.class, new ChangeUserPassword_CMD_Processor(this));

        p.addProcessor(SetCurrentPage_CMD.class, new SetCurrentPage_CMD_Processor(this));
        p.addProcessor(SetFollowLastPage_CMD.class, new SetFollowLastPage_CMD_Processor(this));

        p.addProcessor(AbortJobs_CMD.class, new AbortJobs_CMD_Processor(this));
        p.addProcessor(DeleteJobs_CMD.class, new DeleteJobs_CMD_Processor(this));
        p.addProcessor(DeleteAllJobs_CMD.class, new DeleteAllJobs_CMD_Processor(this));
        p.addProcessor(RepeatJobs_CMD.class, new RepeatJobs_CMD_Processor(this));
        p.addProcessor(RedirectJobs_CMD.class, new RedirectJobs_CMD_Processor(this));
        p.addProcessor(GetPreviewJobsURL_CMD.class, new GetPreviewJobsURL_CMD_Processor(this));
        p.addProcessor(GetJobHomeProperty_CMD.class, new GetJobHomeProperty_CMD_Processor(this));
        p.addProcessor(GetJobsProperty_CMD.class, new GetJobsProperty_CMD_Processor(this));
        p.addProcessor(GetRedirectJobsData_CMD.class, new GetRedirectJobsData_CMD_Processor(this));
        p.addProcessor(GetRepeatJobsData_CMD.class, new GetRepeatJobsData_CMD_Processor(this));

        p.addProcessor(SetJobsMarkerVariable_CMD.class, new SetJobsMarkerVariable_CMD_Processor(this));

        SearchJobProcessor searchProcessor = new SearchJobProcessor(this);
        p.addProcessor(FindJob_CMD.class, searchProcessor);
        p.addProcessor(StopJobSearch_CMD.class, searchProcessor);

        p.addProcessor(GetPrintersList_CMD.class, new GetPrintersList_CMD_Processor(this));
        p.addProcessor(CreatePrinter_CMD.class, new CreatePrinter_CMD_Processor(this));
        p.addProcessor(DeletePrinter_CMD.class, new DeletePrinter_CMD_Processor(this));
        p.addProcessor(DeleteAllPrinters_CMD.class, new DeleteAllPrinters_CMD_Processor(this));
        p.addProcessor(UpdatePrinter_CMD.class, new UpdatePrinter_CMD_Processor(this));
        p.addProcessor(RedirectPrinter_CMD.class, new RedirectPrinter_CMD_Processor(this));
        p.addProcessor(SetPrinterRedirected_CMD.class, new SetPrinterRedirected_CMD_Processor(this));
        p.addProcessor(SetPrinterPaused_CMD.class, new SetPrinterPaused_CMD_Processor(this));
        p.addProcessor(ResetDeliveryProblemTimeout_CMD.class, new ResetDeliveryProblemTimeout_CMD_Processor(this));

        p.addProcessor(OpenQueueView_CMD.class, new OpenQueueView_CMD_Processor(this));
        p.addProcessor(CloseQueueView_CMD.class, new CloseQueueView_CMD_Processor(this));
        p.addProcessor(GetPrinterInfo_CMD.class, new GetPrinterInfo_CMD_Processor(this));
        p.addProcessor(GetPrinterDisplayInfo_CMD.class, new GetPrinterDisplayInfo_CMD_Processor(this));

        p.addProcessor(MoveQueueItemTop_CMD.class, new MoveQueueItemTop_CMD_Processor(this));
        p.addProcessor(MoveQueueItemBottom_CMD.class, new MoveQueueItemBottom_CMD_Processor(this));
        p.addProcessor(MoveQueueItemUp_CMD.class, new MoveQueueItemUp_CMD_Processor(this));
        p.addProcessor(MoveQueueItemDown_CMD.class, new MoveQueueItemDown_CMD_Processor(this));

        return p;
    }

    public void userAdded(UserDescriptor aProfile){
    }

    /**
     * Only an update of this connection's own user replaces the descriptor and is sent to the
     * client.
     */
    public void userUpdated(UserDescriptor aProfile){
        try{
            UserDescriptor d = getUserDescriptor();
            if(d != null && d.getLocator().equals(aProfile.getLocator())){
                setUserDescriptor(aProfile);
            }
        }catch(Exception e){
            log.error(e.getMessage(), e);
        }
    }

    public void userPasswordUpdated(UserDescriptor aProfile){
    }

    public void userXMLUpdated(String aUser){
    }

    /**
     * Clearing the descriptor blocks further normal output and non-getUser commands; LoginFailed
     * is forced so it still reaches the client.
     */
    public void userDeleted(UserDescriptor aProfile){
        try{
            UserDescriptor d = getUserDescriptor();
            if(d != null && d.getLocator().equals(aProfile.getLocator())){
                setUserDescriptor(null);
                sendMessageForced(new LoginFailed_CMD());
            }
        }catch(Exception e){
            log.error(e.getMessage(), e);
        }
    }

    /***************************info-jobs***************************************/

    public void infoJobCreated(InfoJob aInfoJob){
        // The scope is skipped for locators ignored globally or by this connection; navigation
        // data is refreshed in every case.
        JobLocator locator = aInfoJob.getJobLocator();        
        if(!isIDIgnored(locator)){
            if(!isInIgnoreList(locator)){
                getJobScope().addItem(locator, aInfoJob);
            }
        }
        addJobTableNavigationMessage();
    }

    public void infoJobCommited(InfoJob aInfoJob){
        infoJobUpdated(aInfoJob, aInfoJob);
    }

    public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob){
        JobLocator locator = aInfoJob.getJobLocator();
        if(!isIDIgnored(locator)){
            if(!isInIgnoreList(locator)){
                getJobScope().updateItem(locator, aInfoJob);
            }
        }
    }

    public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState){
    }

    public void infoJobDeleted(InfoJob aInfoJob){
        JobLocator locator = aInfoJob.getJobLocator();
        if(!isIDIgnored(locator)){
            if(!isInIgnoreList(locator)){
                getJobScope().removeItem(locator);
            }
        }
        addJobTableNavigationMessage();
    }

    /***************************************************************************/

    private Map printerQueueMap = new HashMap();

    private Object getMapKey(AbstractQueueCommand aCommand){
        return aCommand.getPrinterLocator().toString() +":"+aCommand.getDialogID();
    }

    public void refreshPrinterDisplayInfo(GetPrinterDisplayInfo_CMD aCommand){
        synchronized(printerQueueMap){
            Object key = getMapKey(aCommand);
            final PrinterQueueView result = (PrinterQueueView)printerQueueMap.get(key);
            if(result != null){
                // Refreshes on its own thread so the map lock is not held during the refresh.
                Thread t = new Thread(new Runnable(){
                    public void run(){
                        try{
                            result.refreshPrinterState();
                        }catch(Exception e){
                            log.error("can't refresh printer's state", e);
                        }
                    }
                });
                t.setName("RefreshPrinterDisplayInfo@"+t.hashCode());
                t.start();
            }
        }
    }

    public void openQueueView(OpenQueueView_CMD aCommand){
        synchronized(printerQueueMap){
            Object key = getMapKey(aCommand);
            PrinterQueueView view = (PrinterQueueView)printerQueueMap.get(key);
            // An existing view for the same key is stopped and removed first; the nested call is
            // allowed because synchronized locks are reentrant.
            if(view != null){
                closeQueueView(new CloseQueueView_CMD(aCommand.getPrinterLocator(), aCommand.getDialogID()));
            }
            view = new PrinterQueueView(this, aCommand.getPrinterLocator(), aCommand.getDialogID());
            printerQueueMap.put(key, view);
            view.start();
        }
    }

    public void closeQueueView(CloseQueueView_CMD aCommand){
        synchronized(printerQueueMap){
            Object key = getMapKey(aCommand);
            PrinterQueueView result = (PrinterQueueView)printerQueueMap.remove(key);
            if(result != null){
                result.stop();
            }
        }
    }

    /**
     * Used during shutdown to stop every view and empty the map.
     */
    private void closeAllQueueViews(){
        synchronized(printerQueueMap){
            Iterator it = printerQueueMap.values().iterator();
            while(it.hasNext()){
                ((PrinterQueueView)it.next()).stop();
            }
            printerQueueMap.clear();
        }
    }

    public void movePrinterQueueItem(MoveQueueItemTop_CMD aCommand)throws Exception{
        spooler.getPrinterManager().moveJobTop(aCommand.getPrinterLocator(), aCommand.getJobLocator());
    }

    public void movePrinterQueueItem(MoveQueueItemBottom_CMD aCommand)throws Exception{
        spooler.getPrinterManager().moveJobBottom(aCommand.getPrinterLocator(), aCommand.getJobLocator());
    }

    public void movePrinterQueueItem(MoveQueueItemUp_CMD aCommand)throws Exception{
        spooler.getPrinterManager().moveJobUp(aCommand.getPrinterLocator(), aCommand.getJobLocator());
    }

    public void movePrinterQueueItem(MoveQueueItemDown_CMD aCommand)throws Exception{
        spooler.getPrinterManager().moveJobDown(aCommand.getPrinterLocator(), aCommand.getJobLocator());
    }

    /**
     * Closing tag written uncompressed after every outgoing gzip frame.
     */
    private static byte[] getDataTagCloseBytes() throws Exception{
        if(DATA_TAG_CLOSE_BYTES == null){
            DATA_TAG_CLOSE_BYTES = new String("</Data>").getBytes("UTF-8");
        }
        return DATA_TAG_CLOSE_BYTES;
    }
    private static byte[] getXMLHeaderBytes()throws Exception{
        if(XML_HEADER_BYTES == null){
            XML_HEADER_BYTES = new String("<?xml version = \"1.0\" encoding=\"UTF-8\"?>").getBytes("UTF-8");
        }
        return XML_HEADER_BYTES;
    }    
}
