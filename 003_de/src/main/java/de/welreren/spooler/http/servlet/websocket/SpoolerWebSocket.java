/*
 * Serves one Jetty WebSocket client of the spooler. It parses each JSON text message into a
 * RemoteMessage, passes it to the processor registry and sends the JSON response back through
 * reply. A Lifecycle field gates the work: connect moves CREATED to CONNECTED and sends a
 * handshake, initUserSession moves to LOGGED_IN and builds the per-user managers, and close moves
 * to CLOSED. After login, printer manager events, import events, job navigation scope callbacks
 * and user changes are each turned into outgoing messages. Open printer queues are held as
 * dispatchers in a concurrent map keyed by printer locator, which the periodic status pass and the
 * printer listener also read.
 */
package de.welreren.spooler.http.servlet.websocket;

import com.google.gson.Gson;
import com.lh.spooler.JobLocator;
import com.lh.spooler.OMSSpoolerVersion;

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
import de.welreren.spooler.remote.job.JobsTableColumnDescriptor;
import de.welreren.spooler.remote.job.JobsTableDescriptorManager;
import de.welreren.spooler.remote.job.RemoteJobsMapper;
import de.welreren.spooler.remote.printer.RemotePrinterQueueDispatcher;
import de.welreren.spooler.remote.printer.RemotePrinterQueueManager;
import de.welreren.spooler.remote.printer.RemotePrinterStatus;
import de.welreren.spooler.remote.printer.RemotePrinterStatusQuery;
import de.welreren.spooler.security.OMSSecurityExcepton;
import de.welreren.spooler.service.jobscheduler.JobSchedulingService;
import de.welreren.spooler.ws.security.OMSSpoolerAuthenticationService;
import de.welreren.spooler.ws.security.OMSSpoolerSessionToken;
import de.welreren.spooler.ws.security.OMSSpoolerSessionTokenService;
import de.welreren.user.UserDescriptor;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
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
 * Web-socket implementation.
 */
