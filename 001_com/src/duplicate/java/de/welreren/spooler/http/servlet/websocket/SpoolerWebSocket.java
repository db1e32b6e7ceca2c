/*
 * Serves one remote client over a Jetty WebSocket. Incoming text frames are parsed by Gson into
 * RemoteMessages and passed to the processor registry, and every response, error or push goes back
 * through the synchronized reply method. Once initUserSession installs a user, the socket
 * registers with the printer manager for printer and import events. It also builds the jobs table
 * descriptor manager, the jobs mapper and the navigation scope manager, which call back into it to
 * push navigationScope messages. The daemon drives performPeriodicUpdates, sendPing and isExpired,
 * and close undoes the registrations, stops queue dispatchers and the throttler, and destroys the
 * session token.
 */
package de.welreren.spooler.http.servlet.websocket;

import com.google.gson.Gson;
import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;
import com.lh.spooler.OMSSpoolerVersion;
import com.lh.spooler.Spooler;

import de.welreren.spooler.EventCause;
import de.welreren.spooler.printer.CauseAwarePrinterManagerListener;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.PrintersImportInfo;
import de.welreren.spooler.printer.PrintersImportListener;
import de.welreren.spooler.remote.ConnectionUserManager;
import de.welreren.spooler.remote.ConsumeRateThrottler;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageProcessorRegistry;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.UserDataProvider;
import de.welreren.spooler.remote.job.JobNavigationScopeManager;
import de.welreren.spooler.remote.job.JobNavigationScopeManager.ScopeLoadingState;
import de.welreren.spooler.remote.job.JobsTableColumnDescriptor;
import de.welreren.spooler.remote.job.JobsTableDescriptorManager;
import de.welreren.spooler.remote.job.RemoteJobsMapper;
import de.welreren.spooler.remote.printer.RemotePrinterQueueDispatcher;
import de.welreren.spooler.remote.printer.RemotePrinterQueueManager;
import de.welreren.spooler.remote.printer.RemotePrinterStatus;
import de.welreren.spooler.remote.printer.RemotePrinterStatusQuery;
import de.welreren.spooler.security.OMSSecurityExcepton;
import de.welreren.spooler.ws.security.OMSSpoolerAuthenticationService;
import de.welreren.spooler.ws.security.OMSSpoolerSessionToken;
import de.welreren.spooler.ws.security.OMSSpoolerSessionTokenService;
import de.welreren.user.UserDescriptor;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WebSocketException;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketFrame;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.api.extensions.Frame;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * The Web Socket implementation serving a remote client connection
 * 
 * 
 * Functionality :
 * <li><code>request</code>, <code>response</code>, <code>error</code>, <code>push</code> remote messages model 
 * <li>navigation Scope 
 * <li>jobs table columns
 * <li>printer queues
 * <li>printers
 * <li>printers import hooks
 */
