/*
 * Serves one connected client socket of the spooler. A reader thread pulls framed XML commands,
 * usually gzip-compressed, off the socket, and a separate send thread drains a shared output
 * queue, gzipping each entry and ending it with a closing Data tag. Each incoming command takes
 * one of three routes: a generic-message child is deserialized with XStream, access-checked and
 * handed to a processor chosen by its class; an lh child is dispatched by RPCDispatcher onto this
 * class's public methods; any other child is matched by its node name or text. The connection also
 * keeps a filtered, paged job scope that reacts to info-job events and pushes add, update, remove
 * and navigation messages through a keyed invocation queue. The constructor must run first, then
 * start, whose thread runs run; run starts the send thread before reading and tears everything
 * down when the read loop ends.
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
import com.lh.spooler.command.XMLNamespace;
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
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXParseException;

/**
 * Implements CommandProcessorInt so that RPCDispatcher can call its public methods by command
 * name. It also registers itself with the job handler and the user service in initJobScope, so job
 * and user events arrive here on those services' threads as well as on the connection's own reader
 * thread.
 */
public class Connection implements Runnable, CommandProcessorInt,
		InfoJobEventListenerInt, UserServiceListenerInt {

	/**
	 * Control entries that travel through the output queue next to messages, so they take effect
	 * in queue order on the send thread; DISCONNECT makes that thread close the socket streams and
	 * stop the connection.
	 */
	public static enum OutputQueueCommand {
		DISCONNECT
	};

	private static final Logger log = Logger.getLogger("spooler.connection");

	/**
	 * Starting size of the output Vector; once full it grows by the increment below rather than
	 * doubling.
	 */
	private final static int OUTPUT_QUEUE_INITIAL_CAPACITY = 30;
	private final static int OUTPUT_QUEUE_CAPACITY_INCREMENT = 100;

	/**
	 * Used only by getValue for job sizes with two decimals and thousands grouping; the separators
	 * follow the JVM's default locale.
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat(
			"#,##0.00");

	/**
	 * Filled lazily by getDataTagCloseBytes and then reused for every message the send thread
	 * writes.
	 */
	private static byte[] DATA_TAG_CLOSE_BYTES = null;
	private static byte[] DATA_TAG_OPEN_BYTES = null;
	private static byte[] XML_HEADER_BYTES = null;

	/**
	 * Shared by every connection. Its keys are job locators whose info-job events all connections
	 * skip while a scope clear removes those jobs from the job handler; the values are always
	 * null.
	 */
	private static Map ignoredJobIDs = new HashMap();

	// virtuelle Rolle - control jobTable
	public final static Integer JOB_TABLE_SCOPE_KEY = new Integer(1);

	/*******************************************************************************************************************************************************************************************************************************
	 * GLOBALE Variablen
	 ******************************************************************************************************************************************************************************************************************************/
	static ResourceBundleWrapper res = Config.res;
	/**
	 * Clientsocket-Instanz
	 */
	protected Socket client;
	/**
	 * Inputstream
	 */
	protected DataInputStream in;
	/**
	 * Outputstream
	 */
	protected DataOutputStream out;
	/**
	 * InputstreamForZip
	 */
	protected GZIPInputStream zin;
	/**
	 * Basis SpoolerInt
	 */
	protected SpoolerInt spooler;

	boolean firstbreak = true;

	/**
	 * Steuerwert fuer ZIP
	 */
	boolean zipOn = true;
	/**
	 * Loop flag for one pass of Inquire_process; reset to true at the start of each call and
	 * cleared once a whole command is in the buffer.
	 */
	boolean notend = true;
	/**
	 * Set after a successful login and cleared in shutdownConnection; the send loop logs errors
	 * and interrupts in detail only while this or run is true.
	 */
	boolean isopen = false;
	private Config config;
	/**
	 * Shared between every producer thread and the single send thread, with the Vector itself as
	 * the lock. It holds only Document, String or OutputQueueCommand entries. The entry at index 0
	 * is the one being written and is removed only after the write, which is why priority inserts
	 * go to index 1.
	 */
	private Vector<Object> outputQueue = new Vector<Object>(
            OUTPUT_QUEUE_INITIAL_CAPACITY, OUTPUT_QUEUE_CAPACITY_INCREMENT);

	/**
	 * Per-column value patterns read by createSmallSpoolJob; each entry is passed to getValue as a
	 * pattern string.
	 */
	public Object[] cNames;

	/**
	 * Defaults at the same index as cNames, used when a pattern gives an empty value; it must have
	 * at least as many entries as cNames.
	 */
	public Object[] StandardValue;

	// Ausgabedaten werden hier noch zusammengesetzt
	ByteArrayOutputStream RestString = new ByteArrayOutputStream();

	/**
	 * Holds compressed bytes read past the end token of the previous compressed message, or raw
	 * bytes read just as the mode switched to compressed; the next Inquire_process call uses them
	 * before reading the socket.
	 */
	ByteArrayOutputStream RestZipString = new ByteArrayOutputStream();

	private ClientDaemon clientDaemon;
	/**
	 * Read-loop flag; Inquire_process returns its new value, so a false result ends run and starts
	 * tearDown.
	 */
	boolean run = true;

	/**
	 * Created in setUp; runs flushOutputQueue, and shutdownConnection interrupts it.
	 */
	private Thread sendThread;

	private int cacheSize = 1000;
	/**
	 * Job ids as Long, kept in ascending order by binary-search insertion so that lookups can use
	 * Collections.binarySearch.
	 */
	public ArrayList CacheList = new ArrayList(cacheSize);

	// job-scope
	private ClientFilter filter = null;
	private Timer filterTimer = null;
	/**
	 * Set by tearDownFilterTimer(true) on shutdown; after that initJobScope throws, so a closing
	 * connection can't build a new scope or start a new filter timer.
	 */
	private boolean preventFilterTimerCreation = false;
	/**
	 * Always a PagingScope wrapping the key-only scope from createBasicScope; it is replaced as a
	 * whole whenever the active filter changes.
	 */
	private ScopeInt jobScope;

	// rpc-system
	private GenericMessageProcessor genericMessageProcessor;
	/**
	 * Guarded by synchronizing on the map itself in the three accessors below.
	 */
	private Map sessionProperties;

	/** User-Descriptor associated with this connection */
	private UserDescriptor userDescriptor;

	// server-events
	/** sync-object */
	private final Object sendSyncObject = new Object();

	/** message-serializer */
	private AbstractSerializer serializer;

	// user
	private User connectionUser = null;

	/**
	 * Created and started in init, stopped and cleared in shutdownConnection. Per-job update
	 * runnables are submitted with the job locator as key and navigation updates with
	 * JOB_TABLE_SCOPE_KEY, using the batch size and delay read in init.
	 */
	private InvocationQueue invocationQueue;

	// job-search-condition-start

	private Long searchJobID;
	/**
	 * Per-connection list of locators whose info-job events are skipped, bounded by
	 * addToIgnoreList.
	 */
	private List ignoreList = new ArrayList();

	// job-search-condition-end

	public Connection(ClientDaemon clientDaemon, Socket client) {
		// The spooler and its config are read from the daemon before anything else, because
		// createMessageProcessor and init both need them.
		this.clientDaemon = clientDaemon;
		spooler = clientDaemon.getSpooler();
		this.client = client;
		config = spooler.getConfig();
		genericMessageProcessor = createMessageProcessor();
		sessionProperties = new HashMap();

		// The maximum queue size only matters when the drop-on-overflow flag below is on; see
		// checkOutputQueueOverflow.
		queueMaxSize = Config.getIntProperty("spooler.connection.queue.maxsize",
				DEFAULT_QUEUE_MAX_SIZE);
		dropConnectionOnQueueOverflow = Config.getBooleanProperty(
				"spooler.connection.drop-on-queueoverflow", false);

		// Picked once per connection; Inquire_process asks it after every complete command whether
		// the client has been idle too long.
		inactivityTimeoutService = createInactivityTimeoutService();

		// If either stream can't be created, the socket is closed and the constructor returns
		// without calling init, so the invocation queue and job scope are not created.
		try {
			this.in = new DataInputStream(client.getInputStream());
			this.out = new DataOutputStream(client.getOutputStream());
		} catch (IOException e) {
			try {
				client.close();
			} catch (IOException e1) {
			}
			log.error("Fehler beim Erzeugen der Streams", e);
			return;
		}
		// Runs after the streams exist; init starts the invocation queue and builds the first job
		// scope, which registers this connection as a job and user listener.
		this.init();
	}

	/**
	 * A negative spooler.inactivity-timeout, including the default -1, selects the stub; zero or
	 * more selects the real service with that value, for example 600 gives
	 * InactivityTimeoutServiceImpl(600).
	 */
	private InactivityTimeoutService createInactivityTimeoutService() {
		int inactivityTimeout = Config.getIntProperty(
				"spooler.inactivity-timeout", -1);
		return (inactivityTimeout < 0) ? new InactivityTimeoutServiceStub()
				: new InactivityTimeoutServiceImpl(inactivityTimeout);
	}

	public void removeSessionPropery(Object aKey) {
		synchronized (sessionProperties) {
			sessionProperties.remove(aKey);
		}
	}

	/**
	 * @param aKey
	 * @param aProperty
	 */
	public void setSessionProperty(Object aKey, Object aProperty) {
		synchronized (sessionProperties) {
			sessionProperties.put(aKey, aProperty);
		}

	}

	/**
	 * @param aKey
	 * @return
	 */
	public Object getSessionProperty(Object aKey) {
		synchronized (sessionProperties) {
			return sessionProperties.get(aKey);
		}
	}

	/**
	 * Gets the spooler.
	 * 
	 * @return Returns a SpoolerInt
	 */
	public SpoolerInt getSpooler() {
		return spooler;
	}

	private Thread t;
	private boolean stopMe;

	/**
	 * Has no effect while a thread is already set, so repeated calls don't start a second reader;
	 * after stop has cleared the thread a new call starts a fresh one.
	 */
	public synchronized void start() {
		if (t == null) {
			stopMe = false;
			t = new Thread(this);
			t.setName("ConnectionThread@" + this);
			t.start();
		}
	}

	/**
	 * Can be called from the reader, the send thread, the overflow check or the inactivity path.
	 * stopMe is what ends both the read loop in run and the send loop in flushOutputQueue; the
	 * interrupt only wakes a blocked thread.
	 */
	public synchronized void stop() {
		if (t != null) {
			stopMe = true;
			try {
				t.interrupt();
			} catch (Exception e) {
				// do nothing
			}

			t = null;
		}
	}

	public void interrupt() {
		if (t != null)
			t.interrupt();
	}

	public void interrupted() {
		if (t != null)
			t.interrupted();
	}

	// PRINTERS-SECTION

	/**
	 * @param aNode
	 */
	public void getPrinters(Element aNode) {

	}

	public void deletePrintes(Element aNode) {

	}

	public void addPrinter(Element aNode) {

	}

	public void updatePrinter(Element aNode) {

	}

	public void setPrinterPaused(Element aNode) {

	}

	public void setPrinterRedirected(Element aNode) {

	}

	public void redirectPrinter(Element aNode) {

	}

	// EOF - PRINTERS-SECTION

	// JOB-SECTION

	/**
	 * @return job-scope
	 */
	private ScopeInt getJobScope() {
		return jobScope;
	}

	/**
	 * @param aFilter
	 * @return
	 */
	private Scope createBasicScope(ClientFilter aFilter) {
		// The strategy decides membership. With a filter, each key is checked through the filter;
		// without one, every job is accepted.
		ScopeStrategyInt strategy;
		if (aFilter != null) {
			strategy = new ScopeStrategyInt() {

				public boolean accept(Object aKey, Object anObject) {
					boolean result = false;
					try {
						// When the scope passes no object, the filterable job view is fetched from
						// the job handler by locator. A missing view, or any Throwable from the
						// filter, is logged and the job is left out.
						anObject = (anObject == null ? spooler.getJobHandler()
								.getJobViewFilterable((JobLocator) aKey)
								: anObject);
						result = ((anObject != null) ? aFilter
								.accept(anObject) : false);
					} catch (Throwable t) {
						log.error("scope filter error", t);
					}
					return result;
				}
			};
		} else {
			strategy = new ScopeStrategyInt() {

				public boolean accept(Object aKey, Object anObject) {
					return true;
				}
			};
		}

		// Keeps only job locators in scopeList; full jobs are fetched from the job handler on
		// demand through _getItem, so the scope never holds stale job objects.
		Scope scope = new Scope(strategy) {

			private List scopeList = new ArrayList();

			protected void _addNewItem(Object itemKey, Object aItem) {
				scopeList.add(itemKey);
			}

			protected boolean _contains(Object itemKey) {
				return scopeList.contains(itemKey);
			}

			protected List _getItems(int from, int n) {
				return new ArrayList();
			}

			// Sorts a copy so the live list's order is not touched, then clamps the window.
			// Example with 7 keys: from 5 and n 50 gives the keys at 5 and 6; from -3 becomes 0;
			// from 10 becomes 7 and returns an empty list.
			protected List _getKeys(int from, int n) {
				List clone = new ArrayList(scopeList);
				Collections.sort(clone);
				from = ((from < 0) ? 0 : ((from > clone.size()) ? clone.size()
						: from));
				n = Math.min((from + n), clone.size());
				return new ArrayList(clone.subList(from, n));
			}

			protected int _size() {
				return scopeList.size();
			}

			protected void _removeItem(Object itemKey) {
				scopeList.remove(itemKey);
			}

			protected void _updateItem(Object itemKey, Object anItem) {
			}

			// Runs on its own thread. The list is copied and emptied under scopeSync; the copied
			// locators are then marked as ignored for every connection, so the delete events the
			// job handler raises while each job is removed don't feed back into any scope. The
			// table jumps to page 0 during the removal and returns to the scope's current page
			// afterwards, and only then are the ignore marks dropped.
			protected void _clearScope() {
				Thread t = new Thread(new Runnable() {
					public void run() {
						JobHandlerInt jh = spooler.getJobHandler();
						List clone = null;
						synchronized (scopeSync) {
							clone = new ArrayList(scopeList);
							scopeList.clear();
						}
						Connection.addIgnoreIDs(clone);
						// Also sends follow-last-page off through setJobTableFollowLastPage before
						// changing the page.
						setJobTableCurrentPage(0);
						Iterator it = clone.iterator();
						while (it.hasNext()) {
							jh.removeJob((JobLocator) it.next());
						}
						setJobTableCurrentPage(((PagingScope) jobScope)
								.getCurrentPage());
						Connection.removeIgnoreIDs(clone);
					}
				});
				t.setName("ScopeCleaner@" + t);
				t.start();
			}

			// Runs on its own thread over a copy of the keys, so removals during the pass don't
			// disturb the iteration. A job that still exists but no longer passes the strategy is
			// removed through removeItem; a job the handler no longer returns is left in place.
			protected void _validateScope() {
				Thread t = new Thread(new Runnable() {
					public void run() {
						JobHandlerInt jh = spooler.getJobHandler();
						List clone = new ArrayList(scopeList);
						Iterator it = clone.iterator();
						while (it.hasNext()) {
							JobLocator locator = (JobLocator) it.next();
							SpoolJob job = jh.getJob(locator);
							if (job != null && !accepted(locator, job)) {
								removeItem(locator);
							}
						}
					}
				});
				t.setName("ScopeValidator@" + t);
				t.start();
			}

			protected Object _getItem(Object itemKey) {
				return spooler.getJobHandler().getJob((JobLocator) itemKey);
			}

			// Sorts the live list in place and then binary-searches it. As with
			// Collections.binarySearch, a key that is absent gives a negative value.
			protected int _getKeyIndex(Object itemKey) {
				Collections.sort(scopeList);
				return Collections.binarySearch(scopeList, itemKey);
			}

			public int size() {
				return scopeList.size();
			}

			public List _getKeys() {
				return new ArrayList(scopeList);
			}

		};

		return scope;
	}

	/**
	 * @param basicScope
	 * @return
	 */
	private PagingScope createPagingScope(Scope basicScope, int pageSize) {
		return new PagingScope(basicScope, pageSize);
	}

	/**
	 * @return
	 */
	private PagingScopeListenerInt createPagingScopeListener() {

		// Turns scope events into client messages. Page-level events send add, update and remove
		// commands for the visible rows; scope-level add and remove events only refresh the
		// navigation counters.
		return new PagingScopeListenerInt() {

			// Builds a loadJobs command listing the locators of the new page, sends the navigation
			// counters, queues the loadJobs document with priority, and then starts
			// _sendRequestedJobs to send full data for each row. The event's runnable is passed on
			// so that it runs after the row updates.
			public void currentPageChanged(ScopeEvent aEvent) {
				try {
					// rpc-start
					Document doc = RPCUtil.createMessageDocument();
					Element cmdElement = RPCUtil.addCommandNode(doc
							.getDocumentElement(), "loadJobs");
					// Before a user is attached no fields are requested, so the loading nodes are
					// built from an empty field map.
					Map requestedFields = (connectionUser == null ? new HashMap()
							: connectionUser.getRequestedFields());
					JobHandlerInt jh = clientDaemon.getSpooler().getJobHandler();
					PagingScope scope = (PagingScope) getJobScope();
					List locatorList = scope.getPageItemsKeys();
					JobUtil.addLoadingJobNodes(cmdElement, locatorList,
							requestedFields);
					// add scope info
					sendMessage(new SetNavigationData_CMD(jh.getJobsNumber(),
							scope.size(), scope.getPageSize(), scope
									.getCurrentPage(), scope.getLastPage()));

					addToOutputQueue(doc, true);
					// rpc-end

					_sendRequestedJobs(locatorList, scope.getCurrentPage(),
							aEvent.getRunnable());

				} catch (Exception ex) {
					log.error("can't process current-page-changed event", ex);
				}

			}

			public void pageItemAdded(ScopeEvent e) {
				// Uses the job carried by the event when there is one and otherwise loads it by
				// locator; a null result is skipped by _sendAddJob.
				InfoJob infoJob = ((e.getItem() != null) ? (InfoJob) e
						.getItem() : (InfoJob) spooler.getJobHandler().getJob(
						(JobLocator) e.getItemKey()));
				_sendAddJob(infoJob);
			}

			public void pageItemUpdated(ScopeEvent e) {
				addInfoJobUpdatedMessage((InfoJob) e.getItem(), null);
			}

			public void pageItemRemoved(ScopeEvent e) {
				_sendRemoveJob((JobLocator) e.getItemKey());
			}

			public void scopeCleared() {
			}

			public void scopeItemAdded(ScopeEvent e) {
				addJobTableNavigationMessage();
			}

			public void scopeItemRemoved(ScopeEvent e) {
				addJobTableNavigationMessage();
			}

			public void scopeItemUpdated(ScopeEvent e) {
			}
		};
	}

	/**
	 * @param aInfoJob
	 */
	private void addInfoJobUpdatedMessage(final InfoJob aInfoJob,
			final Runnable aRunnable) {
		// Submits the work to the invocation queue under the job's locator. The job is fetched
		// again when the runnable runs, so the client gets the job's state at send time. The
		// optional callback runs only after the update has been queued; any Throwable is logged as
		// a warning and skips the callback.
		if (aInfoJob != null) {
			final JobLocator locator = aInfoJob.getJobLocator();
			invocationQueue.invoke(locator, new Runnable() {
				public void run() {
					try {
						doSendUpdateJob(locator);
						if (aRunnable != null) {
							aRunnable.run();
						}
					} catch (Throwable t) {
						log.warn("can't send update info-job data. reason: "
								+ t.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Uses one fixed key for every navigation update, whereas job updates are keyed by locator.
	 */
	private void addJobTableNavigationMessage() {
		invocationQueue.invoke(JOB_TABLE_SCOPE_KEY, new Runnable() {
			public void run() {
				try {
					JobHandlerInt jh = clientDaemon.getSpooler().getJobHandler();
					PagingScope scope = (PagingScope) getJobScope();
					sendMessage(new SetNavigationData_CMD(jh.getJobsNumber(),
							scope.size(), scope.getPageSize(), scope
									.getCurrentPage(), scope.getLastPage()));
				} catch (Exception e) {
					log.error("can't send navigation data", e);
				}
			}
		});
	}

	// EOF - JOB-SECTION

	public void init() {
		// invocation-queue-init
		int batchSize = Integer.parseInt(Config.getProperty(
				"spooler.connection.messages.batch", "50"));
		// Both values must be plain integers; a non-numeric property makes Integer.parseInt throw,
		// which propagates out of the constructor. The defaults are 50 and 2000.
		int batchDelay = Integer.parseInt(Config.getProperty(
				"spooler.connection.messages.delay", "2000"));
		invocationQueue = new InvocationQueue("session-message", batchSize,
				batchDelay);
		invocationQueue.start();

		// init-job-scope
		synchronized (this.filterSync) {
			// Taken under filterSync, the same lock that _setActiveFilter and tearDownFilterTimer
			// use, so scope rebuilds and timer teardown never interleave.
			this.initJobScope();
		}
	}

	/**
	 * @param aCommandName
	 * @return
	 */
	private Element createSimpleCommand(String aCommandName) {
		// Returns only the command element; callers reach the new message document through
		// getOwnerDocument.
		Document doc = RPCUtil.createMessageDocument();
		return RPCUtil.addCommandNode(doc.getDocumentElement(), aCommandName);
	}

	/**
	 * @param aCommandName
	 * @param aAttributeName
	 * @param aAttributeValue
	 * @return
	 */
	private Document createSimpleCommand(String aCommandName,
			String aAttributeName, String aAttributeValue) {
		// Returns the whole document, as addToOutputQueue needs, with one attribute on the command
		// node, for example state="started".
		Document doc = RPCUtil.createMessageDocument();
		Element cmdElement = RPCUtil.addCommandNode(doc.getDocumentElement(),
				aCommandName);
		cmdElement.setAttribute(aAttributeName, aAttributeValue);
		return doc;
	}

	/**
	 * Rebuilds the job table from scratch for the current filter. It cancels loading of the old
	 * scope, creates the new paging scope, attaches the page listener, registers for job and user
	 * events, shows page 0, asks the job handler to fill the scope while reporting progress, and
	 * restarts the periodic filter timer.
	 */
	private void initJobScope() {
		// Refuses to run once teardown has begun, so no new timer or scope registration is created
		// on a closing connection.
		if (this.preventFilterTimerCreation) {
			throw new RuntimeException(
					"connection closing right now - can't init job-scope");
		}

		// get page-size
		int PAGE_SIZE = 50;
		// A missing or non-numeric spooler.scope.page-size is logged and the page size stays at
		// 50.
		try {
			PAGE_SIZE = Integer.parseInt(Config.getProperty(
					"spooler.scope.page-size", "50"));
		} catch (Exception e) {
			log.error(
					"scope page size deff. error - default value[50] as page size used: ",
					e);
		}
		// get page-size

		// uninit-scope
		if (jobScope != null) {
			// Stops the job handler from filling a scope that is about to be dropped.
			spooler.getJobHandler().cancelJobScopeLoading(jobScope);
		}
		// uninit-scope

		// compile-scope
		jobScope = createPagingScope(createBasicScope(filter), PAGE_SIZE);
		// compile-scope

		setJobTableFollowLastPage(false);
		// add listener
		((PagingScope) jobScope).addPagingScopeListener(createPagingScopeListener());

		// bind to info-job events
		spooler.getJobHandler().removeInfoJobEventListener(this);
		// The listener is removed first and then added, both here and for the user service below,
		// because this method also runs on every filter change; shutdownConnection performs the
		// matching removals.
		spooler.getJobHandler().addInfoJobEventListener(this);
		// bind to user-service events
		spooler.getUserService().removeListner(this);
		spooler.getUserService().addListener(this);

		// add records
		((PagingScope) jobScope).setCurrentPage(0, null);
		// add records

		// filter-listener
		String filterName = ((filter != null) ? filter.getName()
				: "no-filter");
		// Both timers start now and only the one matching the outcome is stopped, in
		// loadingComplete or loadingCanceled.
		final ExecutionPoint loadingComplete = spooler.getMonitoringService()
				.startExecutionTimer("job-filter.load-complete", filterName);
		final ExecutionPoint loadingCanceled = spooler.getMonitoringService()
				.startExecutionTimer("job-filter.load-canceled", filterName);
		// Every callback queues a setFilterLoadingProgress command with priority, carrying either
		// a state (started, complete, canceled) or a progress attribute with the percentage.
		spooler.getJobHandler().initJobScope(jobScope,
				new ScopeCallBackInt() {

					/**
					 * @see com.lh.scope.ScopeCallBackInt#loadingCanceled(com.lh.scope.ScopeInt)
					 */
					public void loadingCanceled(ScopeInt aScope) {
						spooler.getMonitoringService().stopExecutionTimer(
								loadingCanceled);
						addToOutputQueue(createSimpleCommand(
								"setFilterLoadingProgress", "state", "canceled"),
								true);
					}

					/**
					 * @see com.lh.scope.ScopeCallBackInt#loadingComplete(com.lh.scope.ScopeInt)
					 */
					public void loadingComplete(ScopeInt aScope) {
						spooler.getMonitoringService().stopExecutionTimer(
								loadingComplete);
						addToOutputQueue(createSimpleCommand(
								"setFilterLoadingProgress", "state", "complete"),
								true);
					}

					/**
					 * @see com.lh.scope.ScopeCallBackInt#loadingStarted(com.lh.scope.ScopeInt)
					 */
					public void loadingStarted(ScopeInt aScope) {
						addToOutputQueue(createSimpleCommand(
								"setFilterLoadingProgress", "state", "started"),
								true);
					}

					/**
					 * @see com.lh.scope.ScopeCallBackInt#loadingProgress(com.lh.scope.ScopeInt,
					 *      int)
					 */
					public void loadingProgress(ScopeInt aScope, int aPercent) {
						addToOutputQueue(createSimpleCommand(
								"setFilterLoadingProgress", "progress", String
										.valueOf(aPercent)), true);
					}
				});
		// filter-listener

		// filter-timer
		if (filterTimer != null) {
			// The old timer is cancelled on every rebuild, so filter updates from an earlier scope
			// stop.
			filterTimer.cancel();
		}
		filterTimer = null;

		// periodic filter update and scope validation
		final long updatePeriod = ((filter != null) ? filter.getUpdatesPeriod()
				: -1L);
		// Periodic work runs only for a filter with a positive update period. The value goes
		// straight to java.util.Timer, so it is in milliseconds; a period of 60000, for example,
		// runs the task every minute, starting one period from now.
		if (updatePeriod > 0L) {
			filterTimer = new Timer(ThreadNameUtil.getThreadName(this
					.getClass().getName()));
			Runnable filterUpdateRunnable = filter.getUpdateRunnable();
			// Each tick first runs the filter's own update runnable, then revalidates the current
			// scope, so jobs that no longer match are dropped; the validation is timed by the
			// monitoring service.
			TimerTask tsk = new TimerTask() {
				public void run() {
					filterUpdateRunnable.run();
					ExecutionPoint validatePoint = spooler
							.getMonitoringService().startExecutionTimer(
									"job-filter.validate", filterName);
					jobScope.validate();
					spooler.getMonitoringService().stopExecutionTimer(
							validatePoint);
				}
			};

			filterTimer.scheduleAtFixedRate(tsk, updatePeriod, updatePeriod);
		}
		// periodic filter update and scope validation
	}

	/**
	 * setUp starts the send thread before the first read. The loop ends when stop sets stopMe or a
	 * pass returns false, and the finally block tears down even after an unexpected Throwable.
	 */
	public void run() {
		try {
			this.setUp();
			while (!stopMe && run) {
				this.run = this.Inquire_process();
			}
			;
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		} finally {
			this.tearDown();
		}
	}

	/**
	 * @return
	 */
	boolean Inquire_process() {
		// Reads one complete command and dispatches it, returning false when the connection must
		// end. A command is complete once the text "</Command>" has been seen. Bytes that belong
		// to a following message are kept in RestString (plain) or RestZipString (compressed) for
		// the next call, so that a socket read which delivers one and a half messages loses
		// nothing.
		int i = 0;
		Document loaddoc = null;
		String END_TOKEN = "</Command>";
		String START_TOKEN = "<?xml";
		ByteArrayOutputStream Partout = new ByteArrayOutputStream();
		ByteArrayOutputStream ZipFileStream = new ByteArrayOutputStream();
		int EOS = -1;
		try {
			// 1.Schritt auf Verbliebene Daten im Input-Puffer des Vorganges
			// Setzen
			if (RestString.size() > 0) {
				// Leftover plain bytes from the previous call come first, so a second message
				// received earlier is processed before any new read.
				Partout.write(RestString.toByteArray());
			}
			// The socket and the decompressor are read in chunks of up to 102400 bytes into this
			// single reused buffer.
			byte[] bytti = new byte[102400];
			notend = true;
			// 2. Datensatz vollstaendig ??
			do {
				// 3. ZIP-Puffer leeren
				ZipFileStream.reset();

				// If the leftover plain bytes already contain a whole command, nothing is read and
				// the pass goes straight to the split and dispatch logic.
				if (new String(RestString.toByteArray()).indexOf(END_TOKEN) == -1) {
					// 3. Hauptschleife : kommt mit Zipdaten als Input ???
					if (zipOn) // **** Hier Zip-Daten **** //
					{
						// Da erst mal die Reste im Zipstring rein
						if (RestZipString.size() > 0) {
							// Compressed leftovers are placed in front of any new bytes, so a
							// message that straddled two reads is reassembled before the search
							// for the end token.
							ZipFileStream.write(RestZipString.toByteArray());
						}
						EOS = -1;
						byte[] zipFileStreamByteArray;
						do {
							// The socket is read only when the compressed leftovers lack an end
							// token; otherwise the buffered message is decoded without blocking on
							// the socket.
							if (new String(RestZipString.toByteArray())
									.toString().indexOf(END_TOKEN) == -1) {
								i = in.read(bytti);
								// If the mode has switched to uncompressed since the last pass,
								// the bytes just read are plain text; they are kept as plain
								// leftovers and the next pass starts over in plain mode.
								if (!zipOn) {
									// Wenn Zipstatus unterbrochen wurde mit den
									// Ausgabedaten abbrechen
									RestString.reset();
									RestString.write(bytti, 0, i);
									return true;
								} else if (i < 0) {
									// End of stream while waiting for compressed data means the
									// client has gone away; the socket is closed, the filter timer
									// is stopped for good, and the connection leaves both the
									// broadcast list and the daemon before the read loop ends.
									this.forceIOClose();
									if (log.isDebugEnabled()) {
										log
												.debug("connection to the client ["
														+ client
																.getInetAddress()
																.getHostAddress()
														+ "] has been cancelled");
									}
									tearDownFilterTimer(true);
									removeBroadcastConnection(this);
									clientDaemon.removeConnection(this);
									return false;
								}
								ZipFileStream.write(bytti, 0, i);
							}
						} while ((zipFileStreamByteArray = ZipFileStream
								.toByteArray()) != null
								&& ((EOS = indexOf(zipFileStreamByteArray,
										END_TOKEN)) == -1) && i > -1);
						// EOS is the byte position of the end token in the compressed buffer; only
						// the bytes before it go to the gzip decoder, and the token itself is not
						// part of the gzip data.
						int len = zipFileStreamByteArray.length;
						try {
							// a doubled leading GZIP magic byte is skipped
							int inputStreamOffset = (
									(zipFileStreamByteArray[0] == ((byte) (GZIPInputStream.GZIP_MAGIC)))
											&& (zipFileStreamByteArray[1] == ((byte) (GZIPInputStream.GZIP_MAGIC)))) ? 1
									: 0;
							// bei runasservice kommt GZIP/XStream-Zip-Meldungen
							// mit BOM !!!
							zin = new GZIPInputStream(new ByteArrayInputStream(
									zipFileStreamByteArray, inputStreamOffset,
									EOS));
						} catch (Exception e) {
							// If the gzip header can't be read, the compressed bytes up to the
							// token are dumped to ZipFileServerError.gz in the working directory
							// and the connection ends.
							e.printStackTrace();
							// Hier Werden die Zipdaten als Fehler zurueckgesezt
							FileOutputStream fos = new FileOutputStream(
									"ZipFileServerError.gz");
							fos.write(zipFileStreamByteArray, 0, EOS);
							try {
								fos.close();
							} catch (Exception e1) {
							}
							;
							return (false);
						}
						// Neue Restdaten im ZipPuffer
						RestZipString.reset();
						RestZipString.write(zipFileStreamByteArray, EOS
								+ END_TOKEN.length(), len
								- (EOS + END_TOKEN.length()));
						// Wir bekommen sie jetzt angenehm zerlegte Daten
						do {
							i = zin.read(bytti);
							if (i >= 0) {
								Partout.write(bytti, 0, i);
							}
						} while (Partout.toString().lastIndexOf(END_TOKEN) == -1
								&& i > -1);
					} else {
						// normale einlesung
						i = in.read(bytti);
						// In plain mode, if the mode has meanwhile switched to compressed, the
						// bytes just read are compressed data; they are kept for the next
						// compressed pass instead of being appended as text.
						if (zipOn) // ZIP wurde ausgeschaltet !!! Dann
						// Reststring aufbauen
						{
							RestZipString.reset();
							RestZipString.write(bytti, 0, i);
							return (true);
						}
						if (i > 0) {
							Partout.write(bytti, 0, i);
						} ;
					}
				} ; // 3.end

				// Checken, ob wir nicht einen Doppeldatensatz empfangen haben
				// Suche nochmal nach START_TOKEN
				int lastIndex = Partout.toString().indexOf(START_TOKEN, 3);
				if (lastIndex == -1) {
					// bei runasservice kommt GZIP/XStream-Zip-Meldungen mit BOM
					// !!!
					lastIndex = Partout.toString().indexOf(GZIPInputStream.GZIP_MAGIC & 0xff,
							3);
				}
				RestString.reset();
				// Moves everything from the second message's start up to the trimmed text length
				// into RestString and cuts the current buffer there. Example: with 200 characters
				// and a second header at 120, the leftovers hold characters 120 to 199 and the
				// buffer keeps 0 to 119.
				if (lastIndex > 0) {
					RestString.write(Partout.toByteArray(), lastIndex, Partout
							.toString().trim().length()
							- lastIndex); // RestWerte einbauen
					// Auf lastIndex abschneiden
					byte[] bytti2 = Partout.toByteArray();
					Partout.reset();
					Partout.write(bytti2, 0, lastIndex);
				}
				// Erkenne, ob Der Befehl schon vollstaendig im Puffer
				if (Partout.toString().indexOf(END_TOKEN) != -1 || lastIndex > 0) // Doppelebefehle
				// kommen
				// falsch
				{
					notend = false;
				}
				;

				// i is still -1 after a read that hit the end of the stream; the exception goes to
				// the catch at the end of the method, which returns false and ends the connection.
				if (i == -1) {
					String errorMessage = "premature incoming message data end"
							+ " (no end token[" + END_TOKEN + "]"
							+ " in message body)";
					log.error(errorMessage);
					throw new Exception(errorMessage);
				}

			} while (notend); // 2.ende
			// Asked once per complete command; a true answer means the client has been inactive
			// too long, so the socket is closed and the connection stopped.
			if (inactivityTimeoutService.protract()) {
				log.warn("inactivity timeout -> shutting down connection");
				forceIOClose();
				stop();
				return false;
			}

			// Only text that starts with an XML declaration is dispatched; anything else is
			// dropped and the loop goes on.
			if (Partout.toString().startsWith(START_TOKEN)) {
				// *** Daten liegen jetzt im Puffer vor
				loaddoc = ByteArrayOutputStreamToDocument(Partout);
				Node thisNode = null;
				// A document that failed to parse is null here; the resulting exception is caught
				// at the end of the method and ends the connection.
				Element documentElement = loaddoc.getDocumentElement();
				if (documentElement.getNodeName().equals("Command")) {
					// Generic messages bypass the login gate below; processGenericMessage leaves
					// the decision to the security service, which also receives a null user before
					// login.
					if (documentElement.getFirstChild().getNodeName()
							.equalsIgnoreCase("generic-message")) {
						// **** process generic message ****
						processGenericMessage((Element) documentElement
								.getFirstChild());
					} else if (documentElement.getFirstChild().getNodeName()
							.equalsIgnoreCase("lh")) {
						// **** execute lightweight xml call ****
						if (this.userDescriptor == null) {
							// The lh route requires a logged-in user; the OMSSecurityExcepton is
							// answered with a forced AccessDenied message and the connection stays
							// open.
							throw new OMSSecurityExcepton(
									"unknown-users users are not welcome here");
						}
						try {
							// Errors raised by the called method are logged and swallowed, so a
							// failing RPC call never ends the connection.
							RPCDispatcher
									.execute(this, (Element) loaddoc
											.getDocumentElement()
											.getFirstChild());
						} catch (NoSuchMethodException ex) {
							StringWriter errorW = new StringWriter();
							errorW
									.write("*** ERROR *** NoSuchMethodException: ");
							DOM
									.serialize((Element) loaddoc
											.getDocumentElement()
											.getFirstChild(), errorW);
							log.error(errorW.toString());
							errorW.close();
							errorW = null;
						} catch (InvocationTargetException e) {
							StringWriter sw = new StringWriter();
							sw.write("**** invocation exception: ");
							e.printStackTrace(new PrintWriter(sw));
							log.error(sw.toString());
						} catch (Exception e) {
							StringWriter sw = new StringWriter();
							sw.write("**** unexpected exception: ");
							e.printStackTrace(new PrintWriter(sw));
							log.error(sw.toString());
						}
					} else {
						thisNode = loaddoc.getDocumentElement().getFirstChild();
						// Before login, the first child may only be getUser; any other command is
						// refused with AccessDenied.
						if (this.userDescriptor == null
								&& !"getUser".equalsIgnoreCase(thisNode
										.getNodeName())) {
							throw new OMSSecurityExcepton(
									"unknown-users users are not welcome here");
						}
						// Siblings are scanned in order and the first match is handled, followed
						// by an immediate return. Some commands match on the node name (an element
						// such as a getUser element) and others on the node value, which only text
						// nodes carry; for example a Command root whose only content is the text
						// getConfig has a first child with a null name match but the value
						// getConfig.
						for (; thisNode != null; thisNode = thisNode
								.getNextSibling()) {
							if (thisNode.getNodeName() != null
									&& thisNode.getNodeName().equalsIgnoreCase(
											"getSmallJobIDs")) {
								sendSmallJobIDs((Element) thisNode);
								return true;
							} else if (thisNode.getNodeName() != null
									&& thisNode.getNodeName().equalsIgnoreCase(
											"getSmallJobs")) {
								sendSmallJob((Element) thisNode);
								return true;
							} else if (thisNode.getNodeValue() != null
									&& thisNode.getNodeValue().equalsIgnoreCase(
											"ClearCache")) {
								clearCache();
								return true;
							} else if (thisNode.getNodeName() != null
									&& thisNode.getNodeName().equalsIgnoreCase(
											"getPrinterConfig")) {
								sendPrinterConfig((Element) thisNode);
								return true;
							} else if (thisNode.getNodeValue() != null
									&& thisNode.getNodeValue().equalsIgnoreCase(
											"getConfig")) {
								sendConfig();
								return true;
							} else if (thisNode.getNodeValue() != null
									&& thisNode.getNodeValue().equalsIgnoreCase(
											"restartSAP")) {
								this.restartSAP();
								return true;
							} else if (thisNode.getNodeValue() != null
									&& thisNode.getNodeValue().equalsIgnoreCase(
											"getSAPState")) {
								sendSAPState();
								return true;
							} else if (thisNode.getNodeName() != null
									&& thisNode.getNodeName().equalsIgnoreCase(
											"RemoveSAPConn")) {
								Element element = (Element) thisNode;
								removeSAPConn(element);
								return true;
							} else if (thisNode.getNodeName() != null
									&& thisNode.getNodeName().equalsIgnoreCase(
											"setConfig")) {
								Element element = (Element) thisNode;
								// Writing configuration, tasks or events and shutting down are all
								// checked against ALLOW_ALL_SERVICE with the login name and host;
								// a refusal throws OMSSecurityExcepton and is answered with
								// AccessDenied.
								spooler.getSecurityService().checkAccessByKey(LocalCredentialsService.ALLOW_ALL_SERVICE,
										getLoginName(), "unknown", getHostAddress(), "set-config");
								// Only the first config element under the setConfig node is
								// stored.
								setConfig(element.getElementsByTagName("config")
										.item(0));
								return true;
							} else if (thisNode.getNodeValue() != null
									&& thisNode.getNodeValue().equalsIgnoreCase(
											"getTasks")) {
								sendTasks();
								return true;
							} else if (thisNode.getNodeName() != null
									&& thisNode.getNodeName().equalsIgnoreCase(
											"setTasks")) {
								Element element = (Element) thisNode;
								spooler.getSecurityService().checkAccessByKey(LocalCredentialsService.ALLOW_ALL_SERVICE,
										getLoginName(), "unknown", getHostAddress(), "set-tasks");
								setTasks(element.getElementsByTagName("Tasks")
										.item(0));
								return true;
							} else if (thisNode.getNodeValue() != null
									&& thisNode.getNodeValue().equalsIgnoreCase(
											"getEvents")) {
								sendEvents();
								return true;
							} else if (thisNode.getNodeName() != null
									&& thisNode.getNodeName().equalsIgnoreCase(
											"setEvents")) {
								Element element = (Element) thisNode;
								spooler.getSecurityService().checkAccessByKey(LocalCredentialsService.ALLOW_ALL_SERVICE,
										getLoginName(), "unknown", getHostAddress(), "set-events");
								setEvents(element.getElementsByTagName("Events")
										.item(0));
								return true;
							} else if (thisNode.getNodeName() != null
									&& thisNode.getNodeName().equalsIgnoreCase(
											"CacheRemove")) {
								return true;
							} else if (thisNode.getNodeName() != null
									&& thisNode.getNodeName().equalsIgnoreCase(
											"getUser")) {
								sendUser((Element) thisNode);
								return true;
							} else if (thisNode.getNodeName() != null
									&& thisNode.getNodeName()
											.equalsIgnoreCase("Zip")) {
								// Boolean parsing yields true only for the text true in any letter
								// case; yes, 1 or any other text all switch compression off.
								Boolean ZipOnBool = new Boolean(thisNode
										.getFirstChild().getNodeValue()
										.toString().trim());
								// Falls die Laenge nicht uebereinstimmte kann die
								// Zipsequenz geschaelt sein
								// daher anders herum die Daten
								setZipOn(ZipOnBool.booleanValue());
								// Leftovers are moved to the other buffer, so bytes already read
								// after the Zip command are parsed in the new mode on the next
								// pass.
								if (zipOn) {
									RestString.writeTo(RestZipString);
									RestString.reset(); // Noch enthaltene Daten
									// unschaedlich machen
									return true;
								} else {
									RestZipString.writeTo(RestString);
									RestZipString.reset(); // Noch enthaltene Daten
									// unschaedlich machen (rueck)
									return true;
								}
							} else if (thisNode.getNodeName() != null
									&& thisNode.getNodeName()
											.equalsIgnoreCase("setUser")) {
								Element element = (Element) thisNode;
								setUser(element.getElementsByTagName("User").item(0));
								return true;
							} else if (thisNode.getNodeValue() != null
									&& thisNode.getNodeValue().equalsIgnoreCase(
											"shutdown")) {
								spooler.getSecurityService().checkAccessByKey(LocalCredentialsService.ALLOW_ALL_SERVICE,
										getLoginName(), "unknown", getHostAddress(), "shutdown-server");
								shutdownSpooler();
								return true;
							}
						}
					}
				}
			}
		} catch (OMSSecurityExcepton e) {
			// Access refusals are sent with the forced path because the normal queue path drops
			// messages while no user is logged in; returning true keeps the connection open.
			sendMessageForced(new AccessDenied_CMD(e.getMessage()));
		} catch (Exception e) {
			// Any other failure, including a parse failure or an I/O error, ends the read loop.
			log.info("client connection lost: ", e);
			return false;
		}
		return true;
	} // end InquireProcess

	/*******************************************************************************************************************************************************************************************************************************
	 * @param aDoc
	 *            Document/
	 ******************************************************************************************************************************************************************************************************************************/
	private void addDataNode(Document aDoc) {
		// Wraps the current root in a new Data root, in place. The same Document must not be
		// queued twice, or it would end up with two nested Data roots.
		Node oldDataNode = aDoc.getDocumentElement();
		Node oldDocumentElement = oldDataNode;
		Node newDocumentElement = aDoc.createElement("Data");
		try {
			// Wurzel entfernen
			aDoc.removeChild(oldDataNode);
			// Aeltesten Wurzel anketten
			newDocumentElement.appendChild(oldDocumentElement);
			aDoc.appendChild(newDocumentElement);
		} catch (Exception e) {
			log
					.error("Fehler beim Erzeugen des DatenDocuments DatenDocument="
							+ oldDocumentElement, e);
		}
	} // end addDataNode

	/*******************************************************************************************************************************************************************************************************************************
	 * @param Partout
	 *            ByteArrayOutputStream
	 * @return Document
	 ******************************************************************************************************************************************************************************************************************************/
	private Document ByteArrayOutputStreamToDocument(
			ByteArrayOutputStream Partout) {
		// Returns null when parsing fails; the error is logged, not thrown.
		Document loaddoc = null;
		try {
			try {
				loaddoc = new XmlDocument(new ByteArrayInputStream(Partout
						.toByteArray()));
			} catch (SAXParseException err) {
				log.error(err.getMessage(), err);
			}
		} catch (Exception e) {
			log.error("Fehler beim parsen der InputDatei", e);
		}
		return (loaddoc);
	} // end ByteArrayOutputStreamToDocument

	/*******************************************************************************************************************************************************************************************************************************
	 * @param doc
	 *            Document
	 ******************************************************************************************************************************************************************************************************************************/
	public void sendDoctoQueue(Document doc) {
		// Queued at the end (FIFO); this is the path for whole configuration, task and event
		// documents.
		this.addToOutputQueue(doc, false);
	}

	private int queueMaxSize;
	private static int DEFAULT_QUEUE_MAX_SIZE = 500;
	private boolean dropConnectionOnQueueOverflow;
	private InactivityTimeoutService inactivityTimeoutService;

	/**
	 * Called under the queue lock before each insert. With the flag on and a maximum of 500, the
	 * insert that finds 501 entries calls stop; that entry is still added.
	 */
	private void checkOutputQueueOverflow() {
		if (dropConnectionOnQueueOverflow
				&& outputQueue.size() > queueMaxSize) {
			log.error("drop-connection-on-queue-overflow is ON and queue-size>max-queue-size["
					+ queueMaxSize + "] -> connection will be dropped");
			stop();
		}
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @param aDoc
	 *            Document
	 * @param aLastInFirstOut
	 *            boolean
	 ******************************************************************************************************************************************************************************************************************************/
	public void addToOutputQueue(Document aDoc, boolean aLastInFirstOut) {
		// Messages are dropped silently until a user is logged in; only the forced variants below
		// reach a client that is not logged in.
		if (this.userDescriptor != null) {
			this.addDataNode(aDoc);
			this.addObjectToOutputQueue(aDoc, aLastInFirstOut);
		}
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @param aString
	 *            String
	 * @param aLastInFirstOut
	 *            boolean
	 ******************************************************************************************************************************************************************************************************************************/
	public void addToOutputQueue(String aString, boolean aLastInFirstOut) {
		if (this.userDescriptor != null) {
			this.addToOutputQueueForced(aString, aLastInFirstOut);
		}
	}

	/**
	 * @param aString
	 * @param aLastInFirstOut
	 */
	private void addToOutputQueueForced(String aString, boolean aLastInFirstOut) {
		// Adds the XML declaration and the Data root as text, matching what addDataNode does for
		// Document entries.
		StringBuffer dataString = new StringBuffer(
				"<?xml version = \"1.0\" encoding=\"UTF-8\"?>").append(
				"<Data>").append(aString).append("</Data>");
		this.addObjectToOutputQueue(dataString.toString(), aLastInFirstOut);
	}

	/**
	 * @param aCommand
	 * @param aLastInFirstOut
	 */
	private void addToOutputQueueForced(OutputQueueCommand aCommand,
			boolean aLastInFirstOut) {
		this.addObjectToOutputQueue(aCommand, aLastInFirstOut);
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @param aObject
	 *            Object
	 * @param aLastInFirstOut
	 *            boolean
	 ******************************************************************************************************************************************************************************************************************************/
	private void addObjectToOutputQueue(Object aObject, boolean aLastInFirstOut) {

		// **** arg-check ****
		if (!(aObject instanceof Document)
				&& !(aObject instanceof String)
				&& !(aObject instanceof OutputQueueCommand)) {
			// Only the three entry kinds that flushOutputQueue can write are accepted.
			throw new IllegalArgumentException("incorrect object type["
					+ aObject.getClass().getSimpleName() + "]");
		}

		// **** enqueue object ****
		synchronized (this.outputQueue) {
			this.checkOutputQueueOverflow();
			// A priority entry goes to index 1, not 0, because index 0 may be the entry being
			// written. Example: queue [A, B, C] with priority X gives [A, X, B, C]; a later
			// priority Y gives [A, Y, X, B, C], so later priority messages overtake earlier ones.
			if (aLastInFirstOut && this.outputQueue.size() > 0) {
				this.outputQueue.add(1, aObject);
			} else {
				this.outputQueue.add(aObject);
			}
			// Wakes the single send thread if it is waiting on an empty queue.
			this.outputQueue.notify();
		}
	} // end addToOutputQueue

	/**
	 * Send-thread loop. It waits on the queue while the queue is empty, writes entry 0 outside the
	 * lock so producers are not blocked by socket I/O, and removes the entry only after the write.
	 * A failed write drops that entry and stops the connection.
	 */
	public void flushOutputQueue() {
		while (!stopMe && this.run) {
			synchronized (this.outputQueue) {
				if (this.outputQueue.size() < 1) {
					try {
						this.outputQueue.wait();
					} catch (InterruptedException e) {
						if (this.isopen | this.run)
							e.printStackTrace();
					}
				}
			}
			// The size is checked again because wait can also end through notify from tearDown or
			// through an interrupt while the queue is still empty.
			if (this.outputQueue.size() < 1) {
				continue;
			}

			try {
				// -- das 1.Element im Vektor entnehmen, senden und danach aus
				// dem Vektor entfernen
				XmlDocument doc = null;
				Object nextElement = this.outputQueue.elementAt(0);
				// XmlDocument is tested before Document because it is also a Document; other
				// Documents are wrapped in an XmlDocument so that both reach the same writer.
				if (nextElement instanceof OutputQueueCommand) {
					processOutputQueueCommand((OutputQueueCommand) nextElement);
				} else if (nextElement instanceof XmlDocument) {
					doc = (XmlDocument) nextElement;
					this.writeZip(doc);
				} else if (nextElement instanceof Document) {
					doc = new XmlDocument((Document) nextElement);
					this.writeZip(doc);
				} else if (nextElement instanceof String) {
					this.writeZip((String) nextElement);
				}
				if (this.outputQueue.size() > 0) {
					this.outputQueue.remove(0);
				}
			} catch (Exception e) {
				log.error("outputQueue entry can't "
						+ "be served to client[" + client.getInetAddress().getHostAddress()
						+ "]");
				log.error("outputQueue.size()=" + outputQueue.size());
				if (this.isopen | this.run) {
					log.error(e.getMessage(), e);
				}
				// Fehlerhaftes outputqueue-element entfernen
				if (this.outputQueue.size() > 0) {
					this.outputQueue.remove(0);
				} ;
				this.stop();
			}
		}
	}

	/**
	 * DISCONNECT closes the socket streams first, so the blocked reader fails, and then stops the
	 * connection.
	 */
	private void processOutputQueueCommand(OutputQueueCommand aCommand) {
		if (aCommand == OutputQueueCommand.DISCONNECT) {
			log.info("received queue-command[" + aCommand
					+ "] -> shutting down connection");
			forceIOClose();
			stop();
		} else {
			throw new RuntimeException("unknown output-queue-command["
					+ aCommand + "]");
		}
	}

	private void sendConfig() {
		this.sendDoctoQueue(config.getConfigDocument());
		if (log.isDebugEnabled()) {
			log.debug("Configdatei wurde gesendet");
		}
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @param ConfigNode
	 *            Node
	 ******************************************************************************************************************************************************************************************************************************/
	private void setConfig(Node ConfigNode) {
		// The incoming node is moved into a new document through changeNodeOwner and becomes its
		// root; the configuration is replaced and saved at once.
		XmlDocument configDoc = new XmlDocument();
		Node importNode = configDoc.changeNodeOwner(ConfigNode);
		;
		configDoc.appendChild(importNode);
		config.setConfigDocument(configDoc);
		config.save();
	}

	private void sendTasks() {
		this.sendDoctoQueue(spooler.getTaskHandler().getTasksDocument());
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @param TasksNode
	 *            Node
	 ******************************************************************************************************************************************************************************************************************************/
	private void setTasks(Node TasksNode) {
		// Same pattern as setConfig: the node becomes the root of a new document, which replaces
		// the task handler's tasks and is saved at once.
		XmlDocument TasksDoc = new XmlDocument();
		Node importNode = TasksDoc.changeNodeOwner(TasksNode);
		;
		TasksDoc.appendChild(importNode);
		spooler.getTaskHandler().setTasksDocument(TasksDoc);
		spooler.getTaskHandler().save();
	}

	private void sendEvents() {
		this.sendDoctoQueue(spooler.getEventHandler().getEventsDocument());
		if (log.isDebugEnabled()) {
			log.debug("Eventdatei wurde gesendet");
		}
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @param EventsNode
	 *            Node
	 ******************************************************************************************************************************************************************************************************************************/
	private void setEvents(Node EventsNode) {
		// Same pattern for events: the node becomes the root of a new document, which replaces the
		// event handler's events and is saved at once.
		XmlDocument EventsDoc = new XmlDocument();
		Node importNode = EventsDoc.changeNodeOwner(EventsNode);
		;
		EventsDoc.appendChild(importNode);
		spooler.getEventHandler().setEventsDocument(EventsDoc);
		spooler.getEventHandler().save();
	}

	/**
	 * Passes this connection to the daemon along with the document, so the sender can be told
	 * apart from the other connections.
	 */
	public void sendtoallotherConnection(Document doc) {
		clientDaemon.sendtoallConnections(doc, this);
	}

	private void sendImportError(String Errormsg) {
		// Sends a single notImported element carrying the message text, queued at the end like
		// other whole documents.
		XmlDocument doc1 = new XmlDocument();
		Node notRemovePrinterElement = XmlDocument.createNode(doc1,
				"notImported", Errormsg);
		doc1.appendChild(notRemovePrinterElement);
		this.sendDoctoQueue(doc1);
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @param aMessage
	 *            String
	 * @throws Exception
	 ******************************************************************************************************************************************************************************************************************************/
	private void writeZip(String aMessage) throws Exception {
		// Each entry gets a new gzip stream over the shared socket output. finish writes the gzip
		// trailer without closing the socket, and an uncompressed closing Data tag follows. The
		// lock keeps two writers from interleaving their bytes.
		synchronized (this.sendSyncObject) {
			GZIPOutputStream zout = new GZIPOutputStream(this.out);
			zout.write(aMessage.getBytes("UTF-8"));
			zout.finish();
			zout.flush();
			this.out.write(getDataTagCloseBytes());
			this.out.flush();
			zout = null;
		}
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @param aDoc
	 *            XmlDocument
	 * @throws Exception
	 ******************************************************************************************************************************************************************************************************************************/
	private void writeZip(XmlDocument aDoc) throws Exception {
		// Same framing as the String variant: a new gzip stream, the document written into it,
		// then finish and the uncompressed closing Data tag.
		synchronized (this.sendSyncObject) {
			GZIPOutputStream zout = new GZIPOutputStream(this.out);
			aDoc.write(zout);
			zout.finish();
			zout.flush();
			this.out.write(getDataTagCloseBytes());
			this.out.flush();
			zout = null;
		}
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @param newZipOn
	 *            boolean
	 ******************************************************************************************************************************************************************************************************************************/
	public void setZipOn(boolean newZipOn) {
		// The Zip reply is queued before the flag flips. The flag only changes how incoming bytes
		// are read; outgoing entries are always gzip-compressed by writeZip.
		XmlDocument doc = new XmlDocument();
		doc.appendChild(XmlDocument
				.createNode(doc, "Zip", "" + newZipOn));
		this.sendDoctoQueue(doc);
		this.zipOn = newZipOn;
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @return boolean
	 ******************************************************************************************************************************************************************************************************************************/
	public boolean isZipOn() {
		return zipOn;
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @param userNode
	 *            Node
	 ******************************************************************************************************************************************************************************************************************************/
	public void setUser(Node userNode) {
		// The node becomes the root of a new user document. After login the user document is
		// stored under the login name; before login it is stored under the client's host name when
		// DHCP is on and under its IP address otherwise.
		XmlDocument userDoc = new XmlDocument();
		Node importNode = userDoc.changeNodeOwner(userNode);
		;
		userDoc.appendChild(importNode);
		UserService service = spooler.getUserService();
		if (this.userDescriptor != null) {
			this.connectionUser = service.setUser(this.userDescriptor
					.getUserName(), userDoc, this);
		} else // Fuer node vom client gesetzte User muessen vor ueberschrieben
		// geschuetzt werden
		{
			if (spooler.isDhcpOn()) {
				connectionUser = service.setUser(client.getInetAddress()
						.getHostName(), userDoc, this);
			} else {
				connectionUser = service.setUser(client.getInetAddress()
						.getHostAddress(), userDoc, this);
			}
		}
	}

	/**
	 * Login. A second login on the same connection is allowed only for the same name. The security
	 * service throws when the credentials are refused; in that case the client gets a forced
	 * LoginFailed message followed by a priority DISCONNECT.
	 */
	public void sendUser(Element cmdElement) {
		try {
			String name = cmdElement.getAttribute("user").trim();
			String pswd = cmdElement.getAttribute("password");
			String host = client.getInetAddress().getHostName();

			if (this.userDescriptor != null
					&& !this.userDescriptor.getUserName().equals(name)) {
				throw new Exception("attempting to log as user[" + name
						+ "] from host[" + host + "], but there is already logged in user["
						+ this.userDescriptor.getUserName() + "] for this connection");
			}

			// **** try to login -> exception if login failed ****
			this.userDescriptor = spooler
					.getSecurityService()
					.checkAccessByKey(name, pswd, host, "user-login");

			// **** login ok -> create user ****
			UserService service = spooler.getUserService();
			// A name of zero or one characters, for example a, falls back to a user keyed by host
			// name or IP address, as in setUser.
			if (name != null && name.length() > 1) {
				connectionUser = service.getUser(name, this);
			} else {
				if (spooler.isDhcpOn()) {
					connectionUser = service.getUser(client.getInetAddress()
							.getHostName(), this);
				} else {
					connectionUser = service.getUser(client.getInetAddress()
							.getHostAddress(), this);
				}
			}

			// login-response
			LoginOK_CMD cmd = new LoginOK_CMD();
			// The client receives a copy of the descriptor with the password masked; the
			// connection keeps the original.
			cmd.setUserDescriptor(this.userDescriptor.clone().maskPassword());
			cmd.setUserDocument(DOM.toString(connectionUser.getUserDocument()));
			sendMessage(cmd);
			isopen = true;
			// login-response
		} catch (Exception e) {
			// **** login failed ****
			log.error(e.getMessage(), e);
			sendMessageForced(new LoginFailed_CMD());
			this.addToOutputQueueForced(OutputQueueCommand.DISCONNECT, true);
		}

	} // ende SendUser

	/**
	 * Builds a flat view of a spool job with one value per column in cNames, using the default at
	 * the same index when getValue returns an empty string, and recurses into child jobs. Info
	 * jobs give null, so a child that is an info job adds a null entry.
	 */
	public SmallSpoolJob createSmallSpoolJob(SpoolJob aJob) {
		if (aJob == null)
			return (null);
		if (aJob instanceof InfoJob)
			return (null); // das soll kein infoJob sein !!!!
		SmallSpoolJob smallSpj = new SmallSpoolJob();
		smallSpj.setJobID(aJob.getJobID());
		smallSpj.setInfoJobID(aJob.getInfoJob().getJobID());
		smallSpj.setState(aJob.getState());
		smallSpj.setDataType(aJob.getDataType());
		int i;
		String value;
		for (i = 0; i < cNames.length; i++) {
			String variable = cNames[i].toString();
			value = getValue(variable, aJob);
			if (value.length() < 1) // Wenn keine Daten enthalten sind
			{
				value = StandardValue[i].toString();
				;
			}
			smallSpj.setValueAtColumn(value, i);
		}
		;
		List subjobs = aJob.getChilds();
		for (i = 0; i < subjobs.size(); i++) {
			SpoolJob child = (SpoolJob) subjobs.get(i);
			smallSpj.childJobs.add(createSmallSpoolJob(child));
		}

		return (smallSpj);
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @param Var
	 *            String
	 * @param spj
	 *            SpoolJob
	 * @return String
	 ******************************************************************************************************************************************************************************************************************************/
	public static String getValue(String Var, SpoolJob spj) {
		// Expands every @name in a pattern. A name runs from the @ to the next dot; a space ends
		// it earlier only when a dot also follows later in the text. Without any dot the name runs
		// to the end. The special names size, sent or sended, and status or fstate are computed
		// here; any other name is read from the job, and an unknown one becomes empty. The @
		// through the terminator is replaced by the value, and the search resumes after the
		// inserted value.
		int begin, end;
		StringBuffer runStringBuffer = null;
		String runString = Var;
		int lastfoundend = 0;
		String varString;
		do {

			// **** search for next var ****
			begin = runString.indexOf("@", lastfoundend);
			if (begin > -1) {
				// **** var found ****
				end = runString.indexOf(".", begin + 1);
				int end2 = runString.indexOf(" ", begin + 1);
				if (end2 > 0 && end2 < end) {
					end = end2;
				}
				;
				if (end == -1)
					end = runString.length();
				varString = runString.substring(begin + 1, end);
				if (varString.equalsIgnoreCase("size")) {
					String SizeString = null;
					// Thresholds: up to 1024 bytes prints Byte, so 1024 gives 1024 Byte; 2048
					// gives 2.00 kB; 1048576 and above gives MB, so 1048576 gives 1.00 MB.
					if (spj.getIncomingSize() > 1024
							&& spj.getIncomingSize() < 1024 * 1024) {
						SizeString = decimalFormat.format(spj
								.getIncomingSize()
								/ (float) 1024.0)
								+ " kB";
					} else if (spj.getIncomingSize() >= 1024 * 1024) {
						SizeString = decimalFormat.format(spj
								.getIncomingSize()
								/ (float) (1024.0 * 1024.0))
								+ " MB";
					} else {
						SizeString = spj.getIncomingSize() + " Byte";
					}
					varString = SizeString;
				} else if (varString.equalsIgnoreCase("sent")
						|| varString.equalsIgnoreCase("sended")) {
					varString = SpoolJob.DATE_FORMAT.format(new Date(spj
							.getCreateTime()));
				} else if (varString.equalsIgnoreCase("status")
						|| varString.equalsIgnoreCase("fstate")) {
					varString = SpoolJob.getStateName(spj.getState());
				} else {
					varString = spj.getVar(varString);
				}
				if (varString == null) {
					varString = ""; // Es wird ein Leerstring dargestellt,
					// wenn Variable nicht gefunden wird
				} ;
				runStringBuffer = new StringBuffer(runString);
				// The terminator is deleted together with the name unless the name ran to the end
				// of the text. Example: @size. for a 2048-byte job becomes 2.00 kB with the dot
				// gone.
				if (end != runString.length()) {
					end++;
				}
				;
				runStringBuffer.delete(begin, end);
				// This leaves end equal to begin, so the loop runs again while the position of the
				// last replacement still lies inside the text.
				end = end - (end - begin);
				runStringBuffer.insert(begin, varString);
				runString = runStringBuffer.toString();
				lastfoundend = begin + varString.length();
			} else {
				end = runString.length();
			} ;
		} while (end < runString.length());

		return (runString);
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @param JobID
	 *            long
	 * @return boolean
	 ******************************************************************************************************************************************************************************************************************************/
	public boolean isJobInCache(long JobID) {
		// Binary search relies on CacheList staying sorted, which setJobatCache ensures.
		Long longVal = new Long(JobID);
		return (Collections.binarySearch(CacheList, longVal) > -1);
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @param JobID
	 *            long
	 * @return boolean
	 ******************************************************************************************************************************************************************************************************************************/
	public boolean setJobatCache(long JobID) {
		synchronized (CacheList) {
			Long longVal = new Long(JobID);
			// Uses the insertion point to keep the order. Example: with [3, 7], adding 5 gets -2
			// back, which becomes index 1 and gives [3, 5, 7] and true; adding 5 again returns
			// false.
			int index = Collections.binarySearch(CacheList, longVal);
			if (index < 0) {
				index = -(index + 1);
				CacheList.add(index, longVal);
				return (true);
			}
			return (false);
		}
	}

	/*******************************************************************************************************************************************************************************************************************************
	 * @param JobID
	 *            long
	 ******************************************************************************************************************************************************************************************************************************/
	public void removeJobatCache(long JobID) {
		synchronized (CacheList) {
			Long longVal = new Long(JobID);
			int index = Collections.binarySearch(CacheList, longVal);
			if (index > -1) {
				CacheList.remove(index);
			}
		}
	}

	public void removeJobatCache(Long JobID) {
		synchronized (CacheList) {
			int index = Collections.binarySearch(CacheList, JobID);
			if (index > -1) {
				CacheList.remove(index);
			}
		}
	}

	// **** JobChangeListener-Methoden, um Joblisten zu Client zu bringen ****
	public void inform(JobChangeEvent event) // ClientThread
	{
		log.error("this method is not supported in the current build");
	}

	public void sendJobCreate(SpoolJob spj, JobChangeEvent event) {

	}

	public void sendJobRemove(SpoolJob spj, JobChangeEvent event) {

	}

	public void sendSmallJob(Element QuestionNode) {

	} // ende sendSmallJob

	public void sendSmallJobIDs(Element QuestionNode) {

	} // end sendSmallJobIDs

	/*******************************************************************************************************************************************************************************************************************************
	 * Methode zum Entfernen von Jobs aus dem Cache global != local !!!
	 * 
	 * @param removeElement
	 *            Element
	 ******************************************************************************************************************************************************************************************************************************/
	public void CacheRemove(Element removeElement) {
		// Ids are separated by semicolons and read with Long.decode, so hex and octal forms are
		// accepted: 12;0x10;010 removes 12, 16 and 8. A malformed token throws and leaves the
		// remaining ids in place.
		StringTokenizer tokenizer;
		Long id;
		String CachedIDsString = removeElement.getAttribute("CachedIDs");
		tokenizer = new StringTokenizer(CachedIDsString, ";");
		while (tokenizer.hasMoreTokens()) {
			id = Long.decode(tokenizer.nextToken());
			this.removeJobatCache(id);
		} ;
	}

	public void clearCache() {
		synchronized (CacheList) {
			CacheList.clear();
		}
	}

	/**
	 * Teardown order: the flags and leftover buffers are cleared first so no loop continues, both
	 * threads are interrupted, queue views are closed, the socket is closed, the event listeners
	 * are removed, the filter timer is stopped permanently, and the invocation queue is stopped
	 * and emptied last.
	 */
	private void shutdownConnection() {
		isopen = false;
		log.error("shutting down connection to client");
		this.run = false;
		// close streams, sockets...
		RestString.reset();
		RestZipString.reset();
		this.sendThread.interrupt();
		this.interrupt();

		// dispose-correlations
		closeAllQueueViews();
		clientDaemon.removeConnection(this);
		try {
			client.close();
		} catch (Exception e) {
			log.error("can't properly close connection to client: ", e);
		}
		;
		spooler.getJobHandler().removeInfoJobEventListener(this);
		spooler.getUserService().removeListner(this);
		tearDownFilterTimer(true);
		removeBroadcastConnection(this);
		invocationQueue.stop();
		invocationQueue.clear();
	}

	/**
	 * @param aPreventFilterTimerCreation
	 */
	private void tearDownFilterTimer(boolean aPreventFilterTimerCreation) {

		// Holds filterSync so that this can't interleave with initJobScope, and sets the prevent
		// flag that makes any later initJobScope throw.
		synchronized (this.filterSync) {
			// stop-filter-timer
			if (filterTimer != null) {
				filterTimer.cancel();
			}
			// stop-filter-timer
			this.preventFilterTimerCreation = aPreventFilterTimerCreation;
		}
	}

	public void sendPrinterConfig(Element element) {
		throw new RuntimeException(
				"method is not supported in this version");
	}

	public void restartSAP() {
		// Runs on its own thread, so the reader returns to the socket right away.
		Thread thread = new Thread("restartSAP") {
			public void run() {
				spooler.restartSAP();
			}
		};
		thread.start();
	}

	/**
	 * The connections come as one flat array of three strings per connection: host, state and
	 * error text. Example: six entries give two SAPConn elements; a trailing partial group still
	 * gets an element, with a missing state left out and a missing error empty.
	 */
	public void sendSAPState() {
		log.error("getSAPConnection start");
		String arr[] = spooler.getSAPServer().getConnections();
		log.error("getSAPConnection end");

		String state = Config.res
				.getString("connection_SAPState_cannot_be_determined");

		// A state code outside the four handled values keeps the state-cannot-be-determined text.
		switch (spooler.getSAPServer().getOMSServerState()) {
		case -1:
			// sapthread stopped
			state = Config.res
					.getString("connection_Error_forced_SAP_Interface_to_stop");
			break;
		case 0:
			// sapthread running
			state = Config.res.getString("connection_SAP_State_OK");
			break;
		case 1:
			// sapthread not active
			state = Config.res.getString("connection_SAP_Interface_not_active");
			break;
		case 2:
			// sapthread stopped, start not possible
			state = Config.res
					.getString("connection_Error__SAP_Interface_stopped_not_startet");
			break;
		}

		XmlDocument newDoc = new XmlDocument();
		Element SAPStateNode = newDoc.createElement("SAPState");
		SAPStateNode.setAttribute("state", state);
		for (int i = 0; i < arr.length; i += 3) {
			Element conNode = newDoc.createElement("SAPConn");
			conNode.setAttribute("host", arr[i]);
			if (i + 1 < arr.length)
				conNode.setAttribute("state", arr[i + 1]);
			Node ErrorNode = newDoc.createElement("error");
			String ErrorText = "";
			if (i + 2 < arr.length)
				ErrorText = arr[i + 2];
			CDATASection ErrorTextNode = newDoc.createCDATASection(ErrorText);
			conNode.appendChild(ErrorNode);
			ErrorNode.appendChild(ErrorTextNode);
			SAPStateNode.appendChild(conNode);
		}

		newDoc.appendChild(SAPStateNode); // set top-level node

		this.sendDoctoQueue(newDoc);
		log.error("SAPConnections sended");
	}

	public void removeSAPConn(Element element) {
		spooler.getSAPServer().killConnection(element.getAttribute("SAPConn"));
	}

	public void shutdownSpooler() {
		// Exits the JVM with status 0 right after the spooler shutdown, so this connection's own
		// teardown never runs.
		spooler.shutdown();
		System.exit(0);
	}

	// GLOBAL-SCOPE-PART

	/**
	 * @param newFilter
	 */
	public void setFilter(ClientFilter newFilter) {
	}

	// GLOBAL-SCOPE-PART --END

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#loadJobs(org.w3c.dom.Element)
	 */
	public void loadJobs(Element cmdNode) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#updateJobs(org.w3c.dom.Element)
	 */
	public void updateJobs(Element cmdNode) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#addJobs(org.w3c.dom.Element)
	 */
	public void addJobs(Element cmdNode) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#getJobsProperties(org.w3c.dom.Element)
	 */
	public void getJobsProperties(Element cmdNode) {
		throw new RuntimeException("3.5 migration error");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#setJobsProperties(org.w3c.dom.Element)
	 */
	public void setJobsProperties(Element cmdNode) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#removeJobs(org.w3c.dom.Element)
	 */
	public void removeJobs(Element cmdNode) {
		throw new RuntimeException(
				"this command should be processed via 3.4 version interface");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#clearJobScope(org.w3c.dom.Element)
	 */
	public void clearJobScope(Element cmdNode) {
		throw new RuntimeException(
				"this command should be processed via 3.4 version interface");
	}

	public void clearJobScope() {
		// Clearing goes through the basic scope, whose clear runs on a background thread that also
		// removes the jobs from the job handler.
		jobScope.clear();
	}

	/**
	 * Read, increment and write happen under the lock on the static file object, so all
	 * connections in this JVM get distinct values. Example: a file holding id=41 returns 42 and
	 * stores 42; a missing or unreadable file counts as 0, so the first id is 1.
	 */
	public Object getNextID() {
		Long id = null;
		synchronized (idFile) {
			id = (Long) readID(idFile);
			id = new Long(id.longValue() + 1l);
			writeID(idFile, id);
		}
		return id;
	}

	/**
	 * Computed when the class loads, so a spooler instance must exist by then; the config
	 * directory is joined to the file name with no separator added, so it must end with one.
	 */
	private static final String PATH_ID_FILE = Spooler.getSpoolerInstance()
			.getConfig().getConfigdir() + "runtime.properties";
	private static File idFile = new File(PATH_ID_FILE);
	private static final String ID_KEY = "id";

	private Object readID(File aFile) {
		String DEFAULT_VALUE = "0";
		Long id = new Long("0");
		if (aFile.exists()) {
			Properties p = new Properties();
			try {
				p.load(new FileInputStream(aFile));
				id = new Long(p.getProperty(ID_KEY, "0"));
			} catch (Exception e) {
				log.error("Unable to read id from file [" + aFile.getName()
						+ "] -> id is set to " + DEFAULT_VALUE + ". ", e);
			}
		} else {
			log.warn("Unable to allocate file [" + aFile.getName()
					+ "] -> id is set to " + DEFAULT_VALUE + ". ");
		}

		return id;
	}

	/**
	 * A null id is stored as an empty value.
	 */
	private void writeID(File aFile, Object id) {
		String value = ((id != null) ? id.toString() : "");
		Properties p = new Properties();
		p.setProperty(ID_KEY, value);
		try {
			OutputStream out = new FileOutputStream(aFile);
			p.store(out,"");
			out.close();
		} catch (Exception e) {
			log.error("Unable to write id [" + id + "] to file ["
					+ aFile.getName() + "]. ", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#setFilterLoadingProgress(org.w3c.dom.Element)
	 */
	public void setFilterLoadingProgress(Element cmdNode) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#abortJobs(org.w3c.dom.Element)
	 */
	public void abortJobs(Element cmdNode) {
		throw new RuntimeException(
				"this command should be processed via 3.4 version interface");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#setActiveFilter(org.w3c.dom.Element)
	 */
	public void setActiveFilter(Element cmdNode) {
		// A filterID of null in text or an empty value means no filter; the command has no effect
		// until a user is attached.
		if (connectionUser != null) {
			String filterID = cmdNode.getAttribute("filterID");
			filterID = (!filterID.equals("null") && !filterID.equals("")) ? filterID
					: null;
			_setActiveFilter(filterID);
		}
	}

	/**
	 * @param filterID
	 */
	private void _setActiveFilter(String filterID) {
		// The scope is rebuilt only when the filter ID actually changes. Example: old 3 and new 3
		// does nothing; old null and new 5 rebuilds. An ID the user does not know gives a null
		// filter, which is treated as no filter. The client is then told the new ID, with null in
		// text when cleared, and the choice is saved with the user.
		ClientFilter oldFilter = _getActiveFilter();
		Object oldFilterID = ((oldFilter != null) ? oldFilter.getID() : null);

		ClientFilter newActiveFilter = connectionUser
				.getFilterByID(filterID);
		Object newFilterID = ((newActiveFilter != null) ? newActiveFilter
				.getID() : null);
		if ((oldFilterID != null && !oldFilterID.equals(newFilterID))
				|| (newFilterID != null && !newFilterID.equals(oldFilterID))) {
			this._setActiveFilter(newActiveFilter);

			Document doc = RPCUtil.createMessageDocument();
			Element cmdElement = RPCUtil.addCommandNode(doc
					.getDocumentElement(), "setActiveFilter");

			filterID = (newActiveFilter != null ? newActiveFilter.getID()
					.toString() : "null");
			cmdElement.setAttribute("filterID", filterID);

			addToOutputQueue(doc, true);
			connectionUser.setSelectedFilterID(filterID);
			connectionUser.save();
		}
	}

	/**
	 * One lock guards the filter, scope rebuilds and the filter timer; it is initialized with the
	 * other fields, before the constructor calls init.
	 */
	private Object filterSync = new Object();

	/**
	 * Swaps the filter and rebuilds the scope in one locked step, so event handlers never see the
	 * new filter paired with the old scope.
	 */
	private void _setActiveFilter(ClientFilter aFilter) {
		synchronized (this.filterSync) {
			if (this.filter != null) {

			}
			this.filter = aFilter;
			this.initJobScope();
		}
	}

	private ClientFilter _getActiveFilter() {
		synchronized (this.filterSync) {
			return this.filter;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#getFreshJobsView(org.w3c.dom.Element)
	 */
	public void getFreshJobsView(Element cmdNode) {
		// Each job child gives a locator that uses its infoJobID for both parts, so it names the
		// info job itself; the map keys drop duplicates, so two children with infoJobID 7 produce
		// one update. Nothing is sent when no job children are found.
		Map idMap = new HashMap();
		JobHandlerInt jh = clientDaemon.getSpooler().getJobHandler();

		NodeList childs = cmdNode.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			Node child = childs.item(i);
			if (child.getNodeName().equals("job")) {
				Element elm = (Element) child;
				String infoJobIDAttr = elm.getAttribute("infoJobID");
				if (infoJobIDAttr != null) {
					idMap.put(
							new JobLocator(new Long(infoJobIDAttr), new Long(
									infoJobIDAttr)), null);
				}
			}
		}

		if (idMap.size() > 0) {

			Document doc = RPCUtil.createMessageDocument();
			Element cmdElement = RPCUtil.addCommandNode(doc
					.getDocumentElement(), "updateJobs");
			List jobsList = new LinkedList();

			Iterator it = idMap.keySet().iterator();
			while (it.hasNext()) {
				jobsList.add(jh.getJob((JobLocator) it.next()));
			}

			Map requestedFields = connectionUser.getRequestedFields();
			JobUtil.addJobNodes(cmdElement, jobsList, requestedFields);

			addToOutputQueue(doc, true);
		}

	}

	/**
	 * @return List List<JobLocator>
	 */
	public List getScopeLocators() {
		// Returns the keys of the scope current at the time of the call; a filter change replaces
		// the scope afterwards.
		return jobScope.getKeys();
	}

	public void onJobSearchFailed(String aSearchID) {
		sendMessage(new JobSearchFailed_CMD(aSearchID), false);
	}

	/**
	 * Finds the page that holds the job's info job, turns follow-last-page off so the page stays
	 * put, and switches to that page. The success message is the page change's runnable, which
	 * currentPageChanged hands to each row update on that page.
	 */
	public void onJobSearchSucced(JobLocator aLocator, String aSearchID) {
		int page = ((PagingScope) jobScope)
				.findPage(aLocator.getInfoJobLocator());
		if (page != -1) {
			this.setJobTableFollowLastPage(false);
			((PagingScope) jobScope).setCurrentPage(page, new Runnable() {
				public void run() {
					sendMessage(new JobSearchSucced_CMD(aLocator, aSearchID),
							false);
				}
			});
		} else {
			log
					.warn("can not find page to set focus for search-result: job->"
							+ aLocator + " search->" + aSearchID);
			onJobSearchFailed(aSearchID);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#setCurrentJobScope(org.w3c.dom.Element)
	 */
	public void setCurrentJobScope(Element cmdNode) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#getCurrentJobScope(org.w3c.dom.Element)
	 */
	public void getCurrentJobScope(Element cmdNode) {
		// Setting the page the scope is already on fires a page change, which sends the whole page
		// again.
		PagingScope pScope = (PagingScope) getJobScope();
		pScope.setCurrentPage(pScope.getCurrentPage(), null);
	}

	/**
	 * @param aLocators
	 * @param aCurrentPage
	 * @param aRunnable
	 */
	private void _sendRequestedJobs(final List aLocators,
			final int aCurrentPage, final Runnable aRunnable) {
		// Runs on its own thread. It stops early once the scope has been replaced or the page has
		// changed, so rows of a page the client has left are not sent. A locator whose job is gone
		// is reported as removed.
		Thread t = new Thread(new Runnable() {
			public void run() {
				JobHandlerInt jh = clientDaemon.getSpooler().getJobHandler();
				ScopeInt currentScope = getJobScope();
				Iterator it = aLocators.iterator();
				while (it.hasNext() && currentScope.equals(getJobScope())
						&& aCurrentPage == ((PagingScope) getJobScope())
								.getCurrentPage()) {
					JobLocator locator = (JobLocator) it.next();
					InfoJob ij = (InfoJob) jh.getJob(locator);
					if (ij != null) {
						addInfoJobUpdatedMessage(ij, aRunnable);
					} else {
						log
								.warn("cant execute _sendRequestedJobs -> job not found job["
										+ locator
										+ "]. job deleted message will be sent.");
						_sendRemoveJob(locator);
					}

				}
			}
		});
		t.setName("RequestedJobsSender@" + t);
		t.start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#setJobTableHeader(org.w3c.dom.Element)
	 */
	public void setJobTableHeader(Element cmdNode) {
		// Only the first columns child is used. Each column's six attributes are stored in a fixed
		// order (name, valuePattern, defaultValue, size, sortPattern, sortAsString), which
		// _sendCurrentJobTableHeader relies on. The user is saved even when no columns child is
		// present.
		NodeList list = cmdNode.getChildNodes();
		String[] columns;
		for (int i = 0, n = list.getLength(); i < n; i++) {
			Node child = list.item(i);

			if (child.getNodeName().equals("columns")) {
				Vector collumnsVector = new Vector();
				NodeList columns1 = child.getChildNodes();
				for (int j = 0, m = columns1.getLength(); j < m; j++) {
					Node col = columns1.item(j);
					if (col.getNodeName().equals("column")) {
						NamedNodeMap attrs = col.getAttributes();

						columns = new String[6];
						columns[0] = attrs.getNamedItem("name").getNodeValue();
						columns[1] = attrs.getNamedItem("valuePattern")
								.getNodeValue();
						columns[2] = attrs.getNamedItem("defaultValue")
								.getNodeValue();
						columns[3] = attrs.getNamedItem("size").getNodeValue();
						columns[4] = attrs.getNamedItem("sortPattern")
								.getNodeValue();
						columns[5] = attrs.getNamedItem("sortAsString")
								.getNodeValue();

						collumnsVector.add(columns);
					}
				}

				connectionUser.setColumns(collumnsVector);
				break;
			}
		}

		connectionUser.save();

	}

	/**
	 * @param cmdNode
	 * @param commandName
	 * @return
	 */
	private Document _getRedirect__ReprintData(Element cmdNode,
			String commandName) {
		// Describes the job named by the first child, which must be a job element: its printer
		// comes from LOCALQUEUE, or JOBPRINTER when that is null; a missing value is written as
		// null in text. Further job children are deep-copied under that job node.
		Document doc = RPCUtil.createMessageDocument();
		Element responseCmd = RPCUtil.addCommandNode(doc.getDocumentElement(),
				commandName);

		NodeList childs = cmdNode.getChildNodes();
		Element jobNode = null;
		Node child = null;
		int n = childs.getLength();
		if (n > 0) {
			child = childs.item(0);
			if (child.getNodeName().equalsIgnoreCase("job")) {
				String jobID = ((Element) child).getAttribute("jobID");
				String infoJobID = ((Element) child).getAttribute("infoJobID");
				SpoolJob sj = spooler.getJobHandler().getJob(
						new JobLocator(new Long(infoJobID), new Long(jobID)));

				jobNode = doc.createElement("job");
				boolean isInfoJob = (sj instanceof InfoJob);
				boolean isJetFormData = ("JETFORM"
						.equalsIgnoreCase(sj.getVar("DATATYPE")));
				String jobPrinter = (sj.getVar("LOCALQUEUE") != null ? sj
						.getVar("LOCALQUEUE") : sj
						.getVar("JOBPRINTER"));
				Integer jobState = sj.getState();

				String pagesNumber = sj.getVar("NUMBERPAGES");

				jobNode.setAttribute("jobID", jobID);
				jobNode.setAttribute("infoJobID", infoJobID);
				jobNode.setAttribute("isInfoJob", String.valueOf(isInfoJob));
				jobNode.setAttribute("isJetForm", String
						.valueOf(isJetFormData));
				jobNode.setAttribute("printer", String.valueOf(jobPrinter));
				jobNode.setAttribute("state", String.valueOf(jobState));
				jobNode.setAttribute("pagesNumber", String
						.valueOf(pagesNumber));

				responseCmd.appendChild(jobNode);
			}

			for (int i = 1; i < n; i++) {
				child = childs.item(i);
				if (child.getNodeName().equalsIgnoreCase("job")) {
					Node clone = doc.importNode(child, true);
					jobNode.appendChild(clone);
				}
			}
		}
		return doc;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#getJobsPreview(org.w3c.dom.Element)
	 */
	public void getJobsPreview(Element cmdNode) {
		// Builds one job entry per job child. Preview is refused with an error key when the job
		// has no SOURCENAME or when NOVIEW is true; otherwise the file is read, cut to the user's
		// maximum view size when that is positive and smaller than the file, and sent as a
		// compressed bin node with its name and data type. The reply is queued with priority.
		Document doc = RPCUtil.createMessageDocument();
		Element responseCmd = RPCUtil.addCommandNode(doc.getDocumentElement(),
				"setJobsPreview");

		Element jobPreviewNode;
		NodeList childs = cmdNode.getChildNodes();
		for (int i = 0, n = childs.getLength(); i < n; i++) {
			Node child = childs.item(i);
			if ("job".equalsIgnoreCase(child.getNodeName())) {

				String jobID = ((Element) child)
						.getAttribute("jobID");
				String ijID = ((Element) child)
						.getAttribute("infoJobID");
				JobLocator locator = new JobLocator(new Long(ijID), new Long(
						jobID));

				String previewAccess = null;
				String fileName = null;
				String dataType = null;
				try {
					previewAccess = spooler.getJobHandler().getJobVariable(
							locator, "NOVIEW");
					fileName = spooler.getJobHandler().getJobVariable(locator,
							"SOURCENAME");
					dataType = spooler.getJobHandler().getJobVariable(locator,
							"DATATYPE");
				} catch (Exception e) {
					log.warn("can't get job's preview details: preview-access, file-name, data-type", e);
				}

				jobPreviewNode = doc.createElement("job");
				jobPreviewNode.setAttribute("jobID", jobID);
				jobPreviewNode.setAttribute("infoJobID", ijID);

				if (fileName == null
						|| (previewAccess != null && previewAccess
								.equalsIgnoreCase("true"))) {
					// no file-name in variable
					// or
					// no preview-access
					Element errNode = doc.createElement("error");
					// The placeholder text is overwritten by setData with one of the two error
					// keys below.
					Text msg = doc.createTextNode("TEXT");

					errNode.appendChild(msg);

					if (fileName == null) {
						msg.setData("error.noPreviewFailedToLoadData");
					} else {
						msg.setData("error.noPreviewAccessDenied");
					}

					jobPreviewNode.appendChild(errNode);
				} else {
					FileInputStream fin = null;
					ByteArrayOutputStream bout = null;
					try {
						File previewFile = new File(fileName);
						fin = new FileInputStream(fileName);
						bout = new ByteArrayOutputStream();

						// copy bytes to the output-stream
						if (connectionUser.getMaxViewSize() > 0
								&& previewFile.length() > connectionUser
										.getMaxViewSize()) {
							Files.copy(fin, bout, connectionUser
									.getMaxViewSize());
						} else {
							Files.copy(fin, bout);
						}
						// copy bytes to the output-stream

						Element binNode = DOM
								.createCompressedBinaryNode(doc,
										"bin", bout
												.toByteArray(),
										"Cp1252");

						binNode.setAttribute("fileName", fileName);
						binNode.setAttribute("dataType", dataType);
						jobPreviewNode.appendChild(binNode);

					} catch (Exception e) {
						log.error("can not read preview file: " + e);
						Element errNode = doc.createElement("error");
						Text msg = doc.createTextNode("TEXT");
						msg.setData("error.noPreviewFailedToLoadData");
						errNode.appendChild(msg);
						jobPreviewNode.appendChild(errNode);
					} finally {
						try {
							if (fin != null) {
								fin.close();
							}
						} catch (Exception e1) {
							log.error("can't close stream", e1);
						}

						try {
							if (bout != null) {
								bout.close();
							}
						} catch (Exception e1) {
							log.error("can't close stream", e1);
						}
					}
				}
				responseCmd.appendChild(jobPreviewNode);
			}
		}
		addToOutputQueue(doc, true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#setJobsPreview(org.w3c.dom.Element)
	 */
	public void setJobsPreview(Element cmdNode) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#setVersionData(org.w3c.dom.Element)
	 */
	public void setVersionData(Element cmdNode) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#getVersionData(org.w3c.dom.Element)
	 */
	public void getVersionData(Element cmdNode) {
		Document doc = RPCUtil.createMessageDocument();
		Element lhNode = doc.getDocumentElement();
		Element cmdElement = RPCUtil.addCommandNode(lhNode, "setVersionData");

		String serverVersion = OMSSpoolerVersion.getVersion();
		cmdElement.setAttribute("version", serverVersion);

		cmdElement.setAttribute(XMLNamespace.API_VERSION_ATTR, OMSSpoolerVersion.getSwingApiVersion());

		// This fixed text is always reported as the dialect.
		String dbDialect = ("OMS-CORE" + " : " + "FileSystem");
		cmdElement.setAttribute("dbDialect", dbDialect);

		addToOutputQueue(doc, true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#getJobTableHeader(org.w3c.dom.Element)
	 */
	public void getJobTableHeader(Element cmdNode) {
		this._sendCurrentJobTableHeader();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#addJobTableHeaderColumn(org.w3c.dom.Element)
	 */
	public void addJobTableHeaderColumn(Element cmdNode) {
		// Each new column is inserted right after the column named by previousColumnName, or at
		// the end when that name is not found. Example: with Job, Size, State and previous Size,
		// the new column goes to index 2. Added columns always get size -1 and are echoed back to
		// the client.
		List headerSettings = connectionUser.getColumns();
		List addedColumns = new ArrayList();

		if (cmdNode.hasChildNodes()) {
			NodeList childs = cmdNode.getChildNodes();

			for (int i = 0; i < childs.getLength(); i++) {
				Node child = childs.item(i);
				if (child instanceof Element
						&& child.getNodeName().equals("column")) {
					String prevName = ((Element) child)
							.getAttribute("previousColumnName");
					String name = ((Element) child).getAttribute("name");
					String defaultValue = ((Element) child)
							.getAttribute("defaultValue");
					String valuePattern = ((Element) child)
							.getAttribute("valuePattern");
					String sortPattern = ((Element) child)
							.getAttribute("sortPattern");
					String sortAsString = ((Element) child)
							.getAttribute("sortAsString");

					String size = "-1";
					// calculate add index
					int addIndex = headerSettings.size();
					for (int j = 0; j < headerSettings.size(); j++) {
						String column[] = (String[]) headerSettings.get(j);
						if (prevName.equals(column[0])) {
							addIndex = j + 1;
							break;
						}
					}
					// calculate add index

					connectionUser.addColumn(addIndex, name, valuePattern,
							defaultValue, size, sortPattern, sortAsString);
					addedColumns.add(new String[] { prevName, name,
							valuePattern, defaultValue, size, sortPattern,
							sortAsString });
				}
			}
			connectionUser.save();
		}

		if (addedColumns.size() > 0) {
			// send added columns
			Document doc = RPCUtil.createMessageDocument();
			Element lhNode = doc.getDocumentElement();
			Element cmdElement = RPCUtil.addCommandNode(lhNode,
					"addJobTableHeaderColumn");
			Iterator it = addedColumns.iterator();
			while (it.hasNext()) {
				String c[] = (String[]) it.next();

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
			// send added columns
			addToOutputQueue(doc, true);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#updateJobTableHeaderColumn(org.w3c.dom.Element)
	 */
	public void updateJobTableHeaderColumn(Element cmdNode) {
		// Replaces a column by name at the same position, so the order is kept; unknown names are
		// ignored. The user is saved and the client told only when at least one column matched.
		List headerSettings = connectionUser.getColumns();
		List updatedColumns = new ArrayList();

		if (cmdNode.hasChildNodes()) {
			NodeList childs = cmdNode.getChildNodes();

			for (int i = 0; i < childs.getLength(); i++) {
				Node child = childs.item(i);
				if (child instanceof Element
						&& child.getNodeName().equals("column")) {
					String name = ((Element) child).getAttribute("name");
					String defaultValue = ((Element) child)
							.getAttribute("defaultValue");
					String valuePattern = ((Element) child)
							.getAttribute("valuePattern");
					String size = ((Element) child).getAttribute("size");
					String sortPattern = ((Element) child)
							.getAttribute("sortPattern");
					String sortAsString = ((Element) child)
							.getAttribute("sortAsString");

					for (int j = 0; j < headerSettings.size(); j++) {
						String column[] = (String[]) headerSettings.get(j);
						if (name.equals(column[0])) {
							connectionUser.removeColumn(j);

							connectionUser.addColumn(j, name, valuePattern,
									defaultValue, size, sortPattern,
									sortAsString);
							updatedColumns.add(new String[] { name,
									valuePattern, defaultValue, size,
									sortPattern, sortAsString });
							break;
						}
					}
				}
			}
		}

		if (updatedColumns.size() > 0) {
			// save user
			connectionUser.save();

			Document doc = RPCUtil.createMessageDocument();
			Element lhNode = doc.getDocumentElement();
			Element cmdElement = RPCUtil.addCommandNode(lhNode,
					"updateJobTableHeaderColumn");
			Iterator it = updatedColumns.iterator();
			while (it.hasNext()) {
				String c[] = (String[]) it.next();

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

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#removeJobTableHeaderColumn(org.w3c.dom.Element)
	 */
	public void removeJobTableHeaderColumn(Element cmdNode) {
		// A column is removed only while the user has more than one, checked through getColumns
		// before each removal, so the table keeps at least one column.
		List headerSettings = connectionUser.getColumns();
		List removedColumns = new ArrayList();
		;
		if (cmdNode.hasChildNodes()) {
			NodeList childs = cmdNode.getChildNodes();

			for (int i = 0; i < childs.getLength(); i++) {
				Node child = childs.item(i);
				if (child instanceof Element
						&& child.getNodeName().equals("column")) {
					String name = ((Element) child).getAttribute("name");
					if (connectionUser.getColumns().size() > 1) {
						for (int j = 0; j < headerSettings.size(); j++) {
							String column[] = (String[]) headerSettings.get(j);
							if (name.equals(column[0])) {
								connectionUser.removeColumn(j);
								removedColumns.add(name);
								break;
							}
						}
					}
				}
			}
		}

		if (removedColumns.size() > 0) {
			connectionUser.save();
			Document doc = RPCUtil.createMessageDocument();
			Element lhNode = doc.getDocumentElement();
			Element cmdElement = RPCUtil.addCommandNode(lhNode,
					"removeJobTableHeaderColumn");
			Iterator it = removedColumns.iterator();
			while (it.hasNext()) {

				String name = (String) it.next();

				Element columnElement = doc.createElement("column");
				columnElement.setAttribute("name", name);

				cmdElement.appendChild(columnElement);
			}
			addToOutputQueue(doc, true);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.command.CommandProcessorInt#moveJobTableHeaderColumn(org.w3c.dom.Element)
	 */
	public void moveJobTableHeaderColumn(Element cmdNode) {

	}

	/**
	 * @param flagValue
	 */
	public void setJobTableFollowLastPage(boolean flagValue) {
		// The client is told the value read back from the scope after the change, not the value
		// that was requested.
		PagingScope scope = (PagingScope) getJobScope();
		scope.setFollowLastPage(flagValue, null);
		sendMessage(
				new SetFollowLastPage_CMD(scope.isFollowLastPage()), false);
	}

	public void navigateJobTableToNextPage() {
		PagingScope s = (PagingScope) getJobScope();
		// Range handling for the new page number is left to PagingScope.
		s.setCurrentPage(s.getCurrentPage() + 1, null);
	}

	public void navigateJobTableToPrevPage() {
		PagingScope s = (PagingScope) getJobScope();
		s.setCurrentPage(s.getCurrentPage() - 1, null);
	}

	public void navigateJobTableToFirstPage() {
		PagingScope s = (PagingScope) getJobScope();
		s.setCurrentPage(0, null);
	}

	public void navigateJobTableToLastPage() {
		PagingScope s = (PagingScope) getJobScope();
		s.setCurrentPage(s.getLastPage(), null);
	}

	/**
	 * @param aPageNumber
	 */
	public void setJobTableCurrentPage(int aPageNumber) {
		// Follow-last-page is turned off first, so new jobs can't move the table away from the
		// requested page.
		this.setJobTableFollowLastPage(false);
		((PagingScope) getJobScope()).setCurrentPage(aPageNumber, null);
	}

	/**
	 * @param aInfoJob
	 */
	private void _sendAddJob(InfoJob aInfoJob) {
		// Skipped before a user is attached or when the job is null, because the requested fields
		// come from the user.
		if (connectionUser != null && aInfoJob != null) {
			Document doc = RPCUtil.createMessageDocument();
			Element cmdElement = RPCUtil.addCommandNode(doc
					.getDocumentElement(), "addJobs");
			Map requestedFields = connectionUser.getRequestedFields();
			JobUtil.addJobNode(cmdElement, aInfoJob, requestedFields);
			addToOutputQueue(doc, true);
		}
	}

	/**
	 * @param aJobLocator
	 */
	private void _sendRemoveJob(JobLocator aJobLocator) {
		// Only the job ID is sent, not the info-job ID.
		Document doc = RPCUtil.createMessageDocument();
		Element cmdElement = RPCUtil.addCommandNode(doc.getDocumentElement(),
				"removeJobs");

		Element jobNode = doc.createElement("job");
		cmdElement.appendChild(jobNode);
		jobNode.setAttribute("id", aJobLocator.getJobID().toString());
		addToOutputQueue(doc, true);
	}

	/**
	 * @param aLocator
	 * @throws Exception
	 */
	private void doSendUpdateJob(JobLocator aLocator) throws Exception {
		// Fetches the job again at send time; a job deleted in the meantime produces no message.
		if (connectionUser != null) {
			SpoolJob job = spooler.getJobHandler().getJob(aLocator);
			if (job != null) {
				Document doc = RPCUtil.createMessageDocument();
				Element cmdElement = RPCUtil.addCommandNode(doc
						.getDocumentElement(), "updateJobs");

				Map requestedFields = connectionUser.getRequestedFields();
				JobUtil.addJobNode(cmdElement, job, requestedFields);
				addToOutputQueue(doc, true);
			}
		}
	}

	/**
	 * @param idList
	 *            List<JobLocator>
	 */
	public static void addIgnoreIDs(List idList) {
		// Static and shared by all connections; filled and emptied around a scope clear so that
		// every connection's event handlers skip those jobs.
		synchronized (ignoredJobIDs) {
			Iterator it = idList.iterator();
			while (it.hasNext()) {
				ignoredJobIDs.put(it.next(), null);
			}
		}
	}

	/**
	 * @param idList
	 *            List<JobLocator>
	 */
	public static void removeIgnoreIDs(List idList) {
		synchronized (ignoredJobIDs) {
			Iterator it = idList.iterator();
			while (it.hasNext()) {
				ignoredJobIDs.remove(it.next());
			}
		}
	}

	/**
	 * @param key
	 * @return boolean
	 */
	public static boolean isIDIgnored(Object key) {
		synchronized (ignoredJobIDs) {
			return ignoredJobIDs.containsKey(key);
		}
	}

	/**
	 * A user with no columns (or no user at all) gets four default columns: Job, Size, State and
	 * Sent. For a user with an empty list, the defaults are added to the list returned by
	 * getColumns.
	 */
	private void _sendCurrentJobTableHeader() {
		Document doc = RPCUtil.createMessageDocument();
		Element lhNode = doc.getDocumentElement();
		Element cmdElement = RPCUtil.addCommandNode(lhNode, "setJobTableHeader");
		Element columnsNode = lhNode.getOwnerDocument().createElement("columns");
		cmdElement.appendChild(columnsNode);

		List headerSettings = (connectionUser == null ? new Vector()
				: connectionUser.getColumns());
		if (headerSettings.size() <= 0) {
			headerSettings.add(new String[] { "Job", "@showname.", "NA", "25",
					"@showname", "true" });
			headerSettings.add(new String[] { "Size", "@size.", "NA", "25",
					"@size.", "true" });
			headerSettings.add(new String[] { "State", "@state.", "NA", "25",
					"@state.", "true" });
			headerSettings.add(new String[] { "Sent", "@sent.", "NA", "25",
					"@sent.", "true" });
		}

		Iterator it = headerSettings.iterator();
		while (it.hasNext()) {
			String column[] = (String[]) it.next();
			Element columnElement = lhNode.getOwnerDocument().createElement(
					"column");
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
	 * @param aLocator
	 */
	private void addToIgnoreList(JobLocator aLocator) {
		// Bounded: adding the 301st entry trims the oldest entries until 150 remain.
		synchronized (ignoreList) {
			ignoreList.add(aLocator);
			if (ignoreList.size() > 300) {
				while (ignoreList.size() > 150) {
					ignoreList.remove(0);
				}
			}
		}
	}

	/**
	 * @param aLocator
	 * @return boolean
	 */
	private boolean isInIgnoreList(JobLocator aLocator) {
		synchronized (ignoreList) {
			return ignoreList.contains(aLocator);
		}
	}

	/**
	 * @return String
	 */
	public String getLoginName() {
		return ((userDescriptor != null) ? userDescriptor
				.getUserName() : null);
	}

	public String getPassword() {
		return null;
	}

	/**
	 * Static list of connections that receive broadcasts; its lock also guards the lazy creation
	 * of the broadcast queue.
	 */
	private static List broadcastConnections = new ArrayList();

	public static int getBroadcastConnectionsNumber() {
		synchronized (broadcastConnections) {
			return broadcastConnections.size();
		}
	}

	public static void addBroadcastConnection(Connection c) {
		synchronized (broadcastConnections) {
			broadcastConnections.add(c);
		}
	}

	public static void removeBroadcastConnection(Connection c) {
		synchronized (broadcastConnections) {
			broadcastConnections.remove(c);
		}
	}

	public static void resetBroadcastConnection() {
		synchronized (broadcastConnections) {
			broadcastConnections.clear();
		}
	}

	private static InvocationQueue broadcastInvocationQueue;

	/**
	 * Creates the shared broadcast queue on first use, with its batch settings read from
	 * configuration. The runnable copies the connection list when it runs, not when it is
	 * submitted, so it reaches the connections registered at that time. A failure on one
	 * connection is logged and does not stop the others.
	 */
	public static void broadcastMessage(Object aKey, final Object aMessage) {
		synchronized (broadcastConnections) {
			if (broadcastInvocationQueue == null) {
				int batchSize = Config.getIntProperty(
						"spooler.connection.broadcast.batch", 50);
				int batchDelay = Config.getIntProperty(
						"spooler.connection.broadcast.delay", 2000);
				broadcastInvocationQueue = new InvocationQueue(
						"broadcast messages", batchSize, batchDelay);
				broadcastInvocationQueue.start();
			}

			broadcastInvocationQueue.invoke(aKey, new Runnable() {
				public void run() {
					List clone = null;
					synchronized (broadcastConnections) {
						clone = new ArrayList(broadcastConnections);
					}
					Iterator ti = clone.iterator();
					while (ti.hasNext()) {
						try {
							((Connection) ti.next()).sendMessage(aMessage);
						} catch (Exception e) {
							log.error("can't broadcast message", e);
						}
					}
				}
			});
		}
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	private void setUp() {
		// Started before the first read, so replies queued while the first command is handled have
		// a consumer.
		this.sendThread = new Thread("sendThread") {
			public void run() {
				try {
					flushOutputQueue();
				} catch (Exception e) {
					log.error("unexpected error in document-flush call", e);
				}
			}
		};
		this.sendThread.start();
	}

	private void forceIOClose() {
		this.closeSilently(this.in);
		this.closeSilently(this.out);
		this.closeSilently(this.client);
	}

	/**
	 * @param aCloseable
	 */
	private void closeSilently(Closeable aCloseable) {
		// Any Throwable from close is ignored, so a failing stream can't stop the remaining closes
		// in forceIOClose.
		try {
			aCloseable.close();
		} catch (Throwable t) {
			// do nothing
		}
	}

	/**
	 * Wakes the send thread so it sees the stop flag, cancels scope loading, runs the full
	 * shutdown, and finally discards any messages still queued.
	 */
	private void tearDown() {
		// **** release sender ****

		synchronized (this.outputQueue) {

			this.outputQueue.notify();
		}

		if (this.jobScope != null) {
			this.spooler.getJobHandler().cancelJobScopeLoading(this.jobScope);
		}
		this.clientDaemon.removeConnection(this);
		this.shutdownConnection();

		synchronized (this.outputQueue) {
			this.outputQueue.clear();
		}
	}

	/**
	 * @param source
	 * @param searchStr
	 * @return index of the first occurrence of searchStr's bytes in source,
	 *         or -1
	 */
	public int indexOf(byte[] source, String searchStr) {
		// Byte-level search for the end token in raw compressed data, which can't be safely
		// decoded as text. Example: the bytes of ab</Command> give 2; an empty search string gives
		// 0; no match gives -1. The search string is encoded with the platform default charset.
		int sourceCount = source.length;
		int sourceOffset = 0;
		int fromIndex = 0;
		int targetOffset = 0;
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
		int max = sourceOffset + (sourceCount - targetCount);

		for (int i = sourceOffset + fromIndex; i <= max; i++) {
			// Look for first character.
			if (source[i] != first) {
				while (++i <= max && source[i] != first)
					;
			}

			// Found first character, now look at the rest of the target
			if (i <= max) {
				int j = i + 1;
				int end = j + targetCount - 1;
				for (int k = targetOffset + 1; j < end
						&& source[j] == target[k]; j++, k++)
					;

				if (j == end) {
					// Found whole string.
					return i - sourceOffset;
				}
			}
		}
		return -1;
	}

	public void changeCurrentUserPassword(String aOldPassword,
			String aNewPassword) throws Exception {
		// The change goes through the user-service synchronizer, using the locator of the
		// logged-in user.
		UserDescriptor current = getUserDescriptor();
		if (current != null) {
			spooler.getUserServiceSynchronizer().changeUserPassword(
					current.getLocator(), aOldPassword, aNewPassword);
		} else {
			throw new RuntimeException(
					"password can't be changed for unknown user -> userdescriptor == null");
		}
	}

	/**
	 * @return userDescriptor
	 */
	public UserDescriptor getUserDescriptor() {
		return userDescriptor;
	}

	/**
	 * @param aDescriptor
	 */
	private void setUserDescriptor(UserDescriptor aDescriptor) {
		// The field is assigned before sending, so sending a null descriptor is dropped by
		// addToOutputQueue; userDeleted therefore also sends a forced LoginFailed.
		this.userDescriptor = aDescriptor;
		sendMessage(new SetUserDescriptor_CMD(aDescriptor));
	}

	// user-section-start

	/**
	 * @return String
	 */
	public String getHostAddress() {
		return this.client.getInetAddress().getHostAddress();
	}

	// user-section-start

	// generic-messages-section-start
	/**
	 * @param aElement
	 */
	private void processGenericMessage(Element aElement) {

		// There is no login gate here: the security service receives the descriptor even when it
		// is null, together with the host address and the decoded message. A refusal is answered
		// with a forced AccessDenied; any other failure is logged with the message class when
		// known.
		UserDescriptor user = getUserDescriptor();
		String host = getHostAddress();

		Object message = null;
		try {

			message = getMessage(aElement);

			// **** check access ****
			spooler.getSecurityService().checkAccess(user, host, message);
			// **** process message ****
			processMessage(message);

		} catch (OMSSecurityExcepton e) {
			// **** access failed reason ****
			sendMessageForced(new AccessDenied_CMD(e.getMessage()));

		} catch (Throwable t) {
			String logMessage = "can't process message";
			if (message != null) {
				logMessage += (": " + message.getClass().getName());
			}

			log.error(logMessage, t);
		}
	}

	/**
	 * @param aElement
	 * @return Object
	 */
	private Object getMessage(Element aElement) throws Exception {
		// The first child of the generic-message element is turned back into XML text and decoded
		// by the serializer into a command object.
		return getSerializer().fromXML(
				DOM.toString((Element) aElement.getFirstChild()));
	}

	/**
	 * @return AbstractSerializer
	 */
	private AbstractSerializer getSerializer() {
		// Created on first use and then reused for both decoding and encoding.
		if (serializer == null) {
			serializer = new XStreamSerializer();
		}
		return serializer;
	}

	/**
	 * @param aMessage
	 */
	public void processMessage(Object aMessage) throws Exception {
		if (aMessage != null) {
			// The processor is chosen by the message's class, as registered in
			// createMessageProcessor.
			genericMessageProcessor.processMessage(aMessage);
		} else {
			throw new IllegalArgumentException("message can't be NULL");
		}
	}

	/**
	 * @param aMessage
	 */
	private void sendMessageForced(Object aMessage) {
		// Forced messages skip the login check and are queued with priority; they are used for
		// login replies and access refusals.
		sendMessageForced(aMessage, true);
	}

	/**
	 * @param aMessage
	 * @param aLIFO
	 */
	private void sendMessageForced(Object aMessage, boolean aLIFO) {
		try {
			addToOutputQueueForced(createGenericMessage(aMessage), aLIFO);
		} catch (Exception e) {
			log.error("can't send forced message: "
					+ aMessage.getClass().getName(), e);
		}
	}

	/**
	 * @param aMessage
	 */
	public void sendMessage(Object aMessage) {
		// Plain sends are queued with priority by default and are dropped until a user is logged
		// in.
		this.sendMessage(aMessage, true);
	}

	/**
	 * @param aMessage
	 * @param aLIFO
	 */
	public void sendMessage(Object aMessage, boolean aLIFO) {
		try {
			addToOutputQueue(createGenericMessage(aMessage), aLIFO);
		} catch (Exception e) {
			log.error("can't send message: " + aMessage.getClass().getName(), e);
		}
	}

	/**
	 * @param aMessage
	 * @return String
	 */
	private String createGenericMessage(Object aMessage) {
		// Wraps the serialized object in a generic-message element; the string queue path then
		// adds the XML declaration and the Data root around it.
		if (aMessage != null) {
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
		} else {
			throw new IllegalArgumentException("message can't be NULL");
		}
	}

	// generic-messages-section-start

	/**
	 * @return String
	 */
	public String toString() {
		// Used in the reader thread's name, so it shows the hash code and client address.
		StringBuffer sb = new StringBuffer(String.valueOf(hashCode()));
		sb.append("{").append(
				(client != null ? client.getInetAddress().toString() : "null"))
				.append("}");
		return sb.toString();
	}

	/**
	 * @return GenericMessageProcessor
	 */
	private GenericMessageProcessor createMessageProcessor() {
		// Maps each command class to the processor that handles it; each processor is given this
		// connection. One search processor instance is registered for both find and stop-search.
		GenericMessageProcessor p = new GenericMessageProcessor();

		// create processors

		p.addProcessor(LogUserAction_CMD.class,
				new LogUserAction_CMD_Processor(this));
		p.addProcessor(GetServerName_CMD.class,
				new GetServerName_CMD_Processor(this));
		p.addProcessor(GetHTTPServiceConfiguration_CMD.class,
				new GetHTTPServiceConfiguration_CMD_Processor(this));

		p.addProcessor(StartPrinterImport_CMD.class,
				new StartPrinterImport_CMD_Processor(this));
		p.addProcessor(CancelPrinterImport_CMD.class,
				new CancelPrinterImport_CMD_Processor(this));

		p.addProcessor(ChangeAdminPassword_CMD.class,
				new ChangeAdminPassword_CMD_Processor(this));

		p.addProcessor(GetNextFilterID_CMD.class,
				new GetNextFilterID_CMD_Processor(this));

		p.addProcessor(GetUserDescriptor_CMD.class,
				new GetUserDescriptor_CMD_Processor(this));
		p.addProcessor(ChangeUserPassword_CMD.class,
				new ChangeUserPassword_CMD_Processor(this));

		p.addProcessor(SetCurrentPage_CMD.class,
				new SetCurrentPage_CMD_Processor(this));
		p.addProcessor(SetFollowLastPage_CMD.class,
				new SetFollowLastPage_CMD_Processor(this));
		p.addProcessor(AbortJobs_CMD.class, new AbortJobs_CMD_Processor(this));
		p.addProcessor(DeleteJobs_CMD.class, new DeleteJobs_CMD_Processor(this));
		p.addProcessor(DeleteAllJobs_CMD.class,
				new DeleteAllJobs_CMD_Processor(this));
		p.addProcessor(RepeatJobs_CMD.class,
				new RepeatJobs_CMD_Processor(this));
		p.addProcessor(RedirectJobs_CMD.class,
				new RedirectJobs_CMD_Processor(this));
		p.addProcessor(GetPreviewJobsURL_CMD.class,
				new GetPreviewJobsURL_CMD_Processor(this));
		p.addProcessor(GetJobHomeProperty_CMD.class,
				new GetJobHomeProperty_CMD_Processor(this));
		p.addProcessor(GetJobsProperty_CMD.class,
				new GetJobsProperty_CMD_Processor(this));
		p.addProcessor(GetRedirectJobsData_CMD.class,
				new GetRedirectJobsData_CMD_Processor(this));
		p.addProcessor(GetRepeatJobsData_CMD.class,
				new GetRepeatJobsData_CMD_Processor(this));
		p.addProcessor(SetJobsMarkerVariable_CMD.class,
				new SetJobsMarkerVariable_CMD_Processor(this));

		SearchJobProcessor searchProcessor = new SearchJobProcessor(this);
		p.addProcessor(FindJob_CMD.class, searchProcessor);
		p.addProcessor(StopJobSearch_CMD.class, searchProcessor);

		p.addProcessor(GetPrintersList_CMD.class,
				new GetPrintersList_CMD_Processor(this));
		p.addProcessor(CreatePrinter_CMD.class,
				new CreatePrinter_CMD_Processor(this));
		p.addProcessor(DeletePrinter_CMD.class,
				new DeletePrinter_CMD_Processor(this));
		p.addProcessor(DeleteAllPrinters_CMD.class,
				new DeleteAllPrinters_CMD_Processor(this));
		p.addProcessor(UpdatePrinter_CMD.class,
				new UpdatePrinter_CMD_Processor(this));
		p.addProcessor(RedirectPrinter_CMD.class,
				new RedirectPrinter_CMD_Processor(this));
		p.addProcessor(SetPrinterRedirected_CMD.class,
				new SetPrinterRedirected_CMD_Processor(this));
		p.addProcessor(SetPrinterPaused_CMD.class,
				new SetPrinterPaused_CMD_Processor(this));
		p.addProcessor(ResetDeliveryProblemTimeout_CMD.class,
				new ResetDeliveryProblemTimeout_CMD_Processor(this));

		p.addProcessor(OpenQueueView_CMD.class,
				new OpenQueueView_CMD_Processor(this));
		p.addProcessor(CloseQueueView_CMD.class,
				new CloseQueueView_CMD_Processor(this));

		p.addProcessor(GetPrinterInfo_CMD.class,
				new GetPrinterInfo_CMD_Processor(this));
		p.addProcessor(GetPrinterDisplayInfo_CMD.class,
				new GetPrinterDisplayInfo_CMD_Processor(this));
		p.addProcessor(MoveQueueItemTop_CMD.class,
				new MoveQueueItemTop_CMD_Processor(this));
		p.addProcessor(MoveQueueItemBottom_CMD.class,
				new MoveQueueItemBottom_CMD_Processor(this));
		p.addProcessor(MoveQueueItemUp_CMD.class,
				new MoveQueueItemUp_CMD_Processor(this));
		p.addProcessor(MoveQueueItemDown_CMD.class,
				new MoveQueueItemDown_CMD_Processor(this));

		return p;
	}

	// generic-messages-section-end

	// user-service-listener-methods-start
	/*
	 * (non-Javadoc)
	 * 
	 * @see de.welreren.spooler.user.UserServiceListenerInt#userAdded(de.welreren.user.UserDescriptor)
	 */
	public void userAdded(UserDescriptor aProfile) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.welreren.spooler.user.UserServiceListenerInt#userUpdated(de.welreren.user.UserDescriptor)
	 */
	public void userUpdated(UserDescriptor aProfile) {
		try {

			// **** update current user-descriptor ****
			UserDescriptor d = getUserDescriptor();
			// Only an update to the logged-in user's own descriptor is passed on to the client.
			if (d != null && d.getLocator().equals(aProfile.getLocator())) {
				setUserDescriptor(aProfile);
			}
			// **** update current user-descriptor ****
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.welreren.spooler.user.UserServiceListenerInt#userPasswordUpdated(de.welreren.user.UserDescriptor)
	 */
	public void userPasswordUpdated(UserDescriptor aProfile) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.welreren.spooler.user.UserServiceListenerInt#userXMLUpdated(java.lang.String)
	 */
	public void userXMLUpdated(String aUser) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.welreren.spooler.user.UserServiceListenerInt#userDeleted(de.welreren.user.UserDescriptor)
	 */
	public void userDeleted(UserDescriptor aProfile) {
		// Deleting the logged-in user clears the descriptor without closing the socket. From then
		// on, plain messages are dropped and lh or named commands other than getUser are refused
		// until the next login.
		try {

			// **** update current user-descriptor ****
			UserDescriptor d = getUserDescriptor();
			if (d != null && d.getLocator().equals(aProfile.getLocator())) {
				// **** send user-not-logged-in-message ****
				setUserDescriptor(null);
				sendMessageForced(new LoginFailed_CMD());
				// **** send user-not-logged-in-message ****
			}
			// **** update current user-descriptor ****
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	// user-service-listener-methods-end

	// info-job-event-listener-methods-start
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.workflow.event.InfoJobEventListenerInt#infoJobCreated(com.lh.spooler.InfoJob)
	 */
	public void infoJobCreated(InfoJob aInfoJob) {
		// Jobs that are ignored, either globally or by this connection, don't enter the scope, but
		// the navigation counters are refreshed either way, because the overall job count changes.
		JobLocator locator = aInfoJob.getJobLocator();
		if (!isIDIgnored(locator) && !isInIgnoreList(locator)) {
			getJobScope().addItem(locator, aInfoJob);
		}
		addJobTableNavigationMessage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.workflow.event.InfoJobEventListenerInt#infoJobCommited(com.lh.spooler.InfoJob)
	 */
	public void infoJobCommited(InfoJob aInfoJob) {
		// A commit is handled as an update in which the info job is also the changed job.
		infoJobUpdated(aInfoJob, aInfoJob);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.workflow.event.InfoJobEventListenerInt#infoJobUpdated(com.lh.spooler.InfoJob,
	 *      com.lh.spooler.SpoolJob)
	 */
	public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob) {
		JobLocator locator = aInfoJob.getJobLocator();
		if (!isIDIgnored(locator) && !isInIgnoreList(locator)) {
			getJobScope().updateItem(locator, aInfoJob);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.workflow.event.InfoJobEventListenerInt#infoJobStateUpdated(com.lh.spooler.InfoJob,
	 *      com.lh.spooler.SpoolJob, java.lang.Integer, java.lang.Integer)
	 */
	public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob,
			Integer aOldState, Integer aNewState) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lh.spooler.workflow.event.InfoJobEventListenerInt#infoJobDeleted(com.lh.spooler.InfoJob)
	 */
	public void infoJobDeleted(InfoJob aInfoJob) {
		JobLocator locator = aInfoJob.getJobLocator();
		if (!isIDIgnored(locator) && !isInIgnoreList(locator)) {
			getJobScope().removeItem(locator);
		}
		addJobTableNavigationMessage();
	}

	// info-job-event-listener-methods-end

	// printer-queue-methods-start

	private Map printerQueueMap = new HashMap();

	/**
	 * The key joins the printer locator's text and the dialog ID with a colon, so the same printer
	 * open in two dialogs has two separate views.
	 */
	private Object getMapKey(AbstractQueueCommand aCommand) {
		return (aCommand.getPrinterLocator().toString() + ":" + aCommand
				.getDialogID());
	}

	/**
	 * @param aCommand
	 */
	public void refreshPrinterDisplayInfo(GetPrinterDisplayInfo_CMD aCommand) {
		// The view is looked up under the map lock, but the refresh runs on a new thread, so a
		// slow printer query holds neither the lock nor the reader.
		synchronized (printerQueueMap) {
			Object key = getMapKey(aCommand);
			final PrinterQueueView result = (PrinterQueueView) printerQueueMap
					.get(key);
			if (result != null) {

				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							result.refreshPrinterState();
						} catch (Exception e) {
							log.error("can't refresh printer's state", e);
						}
					}
				});
				t.setName("RefreshPrinterDisplayInfo@" + t.hashCode());
				t.start();
			}
		}
	}

	/**
	 * @param aCommand
	 */
	public void openQueueView(OpenQueueView_CMD aCommand) {
		// An existing view under the same key is closed first; the nested lock is already held,
		// and Java locks are reentrant. The new view is stored before it starts.
		synchronized (printerQueueMap) {
			Object key = getMapKey(aCommand);

			PrinterQueueView view = (PrinterQueueView) printerQueueMap
					.get(key);
			if (view != null) {
				// close queue if already opened
				closeQueueView(new CloseQueueView_CMD(aCommand
						.getPrinterLocator(), aCommand.getDialogID()));
			}

			// open queue
			view = new PrinterQueueView(this, aCommand.getPrinterLocator(),
					aCommand.getDialogID());
			printerQueueMap.put(key, view);
			view.start();
		}
	}

	/**
	 * @param aCommand
	 */
	public void closeQueueView(CloseQueueView_CMD aCommand) {
		synchronized (printerQueueMap) {
			Object key = getMapKey(aCommand);
			PrinterQueueView result = (PrinterQueueView) printerQueueMap
					.remove(key);
			if (result != null) {
				result.stop();
			}
		}
	}

	/**
	 * Called during shutdown, so no view keeps running after the socket is closed.
	 */
	private void closeAllQueueViews() {
		synchronized (printerQueueMap) {
			Iterator it = printerQueueMap.values().iterator();
			while (it.hasNext()) {
				((PrinterQueueView) it.next()).stop();
			}
			printerQueueMap.clear();
		}
	}

	/**
	 * @param aCommand
	 */
	public void movePrinterQueueItem(MoveQueueItemTop_CMD aCommand)
			throws Exception {
		// The four overloads are picked by command type; each one hands both locators to the
		// printer manager's matching move.
		spooler.getPrinterManager().moveJobTop(aCommand.getPrinterLocator(),
				aCommand.getJobLocator());
	}

	/**
	 * @param aCommand
	 */
	public void movePrinterQueueItem(MoveQueueItemBottom_CMD aCommand)
			throws Exception {
		spooler.getPrinterManager().moveJobBottom(aCommand.getPrinterLocator(),
				aCommand.getJobLocator());
	}

	/**
	 * @param aCommand
	 */
	public void movePrinterQueueItem(MoveQueueItemUp_CMD aCommand)
			throws Exception {
		spooler.getPrinterManager().moveJobUp(aCommand.getPrinterLocator(),
				aCommand.getJobLocator());
	}

	/**
	 * @param aCommand
	 */
	public void movePrinterQueueItem(MoveQueueItemDown_CMD aCommand)
			throws Exception {
		spooler.getPrinterManager().moveJobDown(aCommand.getPrinterLocator(),
				aCommand.getJobLocator());
	}

	// printer-queue-methods-end

	private static byte[] getDataTagCloseBytes() throws Exception {
		// Concurrent first calls may each build the array, and every build gives the same UTF-8
		// bytes.
		if (DATA_TAG_CLOSE_BYTES == null) {
			DATA_TAG_CLOSE_BYTES = new String("</Data>")
					.getBytes("UTF-8");
		}
		return DATA_TAG_CLOSE_BYTES;
	}

	private static byte[] getXMLHeaderBytes() throws Exception {
		// Built lazily from the same declaration text that addToOutputQueueForced writes in front
		// of string entries.
		if (XML_HEADER_BYTES == null) {
			XML_HEADER_BYTES = new String("<?xml version = \"1.0\" encoding=\"UTF-8\"?>")
					.getBytes("UTF-8");
		}
		return XML_HEADER_BYTES;
	}

}