@WebSocket
public class SpoolerWebSocket implements RemoteMessageService, RemotePrinterQueueManager, PrintersImportListener,
		JobsTableDescriptorManager.Callback, JobNavigationScopeManager.Callback, ConnectionUserManager.Callback
{
	/**
	 * Milliseconds to nanoseconds factor
	 */
	private static final long MS_TO_NANOS = 1000L * 1000L;

	/**
	 * Use nano-seconds precision for periodic updates check
	 */
	private static final long MIN_PERIODIC_UPDATE_INTERVAL = 15000L * MS_TO_NANOS; // 15 seconds

	private static final Logger log = Logger.getLogger("spooler.http.websocket");

	/**
	 * Rate in milliseconds given to the navigation-scope throttler; only the "updated" scope
	 * messages from onScopeNavigationDataChanged go through it.
	 */
	private static final int NAV_SCOPE_UPDATE_MESSAGES_THROTTLE_RATE_MS = 500;

	private static final ByteBuffer PING_MESSAGE = ByteBuffer.wrap("ping".getBytes());

	private final Gson gson;

	private final OMSSpoolerSessionTokenService tokenService;

	private final OMSSpoolerAuthenticationService authService;

	private final JobSchedulingService jobSchedulingService;

	private final PrinterManager printerManager;

	private final RemoteMessageProcessorRegistry processorRegistry;

	private final String spoolerSessionId;

	private final String serverName;

	/**
	 * Status queries per printer locator, filled lazily by performPeriodicUpdates;
	 * updatePrinterStatus reads this cache but never adds to it.
	 */
	private final ConcurrentHashMap<PrinterLocator, RemotePrinterStatusQuery> printerStatusQueries;

	/**
	 * One dispatcher per queue the client has opened; a key being present is what marks a queue as
	 * open, both here and in the printer listener.
	 */
	private final ConcurrentHashMap<PrinterLocator, RemotePrinterQueueDispatcher> printerQueueDispatchers;

	/**
	 * Stays "ANONYMOUS" until login and appears in every log line through toString.
	 */
	private String userName;

	private String hostName;

	private Session session;

	private Lifecycle state;

	/**
	 * nanoTime of the last periodic pass that got past the interval check.
	 */
	private long lastUpdateTimestamp;

	/**
	 * nanoTime of the last received frame of any kind, compared by isExpired.
	 */
	private long lastActivityTimestamp;

	private ConnectionUserManager userManager;

	private OMSSpoolerSessionToken sessionToken;

	/**
	 * Kept so onUserUpdated can authenticate again and replace the session token.
	 */
	private UsernamePasswordAuthenticationToken authToken;

	private JobsTableDescriptorManager tableDescriptorManager;

	private JobNavigationScopeManager navigationManager;

	private RemoteJobsMapper jobsMapper;

	/**
	 * Created on connect and stopped on close, so it is null for a socket that never connected.
	 */
	private ConsumeRateThrottler<RemoteMessage> navScopeUpdatesThrottler;

	private CauseAwarePrinterManagerListener printerManagerListener;

	/**
	 * Target of broadcast; it stays null until setDaemon is called.
	 */
	private SpoolerWebSocketDaemon daemon;

	SpoolerWebSocket(@Nonnull OMSSpoolerSessionTokenService aTokenService, @Nonnull OMSSpoolerAuthenticationService aAuthService, @Nonnull PrinterManager aPrinterManager,
			@Nonnull JobSchedulingService aJobSchedulingService, @Nonnull RemoteMessageProcessorRegistry aProcessorRegistry, @Nonnull Gson aGson, @Nonnull String aSpoolerSessionId,
			@Nonnull String aServerName)
	{
		this.userName = "ANONYMOUS";
		this.hostName = "not-initialized";
		this.gson = aGson;
		// Both timestamps start at creation time, so a fresh socket is not expired at once and its
		// first full periodic update waits one whole interval.
		this.lastActivityTimestamp = this.lastUpdateTimestamp = System.nanoTime();
		this.state = Lifecycle.CREATED;
		this.tokenService = aTokenService;
		this.authService = aAuthService;
		this.printerManager = aPrinterManager;
		this.jobSchedulingService = aJobSchedulingService;
		this.processorRegistry = aProcessorRegistry;
		this.spoolerSessionId = aSpoolerSessionId;
		this.serverName = aServerName;
		this.printerStatusQueries = new ConcurrentHashMap<>();
		this.printerQueueDispatchers = new ConcurrentHashMap<>();
	}

	/**
	 * States only move forward; close can jump to CLOSED from any of them.
	 */
	private enum Lifecycle
	{
		CREATED, CONNECTED, LOGGED_IN, CLOSED
	}

	/**
	 * Requires an exact match, so for example calling getNavigationManager while only CONNECTED
	 * throws IllegalStateException.
	 */
	private void assertState(Lifecycle aExpectedState)
	{
		if (aExpectedState != this.state)
			throw new IllegalStateException("expected state " + aExpectedState + ", actual state " + this.state);
	}

	@Override
	public synchronized void initUserSession(UserDescriptor aUserDescriptor, UsernamePasswordAuthenticationToken aAuthToken, OMSSpoolerSessionToken aSessionToken)
	{
		// Login is accepted only right after connect; a second login, or one after close, throws.
		assertState(Lifecycle.CONNECTED);

		this.userManager = new ConnectionUserManager(aUserDescriptor, this);
		this.authToken = aAuthToken;
		setUserSession(aSessionToken);
		this.userName = aUserDescriptor.getUserName();
		// Order matters: the table descriptor manager needs the user manager, the jobs mapper
		// takes its columns, and the navigation manager needs the mapper.
		this.tableDescriptorManager = new JobsTableDescriptorManager(this.userManager, this);
		this.jobsMapper = new RemoteJobsMapper(this.tableDescriptorManager.getColumnDescriptors());
		this.navigationManager = new JobNavigationScopeManager(this.userManager, this.jobsMapper, this);
		addPrinterManagerListeners();
		// Set last, so the getters that assert LOGGED_IN fail until every manager above exists.
		this.state = Lifecycle.LOGGED_IN;
	}

	/**
	 * Reached from the close event, from reply on a WebSocketException, from a deleted user and
	 * from closeConnection. Each step either checks for null or swallows its exception, so the
	 * rest still runs before login or on a second call.
	 */
	public SpoolerWebSocket close()
	{
		removePrinterManagerListeners();
		closeAllQueues();
		try
		{
			this.session.close();
		}
		catch (Throwable ignored)
		{
		}
		this.session = null;
		if (this.userManager != null)
			this.userManager.destroy();
		if (this.navScopeUpdatesThrottler != null)
			this.navScopeUpdatesThrottler.stop();
		OMSSpoolerSessionToken sessionToken = getUserSession();
		if (sessionToken != null)
		{
			try
			{
				this.tokenService.destroy(sessionToken);
			}
			catch (Throwable ignored)
			{
			}
		}
		// From here reply drops every message and isExpired returns true.
		this.state = Lifecycle.CLOSED;
		return this;
	}

	private void addPrinterManagerListeners()
	{
		// The listener is given the dispatcher map so it can tell which queues the client has
		// open.
		this.printerManagerListener = createPrinterManagerListener(this, this.printerQueueDispatchers);
		this.printerManager.addListener(this.printerManagerListener);
		this.printerManager.addImportListener(this);
	}

	private void removePrinterManagerListeners()
	{
		// Both listeners are added together, so one null check covers removing both.
		if (this.printerManagerListener != null)
		{
			this.printerManager.removeListener(this.printerManagerListener);
			this.printerManager.removeImportListener(this);
		}
	}

	@OnWebSocketMessage
	public void onWebSocketMessage(Session aSession, String aTextMessage)
	{
		try
		{
			// Blank or whitespace-only text is ignored without a reply.
			if (aTextMessage.trim().length() > 0)
				processMessage(this.gson.fromJson(aTextMessage, RemoteMessage.class));
		}
		catch (Throwable t)
		{
			// Mostly parse failures end up here, because processMessage catches its own errors;
			// the raw text becomes the source message, which gives the "invalid-message" code.
			RemoteMessage errorMessage = getErrorMessage("unable to parse message", t, aTextMessage);
			log.error("client[" + this + "] " + errorMessage.get("message"), t);
			reply(errorMessage);
		}
	}

	private void processMessage(RemoteMessage aMessage)
	{
		try
		{
			// A null response means no reply; otherwise the request's correlation ID is copied on
			// so the client can match the answer, and error replies get it too.
			RemoteMessage response = this.processorRegistry.processMessage(this, aMessage);
			if (response != null)
				reply(response.withCorrelationID(aMessage));
		}
		catch (Throwable t)
		{
			RemoteMessage errorMessage = getErrorMessage("unable to process message", t, aMessage);
			log.error("client[" + this + "] " + errorMessage.get("message"), t);
			reply(errorMessage.withCorrelationID(aMessage));
		}
	}

	@OnWebSocketClose
	public void onWebSocketClose(Session aSession, int aCloseCode, String aReason)
	{
		// Close runs first; the log line then adds a label for the close code.
		close();
		log.info("client[" + this + "] disconnected -> code " + aCloseCode + " [" + getCloseCodeString(aCloseCode) + "], " + (aReason == null
				? "no reason specified"
				: "reason [" + aReason + "]"));
	}

	@OnWebSocketConnect
	public void onWebSocketConnect(Session aSession)
	{
		// A second connect throws, as does a connect after close.
		assertState(Lifecycle.CREATED);
		if (aSession == null)
			throw new RuntimeException("session can't be null");
		log.info("client[" + this + "] connected");
		this.hostName = aSession.getRemoteAddress().toString();
		this.session = aSession;
		// The throttler hands the messages it releases to reply.
		this.navScopeUpdatesThrottler = new ConsumeRateThrottler<>(this::reply, NAV_SCOPE_UPDATE_MESSAGES_THROTTLE_RATE_MS);
		this.navScopeUpdatesThrottler.start();
		// Must precede the handshake, because reply drops messages unless the state is CONNECTED
		// or LOGGED_IN.
		this.state = Lifecycle.CONNECTED;
		reply(new RemoteMessage().withType("handshake").with("serverVersion", OMSSpoolerVersion.getVersion()).with("sessionId", this.spoolerSessionId)
				.with("apiVersion", OMSSpoolerVersion.getWebsocketApiVersion()).with("serverName", this.serverName));
	}

	@OnWebSocketError
	public void onWebSocketError(Session aSession, Throwable aThrowable)
	{
		log.error("client[" + this + "] received error", aThrowable);
	}

	@OnWebSocketFrame
	public void onWebSocketFrame(Frame frame)
	{
		// Any frame, including pong frames answering pings, counts as activity and keeps isExpired
		// false.
		this.lastActivityTimestamp = System.nanoTime();
	}

	/**
	 * Pings the client and, for logged in connections, will:
	 * <ul>
	 * <li>Send the status of printers with open queues</li>
	 * <li>Update potentially modified Client table view describers</li>
	 * <li>Protract User-session for active web-socket connection</li>
	 * </ul>
	 * To avoid excessively frequent work for these checks, execution rate is limited depending on {@code MIN_PERIODIC_UPDATE_INTERVAL} global constant
	 */
	public void performPeriodicUpdates()
	{
		// The ping goes out on every call, but the heavier work runs at most once per interval.
		// For example, with the last update at 0 s, a call at 10 s only pings and returns, while a
		// call at 16 s does the full pass and stores 16 s.
		if (this.state == Lifecycle.CONNECTED || this.state == Lifecycle.LOGGED_IN) // Only process periodic jobs for CONNECTED or LOGGED_IN connections
		{
			try
			{
				this.session.getRemote().sendPing(PING_MESSAGE);
			}
			catch (Throwable t)
			{
				log.error("can't send ping to client[" + this + "]", t);
			}
			long nowNano = System.nanoTime();
			if (nowNano - this.lastUpdateTimestamp < MIN_PERIODIC_UPDATE_INTERVAL)
				return;
			if (this.state == Lifecycle.LOGGED_IN) // Only update printer status, TableDescriptorManager and ProtractUserSession for LOGGED_IN connections
			{
				Iterator<PrinterLocator> locators = this.printerQueueDispatchers.keySet().iterator();
				// Shares this lock with closeAllQueues, so the status loop and the queue shutdown
				// do not run at the same time.
				synchronized (this.printerQueueDispatchers)
				{
					while (locators.hasNext())
					{
						PrinterLocator locator = locators.next();
						// When createByLocator yields null, computeIfAbsent stores nothing, so
						// that printer is tried again on the next pass and is skipped this time.
						RemotePrinterStatusQuery query = this.printerStatusQueries.computeIfAbsent(locator, RemotePrinterStatusQuery::createByLocator);
						if (query != null)
						{
							reply(new RemoteMessage().withType("updatePrinterStatus")
									.with("printerLocator", locator.getPrinterID())
									.with("status", query.query()));
						}
					}
				}
				// May fire onDescriptorsChanged, which restarts the scope and the queues.
				this.tableDescriptorManager.checkIfUpdated();
				this.tokenService.protract(getUserSession());
			}
			this.lastUpdateTimestamp = nowNano;
		}
	}

	public boolean isExpired(long aCurrentNanos, long aMaxInactivityNanos)
	{
		// Compares nanoTime differences as nanoTime requires. For example, with a 60 s limit and
		// the last frame 70 s ago it returns true; a CLOSED socket is expired whatever its
		// timestamps.
		return this.state == Lifecycle.CLOSED || aCurrentNanos - this.lastActivityTimestamp > aMaxInactivityNanos;
	}

	@Override
	public boolean openQueue(PrinterLocator aPrinterLocator)
	{
		if (aPrinterLocator == null)
			throw new IllegalArgumentException("printer locator can't be null");
		// The dispatcher is built before the putIfAbsent check; only the one that wins the slot is
		// started, so a duplicate open returns false and its dispatcher never runs.
		RemotePrinterQueueDispatcher newDispatcher = new RemotePrinterQueueDispatcher(aPrinterLocator, this, this, this.jobsMapper);
		if (this.printerQueueDispatchers.putIfAbsent(aPrinterLocator, newDispatcher) == null)
		{
			newDispatcher.start();
			return true;
		}
		else
			return false;
	}

	@Override
	public boolean closeQueue(PrinterLocator aPrinterLocator)
	{
		// A null locator makes ConcurrentHashMap.remove throw NullPointerException.
		RemotePrinterQueueDispatcher queueDispatcher = this.printerQueueDispatchers.remove(aPrinterLocator);
		if (queueDispatcher == null)
			return false;
		else
		{
			queueDispatcher.stop();
			return true;
		}
	}

	private void closeAllQueues()
	{
		try
		{
			synchronized (this.printerQueueDispatchers)
			{
				// A parallelism threshold of Long.MAX_VALUE makes forEachValue run sequentially in
				// the calling thread; any failure is swallowed so close can continue.
				this.printerQueueDispatchers.forEachValue(Long.MAX_VALUE, RemotePrinterQueueDispatcher::stop);
				this.printerQueueDispatchers.clear();
			}
		}
		catch (Throwable ignored)
		{
		}
	}

	private void restartAllQueues()
	{
		// Called after the column descriptors change, so the open queues are rebuilt with the new
		// job mapping.
		this.printerQueueDispatchers.forEachValue(Long.MAX_VALUE, RemotePrinterQueueDispatcher::restart);
	}

	@Override
	public RemotePrinterStatus updatePrinterStatus(PrinterLocator aPrinterLocator)
	{
		// A cached query is preferred; otherwise a one-off query is built and not cached, and null
		// is returned when none can be created for the locator.
		RemotePrinterStatusQuery query = this.printerStatusQueries.get(aPrinterLocator);
		if (query == null)
			query = RemotePrinterStatusQuery.createByLocator(aPrinterLocator);
		return query == null
				? null
				: query.forceQuery();
	}

	@Override
	public void reply(RemoteMessage aMessage)
	{
		// Outside CONNECTED and LOGGED_IN messages are dropped silently. sendStringByFuture does
		// not wait for delivery, so only failures thrown at once reach the catch.
		if (this.state == Lifecycle.CONNECTED || this.state == Lifecycle.LOGGED_IN)
		{
			try
			{
				this.session.getRemote().sendStringByFuture(this.gson.toJson(aMessage));
			}
			catch (Throwable t)
			{
				log.error("can't send message to client[" + this + "]", t);
				// Only a WebSocketException closes the connection; any other failure is just
				// logged.
				if (t instanceof WebSocketException)
				{
					log.info("closing connection because of exception");
					close();
				}
			}
		}
	}

	void setDaemon(SpoolerWebSocketDaemon aDaemon)
	{
		this.daemon = aDaemon;
	}

	@Override
	public void broadcast(RemoteMessage aMessage)
	{
		// Throws NullPointerException if setDaemon was never called.
		this.daemon.broadcast(aMessage);
	}

	@Override
	public String getHost()
	{
		return this.hostName;
	}

	@Override
	public void closeConnection()
	{
		close();
	}

	@Override
	public UserDataProvider getUserDataProvider()
	{
		// These getters refuse to hand out per-user services before login by throwing
		// IllegalStateException.
		assertState(Lifecycle.LOGGED_IN);
		return this.userManager;
	}

	@Override
	public synchronized OMSSpoolerSessionToken getUserSession()
	{
		return this.sessionToken;
	}

	private synchronized void setUserSession(OMSSpoolerSessionToken aToken)
	{
		this.sessionToken = aToken;
	}

	@Override
	public RemotePrinterQueueManager getPrinterQueueManager()
	{
		// The socket itself acts as the queue manager, backed by its dispatcher map.
		assertState(Lifecycle.LOGGED_IN);
		return this;
	}

	@Override
	public JobsTableDescriptorManager getJobsTableDescriptorManager()
	{
		assertState(Lifecycle.LOGGED_IN);
		return this.tableDescriptorManager;
	}

	@Override
	public JobNavigationScopeManager getNavigationManager()
	{
		assertState(Lifecycle.LOGGED_IN);
		return this.navigationManager;
	}

	@Override
	public JobSchedulingService getJobSchedulingService()
	{
		assertState(Lifecycle.LOGGED_IN);
		return this.jobSchedulingService;
	}

	@Override
	public void onScopeLoadingStateChange(JobNavigationScopeManager.ScopeLoadingState aNewScopeLoadingState)
	{
		// When loading starts, the columns hash is refreshed before the client is told; the filter
		// ID is added only if one is active.
		if (aNewScopeLoadingState == JobNavigationScopeManager.ScopeLoadingState.STARTED)
			this.tableDescriptorManager.updateColumnsHash();
		reply(new RemoteMessage().withType("navigationScope").withOptional("filterId", this.navigationManager.getActiveFilterID())
				.with("status", aNewScopeLoadingState.toString()));
	}

	@Override
	public void onScopeLoadingProgress(int aPercents)
	{
		reply(new RemoteMessage().withType("navigationScope")
				.with("status", JobNavigationScopeManager.ScopeLoadingState.STARTED)
				.withOptional("filterId", this.navigationManager.getActiveFilterID())
				.with("percent", aPercents));
	}

	@Override
	public void onScopeJobsLoadingStarted(int aJobsTotal, int aScopeSize, int aPageSize, int aCurrentPage, int aLastPage, boolean aFollowLastPage, List<Map<String, Object>> aMappedJobs)
	{
		// Sends the first batch of mapped jobs together with the paging figures.
		reply(new RemoteMessage().withType("navigationScope").with("action", "opened")
				.withOptional("filterId", this.navigationManager.getActiveFilterID()).with("jobsTotal", aJobsTotal)
				.with("scopeSize", aScopeSize).with("pageSize", aPageSize)
				.with("currentPage", aCurrentPage).with("lastPage", aLastPage)
				.with("followLastPage", aFollowLastPage).with("jobs", aMappedJobs));
	}

	@Override
	public void onScopeJobsLoadingFinished()
	{
		reply(new RemoteMessage().withType("navigationScope").withOptional("filterId", this.navigationManager.getActiveFilterID()).with("action", "created"));
	}

	@Override
	public void onScopeNavigationDataChanged(int aJobsTotal, int aScopeSize, int aPageSize, int aCurrentPage, int aLastPage)
	{
		// Goes into the throttler rather than straight to reply; all other scope messages are sent
		// at once.
		this.navScopeUpdatesThrottler // Throttled to filter out unnecessary updates
				.add(new RemoteMessage().withType("navigationScope").withOptional("filterId", this.navigationManager.getActiveFilterID()).with("action", "updated")
						.with("jobsTotal", aJobsTotal).with("scopeSize", aScopeSize)
						.with("pageSize", aPageSize).with("currentPage", aCurrentPage)
						.with("lastPage", aLastPage));
	}

	@Override
	public void onScopeFollowLastPageStatusChanged(boolean aFollowLastPage)
	{
		reply(new RemoteMessage().withType("navigationScope").with("action", "updated")
				.with("followLastPage", aFollowLastPage));
	}

	@Override
	public void onScopeJobAdded(Map<String, Object> aMappedJob)
	{
		reply(new RemoteMessage().withType("navigationScope").with("action", "added").with("job", aMappedJob));
	}

	@Override
	public void onScopeJobUpdated(Map<String, Object> aMappedJob)
	{
		reply(new RemoteMessage().withType("navigationScope").with("action", "updated").with("job", aMappedJob));
	}

	@Override
	public void onScopeJobRemoved(JobLocator aJobLocator)
	{
		reply(new RemoteMessage().withType("navigationScope").with("action", "deleted")
				.with("jobLocator", aJobLocator));
	}

	@Override
	public void onScopeFilterChanged(String aFilterId)
	{
		// A null filter is sent as an empty string so the field is always present.
		reply(new RemoteMessage().withType("navigationScope").with("filter", aFilterId == null
				? ""
				: aFilterId));
	}

	@Override
	public void onDescriptorsChanged(List<JobsTableColumnDescriptor> aColumnDescriptors)
	{
		try
		{
			// The callback argument is not used; the columns are read again from the manager. The
			// mapper is updated first so the restarted scope and queues map jobs with the new
			// columns, and any failure, including a state assertion, is only logged.
			this.jobsMapper.setColumnDescriptors(this.tableDescriptorManager.getColumnDescriptors());
			getNavigationManager().restartScope();
			restartAllQueues();
		}
		catch (Throwable t)
		{
			log.error("can't update user navigation scope for client[" + this + "]", t);
		}

	}

	@Override
	public void onUserDeleted(UserDescriptor aUserDescriptor)
	{
		// Deleting the user ends this connection at once.
		close();
	}

	@Override
	public void onUserUpdated(UserDescriptor aUserDescriptor)
	{
		if (this.state == Lifecycle.LOGGED_IN)
		{
			// Authenticates again with the stored token and replaces the session token, then
			// removes "password" from the properties before they are sent to the client.
			setUserSession(this.authService.authenticate(this.authToken));
			Map<?, ?> policies = aUserDescriptor.getProperties();
			policies.remove("password");
			reply(new RemoteMessage().withType("updateUser").with("userName", aUserDescriptor.getUserName()).with("policies", policies));
		}
	}

	@Override
	public void onImportStarted(PrintersImportInfo aInfo)
	{
		// The three import events are forwarded unchanged, differing only in their action.
		reply(new RemoteMessage().withType("printersImport").withAction("started").with("data", aInfo));
	}

	@Override
	public void onImportUpdated(PrintersImportInfo aInfo)
	{
		reply(new RemoteMessage().withType("printersImport").withAction("updated").with("data", aInfo));
	}

	@Override
	public void onImportFinished(PrintersImportInfo aInfo)
	{
		reply(new RemoteMessage().withType("printersImport").withAction("finished").with("data", aInfo));
	}

	@Override
	public String toString()
	{
		// Used in every log line to identify the client by user and remote address.
		return "web-socket: " + this.userName + "@" + getHost();
	}

	/**
	 * Builds the printer listener as an anonymous class over the given socket and dispatcher map,
	 * so its callbacks only use those two objects.
	 */
	private static CauseAwarePrinterManagerListener createPrinterManagerListener(SpoolerWebSocket aWebSocket, Map<PrinterLocator, RemotePrinterQueueDispatcher> aPrinterQueueDispatchers)
	{
		return new CauseAwarePrinterManagerListener()
		{
			private void notifyOfPrinterOperation(PrinterDescriptor aDescriptor, String aOperation, EventCause aCause)
			{
				aWebSocket.reply(new RemoteMessage()
										 .withType("printer")
										 .withAction(aOperation)
										 .withOptional("eventCause", aCause)
										 .with("printer", aDescriptor));
			}

			private void queueUpdated(PrinterDescriptor aDescriptor)
			{
				PrinterLocator locator = aDescriptor.getPrinterLocator();
				// The queue size message is sent only when the client has that queue open, but the
				// generic "updated" printer message, with no cause, is always sent.
				if (aPrinterQueueDispatchers.containsKey(locator))
					aWebSocket.reply(new RemoteMessage().withType("updatePrinterQueue")
											 .withAction("size-updated")
											 .with("locator", locator)
											 .with("queueSize", aDescriptor.getQueueSize()));
				notifyOfPrinterOperation(aDescriptor, "updated", null);
			}

			@Override
			public void printerCreated(PrinterDescriptor aDescriptor, EventCause aCause)
			{
				notifyOfPrinterOperation(aDescriptor, "created", aCause);
			}

			@Override
			public void printerUpdated(PrinterDescriptor aDescriptor, EventCause aCause)
			{
				notifyOfPrinterOperation(aDescriptor, "updated", aCause);
			}

			@Override
			public void printerDeleted(PrinterDescriptor aDescriptor, EventCause aCause)
			{
				// The queue is closed before the client hears of the deletion.
				aWebSocket.closeQueue(aDescriptor.getPrinterLocator());
				notifyOfPrinterOperation(aDescriptor, "deleted", aCause);
			}

			@Override
			public void jobAdded(PrinterDescriptor aPrinterDescriptor, JobLocator aJobLocator)
			{
				queueUpdated(aPrinterDescriptor);
			}

			@Override
			public void jobRemoved(PrinterDescriptor aPrinterDescriptor, JobLocator aJobLocator)
			{
				queueUpdated(aPrinterDescriptor);
			}

			@Override
			public void jobIndexUpdated(PrinterDescriptor aPrinterDescriptor, JobLocator aJobLocator, int oldIndex, int newIndex)
			{
				queueUpdated(aPrinterDescriptor);
			}
		};
	}

	private static RemoteMessage getErrorMessage(String aReason, Throwable aThrowable, Object aSourceMessage)
	{
		// For example, a processing failure with message "X" gives "unable to process message ->
		// X".
		RemoteMessage errorMessage = new RemoteMessage().withMessage(aReason + " -> " + aThrowable.getMessage())
				.withType("error")
				.with("sourceMessage", aSourceMessage);
		// A String source means parsing failed, so it gets "invalid-message" whatever the
		// exception type.
		if (aSourceMessage instanceof String)
			errorMessage.withErrorCode("invalid-message");
		else
		{
			// For security errors the message is replaced by the bare exception text without the
			// reason prefix; processor exceptions bring their own code and data, and anything else
			// is "undefined".
			if (aThrowable instanceof OMSSecurityExcepton)
				errorMessage.withErrorCode("access-denied").withMessage(aThrowable.getMessage());
			else if (aThrowable instanceof RemoteMessageProcessorException)
			{
				RemoteMessageProcessorException exception = (RemoteMessageProcessorException)aThrowable;
				errorMessage.withData(exception.getData()).withErrorCode(exception.getCode());
			}
			else
				errorMessage.withErrorCode("undefined");

		}
		return errorMessage;
	}

	private static String getCloseCodeString(int aCloseCode)
	{
		// Turns a close code into a readable label for the disconnect log; codes not listed give
		// "UNKNOWN".
		switch (aCloseCode)
		{
			case 1000:
				return "NORMAL";
			case 1001:
				return "SHUTDOWN";
			case 1003:
				return "BAD_DATA";
			case 1004:
				return "UNDEFINED";
			case 1006:
				return "ABNORMAL";
			case 1007:
				return "BAD_PAYLOAD";
			case 1008:
				return "POLICY_VIOLATION";
			case 1009:
				return "MESSAGE_TOO_LARGE";
			case 1010:
				return "REQUIRED_EXTENSION";
			case 1011:
				return "SERVER_ERROR";
			case 1012:
				return "SERVICE_RESTART";
			case 1013:
				return "TRY_AGAIN_LATER";
			case 1015:
				return "FAILED_TLS_HANDSHAKE";
			default:
				return "UNKNOWN";
		}
	}
}