@WebSocket
public class SpoolerWebSocket
                implements RemoteMessageService, RemotePrinterQueueManager, PrintersImportListener,
                           JobsTableDescriptorManager.Callback, JobNavigationScopeManager.Callback,
                           ConnectionUserManager.Callback {

	private static final Logger log = Logger.getLogger("spooler.http.websocket");
	/**
	 * Multiplier from milliseconds to nanoseconds, so intervals can be compared with differences
	 * of System.nanoTime values.
	 */
	private final static long MS_TO_NANOS = 1_000_000l;
	/**
	 * 15_000 × 1_000_000 = 15_000_000_000 ns, i.e. 15 seconds; performPeriodicUpdates returns
	 * early until at least this much time has passed since lastUpdateTimestamp.
	 */
	private final static long MIN_PERIODIC_UPDATE_INTERVAL = 15_000 * MS_TO_NANOS; // performPeriodicUpdates execution frequency
	/**
	 * Payload of every ping frame that sendPing sends to this client.
	 */
	private final ByteBuffer PING_MESSAGE = ByteBuffer.wrap("ping".getBytes());
	
	private final Gson gson;
	private final CauseAwarePrinterManagerListener printerManagerListener;
	/**
	 * Set by onWebSocketConnect and set to null by close; getRemote, isConnected and getHost all
	 * treat null as not connected.
	 */
	private Session session;
	/**
	 * Both hold System.nanoTime values and are only meaningful as differences: the first gates
	 * periodic updates, the second is refreshed on every frame and compared in isExpired.
	 */
	private long lastUpdateTimestamp, lastActivityTimestamp;
	private final SpoolerWebSocketDaemon daemon;
	private final RemoteMessageProcessorRegistry processorRegistry;
	/**
	 * Reported to the client in the handshake message.
	 */
	private final String spoolerSessionId;
	/**
	 * Cached status queries keyed by printer; performPeriodicUpdates rebuilds this map so it holds
	 * only printers whose queues are currently open.
	 */
	private Map<PrinterLocator,RemotePrinterStatusQuery> printerStatusQueries;
	/**
	 * One running dispatcher per queue the client has opened; the key set decides which printers
	 * get status and queue-size messages.
	 */
	private Map<PrinterLocator,RemotePrinterQueueDispatcher> printerQueueDispatchers;

	/**
	 * Null until initUserSession runs; hasUser tests it, and the checkUser-guarded getters throw
	 * while it is null.
	 */
	private ConnectionUserManager userManager;
	/**
	 * Read and replaced only through the synchronized getUserSession and setUserSession, because
	 * onUserUpdated swaps it while other threads read it.
	 */
	private OMSSpoolerSessionToken sessionToken;
	/**
	 * Kept so that onUserUpdated can re-authenticate and obtain a fresh session token.
	 */
	private UsernamePasswordAuthenticationToken authToken;
	/**
	 * This and the next two fields are created in initUserSession in dependency order: descriptor
	 * manager, then a mapper built from its columns, then a navigation manager that uses the
	 * mapper.
	 */
	private JobsTableDescriptorManager tableDescriptorManager;
	private JobNavigationScopeManager navigationManager;
	private RemoteJobsMapper jobsMapper;
	
	// throttle NavigationScope update messages due to UI refresh rate, notify in not less than each N milliseconds
	private ConsumeRateThrottler<RemoteMessage> navScopeUpdatesThrottler;
	/**
	 * Passed to the throttler in the constructor as its rate.
	 */
	private final static int NAV_SCOPE_UPDATE_MESSAGES_THROTTLE_RATE_MS = 500;
 
	/**
	 * init for client connection
	 */
	public SpoolerWebSocket(
					SpoolerWebSocketDaemon aDaemon, RemoteMessageProcessorRegistry aMessageProcessorRegistry,
					Gson aGson, String aSpoolerSessionId) {
		// Both timestamps start at construction, so the first real periodic update happens about
		// 15 seconds later and idle time counts from creation rather than from connect.
		daemon = aDaemon;
		gson = aGson;
		lastUpdateTimestamp = lastActivityTimestamp = System.nanoTime();
		processorRegistry = aMessageProcessorRegistry;
		spoolerSessionId = aSpoolerSessionId;
		// Both maps start empty; no queue is open until the client asks for one through openQueue.
		printerStatusQueries = new HashMap<PrinterLocator, RemotePrinterStatusQuery>();
		printerQueueDispatchers = new HashMap<PrinterLocator, RemotePrinterQueueDispatcher>();
		// init message throttler to limit navigation scope update messages sent due to UI refresh rate
		navScopeUpdatesThrottler = new ConsumeRateThrottler<RemoteMessage>(new ConsumeRateThrottler.Consumer<RemoteMessage>() {
			
			// The consumer forwards each released message to reply, so throttled messages get the
			// same connection check and serialization as direct replies.
			@Override
			public void consume(RemoteMessage aMessage) { reply(aMessage); }
			
		}, NAV_SCOPE_UPDATE_MESSAGES_THROTTLE_RATE_MS);
		// init printer manager listener
		printerManagerListener = new CauseAwarePrinterManagerListener() {
			
			@Override
			public void printerCreated(PrinterDescriptor aDescriptor, EventCause aCause) { notifyOfPrinterOperation(aDescriptor, "created", aCause);}
			
			@Override
			public void printerUpdated(PrinterDescriptor aDescriptor, EventCause aCause) { notifyOfPrinterOperation(aDescriptor, "updated", aCause); }
			
			@Override
			public void printerDeleted(PrinterDescriptor aDescriptor, EventCause aCause) {
				// The queue for a deleted printer is closed first, which stops its dispatcher;
				// closeQueue just returns false if this client had no queue open for it.
				closeQueue(aDescriptor.getPrinterLocator());
				notifyOfPrinterOperation(aDescriptor, "deleted", aCause);
			}
			
			// Job added, removed and reindexed events all funnel into queueUpdated.
			@Override
			public void jobAdded(PrinterDescriptor aPrinterDescriptor, JobLocator aJobLocator) { queueUpdated(aPrinterDescriptor); }
			
			@Override
			public void jobRemoved(PrinterDescriptor aPrinterDescriptor, JobLocator aJobLocator) { queueUpdated(aPrinterDescriptor); }
			
			@Override
			public void jobIndexUpdated(PrinterDescriptor aPrinterDescriptor, JobLocator aJobLocator,
							int aOldIndex, int aNewIndex) { queueUpdated(aPrinterDescriptor); }
		};

	}
	
	/**
	 * Returns null when there is no session, so callers must handle null; reply avoids it by
	 * checking isConnected first.
	 */
	public RemoteEndpoint getRemote() {
		Session s = getSession();
		return s == null ? null : s.getRemote();
	}
	
	public Session getSession() { return session; }
	
	/**
	 * True only when a session is set and Jetty still reports it open.
	 */
	public boolean isConnected() {
		Session s = getSession();
		return s != null && s.isOpen();
	}
	
	/**
	 * closes current connection and releases occupied resources
	 * @return this instance
	 */
	public SpoolerWebSocket close() {
		// cleanup listeners
		PrinterManager printerManager = Spooler.getSpoolerInstance().getPrinterManager();
		// Listener and daemon registrations are dropped first, so that later printer events and
		// daemon broadcasts stop targeting this socket.
		printerManager.removeListener(printerManagerListener);
		printerManager.removeImportListener(this);
		daemon.removeSocket(this);
		// Failures while stopping queues or closing the session are swallowed so that the rest of
		// the cleanup still runs.
		try {
			closeAllQueues();
			if (isConnected()) getSession().close();
		} catch (Throwable t) {;}
		// With the session null, isConnected is false, so any callback that fires after close has
		// its reply dropped silently. close can be reached from several paths: the close event, a
		// failed send, closeConnection and onUserDeleted.
		session = null;
		// stop user manager
		if(userManager != null) {
			// A user manager exists only after initUserSession.
			userManager.destroy();
		}
		// stop navigation scope updates throttler
		navScopeUpdatesThrottler.stop();
		// destroy current token session
		OMSSpoolerSessionToken sessionToken = getUserSession();
		// The token is destroyed last, and any failure is ignored because the connection is
		// already gone.
		if(sessionToken != null) try { getTokenService().destroy(sessionToken); } catch (Throwable t) {;} 
		return this;
	}
	
	@OnWebSocketMessage
	public void onWebSocketMessage(Session aSession, String aTextMessage) {
		try {
			// Blank or whitespace-only text frames are ignored and get no reply.
			if(aTextMessage.trim().length() > 0) {
				// A parse failure falls into the catch with the raw text as source, which
				// getErrorMessage maps to the invalid-message code.
				RemoteMessage message = gson.fromJson(aTextMessage, RemoteMessage.class);
				// processMessage catches its own failures, so the outer catch here only sees
				// failures from parsing.
				processMessage(message);
			}
		} catch (Throwable t) {
			RemoteMessage errorMessage = getErrorMessage("unable to parse message", t, aTextMessage);
			log.error("client["+toString()+"] "+errorMessage.get("message"), t);
			reply(errorMessage);
		}
	}
	
	private void processMessage(RemoteMessage message) {
		try {
			// The registry picks a processor for the message; a null response means nothing is
			// sent back.
			RemoteMessage response = processorRegistry.processMessage(this, message);
			// The response is stamped with the request's correlation ID so the client can match it
			// to the request.
			if(response != null) reply(response.withCorrelationID(message));
		} catch (Throwable t) {
			// Processing errors also carry the request's correlation ID, unlike parse errors,
			// which have no parsed message.
			RemoteMessage errorMessage = getErrorMessage("unable to process message", t, message);
			log.error("client["+toString()+"] "+errorMessage.get("message"), t);
			reply(errorMessage.withCorrelationID(message));
		}
	}
	
	/**
	 * Picks the error code by checking in a fixed order: a String source gives invalid-message
	 * regardless of the exception; a security exception gives access-denied and replaces the text
	 * with the bare exception message; a processor exception supplies its own code and data;
	 * anything else gives undefined. Example: a processor exception with message "m" gives the
	 * message "unable to process message -> m" and the exception's code.
	 */
	private RemoteMessage getErrorMessage(String aReason, Throwable aThrowable, Object aSourceMessage) {
		RemoteMessage errorMessage = (RemoteMessage) new RemoteMessage()	
			.withMessage(aReason+" -> "+aThrowable.getMessage())
			.withType("error")
			.with("sourceMessage", aSourceMessage);
		if(aSourceMessage instanceof String) {
			errorMessage.withErrorCode("invalid-message");
		} else if(aThrowable instanceof OMSSecurityExcepton) {
			errorMessage.withErrorCode("access-denied").withMessage(aThrowable.getMessage());
		} else if(aThrowable instanceof RemoteMessageProcessorException) {
			RemoteMessageProcessorException exception = (RemoteMessageProcessorException) aThrowable;
			errorMessage.withData(exception.getData()).withErrorCode(exception.getCode());
		} else {
			errorMessage.withErrorCode("undefined");
		}
		return errorMessage;
	}
	
	private RemoteMessage getHandshakeMessage() {
		// The configured server name takes priority over the local host name.
		String serverName = Config.getProperty("spooler.server-name", null);
		if (serverName == null) {
			serverName = Spooler.getSpoolerInstance().getLocalAddress().getHostName();
		}
		// If the name resolved to an empty string, the local address's toString is sent as
		// serverName instead.
		return new RemoteMessage().withType("handshake")
						.with("serverVersion", OMSSpoolerVersion.getVersion())
						.with("sessionId", spoolerSessionId)
						.with("serverName", serverName.length() > 0 ? serverName : Spooler.getSpoolerInstance().getLocalAddress().toString() );
	}

	@OnWebSocketClose
	public void onWebSocketClose(Session aSession, int aCloseCode, String aReason) {
		// close runs before logging, so the logged host reads not-connected because the session is
		// already null.
		close();
		log.info("client["+this.toString()+"] disconnected -> code "+aCloseCode+" ["+getCloseCodeString(aCloseCode)+"], "+
							(aReason == null ? "no reason specified" : "reason ["+aReason+"]"));
	}
	
	/**
	 * Turns Jetty close codes into names for the log; any code not listed here is logged as
	 * UNKNOWN.
	 */
	private String getCloseCodeString(int aCloseCode) {
		switch(aCloseCode) {
			case StatusCode.ABNORMAL: return "ABNORMAL";
			case StatusCode.BAD_DATA: return "BAD_DATA";
			case StatusCode.BAD_PAYLOAD: return "BAD_PAYLOAD";
			case StatusCode.FAILED_TLS_HANDSHAKE: return "FAILED_TLS_HANDSHAKE";
			case StatusCode.MESSAGE_TOO_LARGE: return "MESSAGE_TOO_LARGE";
			case StatusCode.NORMAL: return "NORMAL";
			case StatusCode.POLICY_VIOLATION: return "POLICY_VIOLATION";
			case StatusCode.REQUIRED_EXTENSION: return "REQUIRED_EXTENSION";
			case StatusCode.SERVER_ERROR: return "SERVER_ERROR";
			case StatusCode.SERVICE_RESTART: return "SERVICE_RESTART";
			case StatusCode.SHUTDOWN: return "SHUTDOWN";
			case StatusCode.TRY_AGAIN_LATER: return "TRY_AGAIN_LATER";
			case StatusCode.UNDEFINED: return "UNDEFINED";
			default: return "UNKNOWN";
		}
	}
	
	@OnWebSocketConnect
	public void onWebSocketConnect(Session aSession) {
		// A null session is rejected before any state changes.
		if(aSession == null) throw new RuntimeException("session can't be null");
		// The session must be set before the handshake reply, because reply drops messages when it
		// is not connected.
		session = aSession;
		daemon.addSocket(this);
		log.info("client["+this.toString()+"] connected");
		// launch message throttler to limit navigation scope update messages sent due to UI refresh rate
		navScopeUpdatesThrottler.start();
		// send handshake message
		reply(getHandshakeMessage());
	}

	/**
	 * Errors are only logged; cleanup is left to the close event.
	 */
	@OnWebSocketError
	public void onWebSocketError(Session aSession, Throwable aThrowable) {
		log.error("client["+this.toString()+"] received error", aThrowable);
	}
	
	/**
	 * keep last activity timestamp up to date, used for idle connections termination
	 * @param frame
	 */
	@OnWebSocketFrame
	public void onWebSocketFrame(Frame frame) { lastActivityTimestamp = System.nanoTime(); }
	
	/**
	 * executed by the WS daemon on a regular basis to keep connection data up to date, and if last
	 * update was too long ago performs update of all connection data
	 */
	public void performPeriodicUpdates() {
		// Each call does real work only once 15 seconds have passed; for example, if the daemon
		// calls every 5 seconds, only every third call gets past the check.
		long nowNano = System.nanoTime();
		if(nowNano - lastUpdateTimestamp < MIN_PERIODIC_UPDATE_INTERVAL) return;
		// if there's no user - only the update timestamp is refreshed
		if(hasUser()) {
			// update statuses of printers with opened queues and notify the client of them
			// if there's at least single locator
			Set<PrinterLocator> locators = getPrinterQueueLocators();
			// The printer status queries map is locked only when at least one queue is open.
			// Queries for printers whose queues were closed disappear, because the new map is
			// built only from the current locators.
			if(!locators.isEmpty()) synchronized(printerStatusQueries) {
				// get current statuses map, key = locator
				Map<PrinterLocator,RemotePrinterStatusQuery> queries = new HashMap<PrinterLocator, RemotePrinterStatusQuery>(printerStatusQueries);
				// prepare new updated statuses map
				Map<PrinterLocator,RemotePrinterStatusQuery> updatedQueries = new HashMap<PrinterLocator, RemotePrinterStatusQuery>();
				RemotePrinterStatusQuery query;
				// ensure query for each locator or create it
				for(PrinterLocator locator : locators) {
					query = queries.get(locator);
					// A cached query is reused; otherwise one is created. If createByLocator
					// returns null, that printer is skipped and no message is sent.
					if(query == null) query = RemotePrinterStatusQuery.createByLocator(locator);
					if(query != null) {
						updatedQueries.put(locator, query);
						// The result of each query is pushed to the client every cycle, for every
						// open queue.
						notifyOfPrinterStatusUpdate(locator, query.query());
					}
				}
				// The whole map is replaced rather than modified in place.
				printerStatusQueries = updatedQueries;
			}
			// reconcile table descriptor changes
			tableDescriptorManager.checkIfUpdated();
			// protract user session validity
			getTokenService().protract(getUserSession());
		}
		// The timestamp advances even without a user, so an anonymous connection also waits the
		// full interval before the next check.
		lastUpdateTimestamp = nowNano;
	}
	
	/**
	 * The token service bean is looked up from the application context on every call.
	 */
	public OMSSpoolerSessionTokenService getTokenService() {
		return (OMSSpoolerSessionTokenService) Spooler.getSpoolerInstance()
						.getApplicationContext().getBean("sessionTokenService");
	}
	
	public void sendPing() {
		try {
			// If there is no session, getRemote returns null, and the failing call is caught and
			// logged like any other send failure.
			getRemote().sendPing(PING_MESSAGE);
		} catch (Throwable t) {
			log.error("can't send ping to client["+this.toString()+"]", t);
		}
	}
	
	/**
	 * called by daemon to terminate idle connections 
	 * @return <code>true</code> if the connection should be closed as expired, <code>false</code> otherwise
	 */
	public boolean isExpired(long aCurrentNanos, long aMaxInactivityNanos) {
		// The comparison is strict: with a 60-second limit, a connection idle for exactly 60
		// seconds is not yet expired.
		return aCurrentNanos - lastActivityTimestamp > aMaxInactivityNanos;
	}
	
	@Override
	public String toString() {
		String userName = "ANONYMOUS";
		// Falls back to ANONYMOUS when no user is set (checkUser throws) or the lookup fails.
		try { userName = getUserDataProvider().getUserDescriptor().getUserName(); } catch (Throwable t) {;}
		return "web-socket: "+ userName + "@" + getHost();
	}
	
	private void notifyOfPrinterStatusUpdate(PrinterLocator aLocator, RemotePrinterStatus aStatus) {
		reply(new RemoteMessage().withType("updatePrinterStatus")
						.with("printerLocator", aLocator.getPrinterID())
						.with("status", aStatus));
	}
	
	/* methods implementing RemotePrinterQueueManager */
	
	@Override
	public boolean openQueue(PrinterLocator aPrinterLocator) {
		// Returns false for a queue that is already open, so each printer gets at most one
		// dispatcher per connection.
		if(aPrinterLocator == null) throw new IllegalArgumentException("printer locator can't be null");
		synchronized (this) {
			if(printerQueueDispatchers.containsKey(aPrinterLocator)) return false;
			// The map is copied, changed and then swapped in, so snapshots taken earlier by
			// getPrinterQueueLocators stay unchanged.
			Map<PrinterLocator,RemotePrinterQueueDispatcher> updated = new HashMap<PrinterLocator, RemotePrinterQueueDispatcher>(printerQueueDispatchers);
			// The dispatcher receives this instance as both its queue manager and its message
			// service, plus the current jobs mapper. It is started before the new map is
			// published.
			RemotePrinterQueueDispatcher dispatcher = new RemotePrinterQueueDispatcher(aPrinterLocator, this, this, jobsMapper);
			updated.put(aPrinterLocator, dispatcher.start());
			printerQueueDispatchers = updated;
			return true;
		}
	}
	
	@Override
	public boolean closeQueue(PrinterLocator aPrinterLocator) {
		if(aPrinterLocator == null) throw new IllegalArgumentException("printer locator can't be null");
		synchronized (this) {
			if(!printerQueueDispatchers.containsKey(aPrinterLocator)) return false;
			Map<PrinterLocator,RemotePrinterQueueDispatcher> updated = new HashMap<PrinterLocator, RemotePrinterQueueDispatcher>(printerQueueDispatchers);
			// The key is known to be present from the check above, so remove returns the
			// dispatcher, which is then stopped.
			updated.remove(aPrinterLocator).stop();
			printerQueueDispatchers = updated;
			return true;
		}
	}
	
	private void closeAllQueues() {
		synchronized (this) {
			for(RemotePrinterQueueDispatcher dispatcher : printerQueueDispatchers.values())
				dispatcher.stop();
			// Unlike openQueue and closeQueue, this clears the current map in place after stopping
			// every dispatcher.
			printerQueueDispatchers.clear();
		}
	}
	
	/**
	 * Keeps the same dispatchers and restarts each one; onDescriptorsChanged uses this after the
	 * columns change.
	 */
	private void restartAllQueues() {
		synchronized (this) {
			for(RemotePrinterQueueDispatcher dispatcher : printerQueueDispatchers.values())
				dispatcher.restart();
		}
	}
	
	@Override
	public RemotePrinterStatus updatePrinterStatus(PrinterLocator aPrinterLocator) {
		// Uses the cached query when there is one, otherwise creates one without caching it;
		// returns null if no query can be created for the locator.
		synchronized (printerStatusQueries) {
			RemotePrinterStatusQuery query = printerStatusQueries.get(aPrinterLocator);
			if(query == null) query = RemotePrinterStatusQuery.createByLocator(aPrinterLocator);
			return query == null ? null : query.forceQuery();
		}
	}	

	/* end of RemotePrinterQueueManager methods */
	
	/* messaging methods, this instance is passed to RemotePrinterQueueDispatcher */

	@Override
	public void broadcast(RemoteMessage aMessage) { daemon.broadcast(aMessage); }
	
	@Override
	public synchronized void reply(RemoteMessage aMessage) { // sync here due to multithreaded access
		if(!isConnected()) return;
		try {
			getRemote().sendString(gson.toJson(aMessage));
		} catch (Throwable t) {
			log.error("can't send message to client["+this.toString()+"]", t);
			// Only a WebSocketException closes the connection; any other send or serialization
			// failure is just logged.
			if(t instanceof WebSocketException) {
				log.info("closing connenction because of exception");
				close();
			}
		}
	}
	
	@Override
	public String getHost() { return session == null ? "not-connected" : session.getRemoteAddress().toString(); }
	
	/* end of messaging methods */
	
	/* methods implementing ConnectionUserManager.Callback */

	@Override
	public void closeConnection() { close(); }
	
	@Override
	public void initUserSession(UserDescriptor aUserDescriptor,
					UsernamePasswordAuthenticationToken aAuthToken,	OMSSpoolerSessionToken aSessionToken) throws Exception {
		// A second call throws, so the managers and listener registrations are created only once
		// per connection.
		if(userManager != null) throw new IllegalArgumentException("user can be set only once for each connection");
		// The order matters: the mapper needs the descriptor manager's columns, and the navigation
		// manager needs the mapper.
		userManager = new ConnectionUserManager(aUserDescriptor, this);
		authToken = aAuthToken;
		setUserSession(aSessionToken);
		tableDescriptorManager = new JobsTableDescriptorManager(userManager, this);
		jobsMapper = new RemoteJobsMapper(tableDescriptorManager.getColumnDescriptors());
		navigationManager = new JobNavigationScopeManager(userManager, jobsMapper, this);
		// add printers listener
		PrinterManager printerManager = Spooler.getSpoolerInstance().getPrinterManager();
		// Listeners are added last, so printer events cannot arrive before the managers they use
		// exist.
		printerManager.addListener(printerManagerListener);
		printerManager.addImportListener(this);
	}
	
	@Override
	public UserDataProvider getUserDataProvider() throws Exception { checkUser(); return userManager; }
	
	/**
	 * Synchronized together with setUserSession so that a token swapped in by onUserUpdated is
	 * seen by periodic updates and by close.
	 */
	@Override
	public synchronized OMSSpoolerSessionToken getUserSession() { return sessionToken; }
	
	private synchronized void setUserSession(OMSSpoolerSessionToken aToken) { sessionToken = aToken; }
	
	
	@Override
	public RemotePrinterQueueManager getPrinterQueueManager() throws Exception { checkUser(); return this; }
	
	@Override
	public JobsTableDescriptorManager getJobsTableDescriptorManager() throws Exception { checkUser(); return tableDescriptorManager; }
	
	@Override
	public JobNavigationScopeManager getNavigationManager() throws Exception { checkUser(); return navigationManager; }
	
	/**
	 * Guards every getter that needs the user-dependent managers.
	 */
	private void checkUser() throws Exception {
		if(!hasUser()) throw new Exception("there's no user set for this connection");
	}
	
	/**
	 * A user counts as present from initUserSession onward, including after close.
	 */
	private boolean hasUser() { return userManager != null; }
	
	/* end of ConnectionUserManager.Callback methods */
	
	/* printer notifications, implementing PrintersImportListener */
	
	private void notifyOfPrinterOperation(PrinterDescriptor aDescriptor, String aOperation, EventCause aCause) {
		reply(new RemoteMessage().withType("printer").withAction(aOperation)
						.withOptional("eventCause", aCause)
						.with("printer", aDescriptor));
	}
	
	/**
	 * A size-updated message goes out only for printers whose queue this client has open.
	 */
	private void queueUpdated(PrinterDescriptor aDescriptor) {
		if(getPrinterQueueLocators().contains(aDescriptor.getPrinterLocator()))
			reply(new RemoteMessage().withType("updatePrinterQueue").withAction("size-updated")
							.with("locator", aDescriptor.getPrinterLocator())
							.with("queueSize", aDescriptor.getQueueSize()));
		// A printer updated message with no cause is sent in every case, whether or not the queue
		// is open.
		notifyOfPrinterOperation(aDescriptor, "updated", null);
	}
	
	/**
	 * Returns a copy taken under the instance lock, so callers can iterate without holding the
	 * lock.
	 */
	private Set<PrinterLocator> getPrinterQueueLocators() { synchronized (this) { return new HashSet<PrinterLocator>(printerQueueDispatchers.keySet()); }}
	
	/**
	 * Import start, progress and finish are each relayed to the client with the import info as
	 * data.
	 */
	@Override
	public void onImportStarted(PrintersImportInfo aInfo) { reply(new RemoteMessage().withType("printersImport").withAction("started").with("data", aInfo)); }
	
	@Override
	public void onImportUpdated(PrintersImportInfo aInfo) { reply(new RemoteMessage().withType("printersImport").withAction("updated").with("data", aInfo)); }
	
	@Override
	public void onImportFinished(PrintersImportInfo aInfo) { reply(new RemoteMessage().withType("printersImport").withAction("finished").with("data", aInfo)); }
	
	/* implementing JobNavigationScopeManager.Callback */

	@Override
	public void onScopeLoadingStateChange(ScopeLoadingState aNewScopeLoadingState) {
		// The table columns hash is refreshed when loading starts, before the client is told the
		// new state.
		if(aNewScopeLoadingState == ScopeLoadingState.STARTED) tableDescriptorManager.updateColumnsHash();
		reply(new RemoteMessage().withType("navigationScope")
										.withOptional("filterId", navigationManager.getActiveFilterID())
										.with("status", aNewScopeLoadingState.toString()));
	}
	
	@Override
	public void onScopeLoadingProgress(int aPercents) {
		// Progress messages reuse the STARTED status and add the percentage.
		reply(new RemoteMessage().withType("navigationScope")
										.with("status", ScopeLoadingState.STARTED)
										.withOptional("filterId", navigationManager.getActiveFilterID())
										.with("percent", aPercents));
	}
	
	@Override
	public void onScopeJobsLoadingStarted(int aJobsTotal, int aScopeSize, int aPageSize, int aCurrentPage, int aLastPage, boolean aFollowLastPage, List<Map<String, Object>> aMappedJobs) {
		// Sends the first page of mapped jobs and the paging figures when a scope is opened.
		reply(new RemoteMessage().withType("navigationScope").with("action", "opened")
										.withOptional("filterId", navigationManager.getActiveFilterID())
										.with("jobsTotal", aJobsTotal)
										.with("scopeSize", aScopeSize)
										.with("pageSize", aPageSize)
										.with("currentPage", aCurrentPage)
										.with("lastPage", aLastPage)
										.with("followLastPage", aFollowLastPage)
										.with("jobs", aMappedJobs));
	}

	@Override
	public void onScopeJobsLoadingFinished() {
		// Signals to the client that loading of the scope's jobs has finished.
		reply(new RemoteMessage().withType("navigationScope")
										.withOptional("filterId", navigationManager.getActiveFilterID())
										.with("action", "created"));
	}
	
	/**
	 *  the caller can send multiple updates in a short period, so the messages are passed through the throttler
	 */
	@Override
	public void onScopeNavigationDataChanged(int aJobsTotal, int aScopeSize, int aPageSize, int aCurrentPage, int aLastPage) {
		// Goes through the throttler rather than calling reply directly, since the caller can fire
		// many of these in a short period.
		navScopeUpdatesThrottler.add(new RemoteMessage().withType("navigationScope")
					.withOptional("filterId", navigationManager.getActiveFilterID()) 
					.with("action", "updated")
					.with("jobsTotal", aJobsTotal)
					.with("scopeSize", aScopeSize)
					.with("pageSize", aPageSize)
					.with("currentPage", aCurrentPage)
					.with("lastPage", aLastPage));
	}

	@Override
	public void onScopeFollowLastPageStatusChanged(boolean aFollowLastPage) {
		// Sends only the follow-last-page flag, with no filter ID.
		reply(new RemoteMessage().withType("navigationScope").with("action", "updated")
										.with("followLastPage", aFollowLastPage));
	}

	@Override
	public void onScopeJobAdded(Map<String, Object> aMappedJob) {
		reply(new RemoteMessage().withType("navigationScope").with("action", "added")
						.with("job", aMappedJob));
	}
	
	@Override
	public void onScopeJobUpdated(Map<String, Object> aMappedJob) {
		reply(new RemoteMessage().withType("navigationScope").with("action", "updated")
						.with("job", aMappedJob));
	}

	@Override
	public void onScopeJobRemoved(JobLocator aJobLocator) {
		// Only the locator of the removed job is sent.
		reply(new RemoteMessage().withType("navigationScope").with("action", "deleted")
						.with("jobLocator", aJobLocator));
	}
	
	@Override
	public void onScopeFilterChanged(String aFilterId) {
		// A null filter ID is sent as an empty string.
		reply(new RemoteMessage().withType("navigationScope")
						.with("filter", aFilterId== null ? "" : aFilterId));
	}
	
	/* implementing JobsTableDescriptorManager.Callback */

	@Override
	public void onDescriptorsChanged(List<JobsTableColumnDescriptor> aColumnDescriptors) {
		// The columns are re-read from the descriptor manager. The mapper is updated first, then
		// the scope and all open queues are restarted so both remap with the new columns. Any
		// failure, including having no user, is only logged.
		try {
			jobsMapper.setColumnDescriptors(tableDescriptorManager.getColumnDescriptors());
			getNavigationManager().restartScope();
			restartAllQueues();
		} catch (Throwable t) {
			log.error("can't update user navigation scope for client["+this.toString()+"]", t);
		}
	}
	
	/* implementing ConnectionUserManager.Callback methods */
	
	@Override
	public void onUserDeleted(UserDescriptor aUserDescriptor) { close(); }

	/**
	 * The stored credentials are re-authenticated to get a fresh session token. The user's
	 * properties are then sent to the client with the password entry removed.
	 */
	@Override
	public void onUserUpdated(UserDescriptor aUserDescriptor) {
		// acquire updated token
		OMSSpoolerAuthenticationService authService = (OMSSpoolerAuthenticationService) 
						Spooler.getSpoolerInstance().getApplicationContext().getBean("authenticationService");
		setUserSession(authService.authenticate(authToken));
		// send UI update message
		Map<?,?> policies = aUserDescriptor.getProperties();
		policies.remove("password");
		reply(new RemoteMessage().withType("updateUser")
						.with("userName", aUserDescriptor.getUserName())
						.with("policies", policies));
	}
	
}
