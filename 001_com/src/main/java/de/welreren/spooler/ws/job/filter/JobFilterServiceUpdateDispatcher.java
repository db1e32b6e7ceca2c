/*
 * Pushes job-filter changes to the clients holding live queries on them. Each event enters through
 * one of the on... methods and is handed, with a key, to an invocation queue that start creates.
 * It later runs sendFilterUpdates, which walks the live queries of the jobfilter domain that
 * belong to the event's filter. For each one it re-reads the window of jobs, diffs it against the
 * entries stored before and sends create, delete, update and meta messages over JMS. start must
 * run before any event arrives, because the queue exists only after it; stop halts and clears the
 * queue.
 */
package de.welreren.spooler.ws.job.filter;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.ws.job.filter.JobFilter.JobFilterEvent;
import de.welreren.spooler.ws.query.LiveQueryAction;
import de.welreren.spooler.ws.query.LiveQueryDestinationProducer;
import de.welreren.spooler.ws.query.LiveQueryEntry;
import de.welreren.spooler.ws.query.LiveQueryMessage;
import de.welreren.spooler.ws.query.LiveQueryMessageException;
import de.welreren.spooler.ws.query.LiveQueryService;
import de.welreren.spooler.ws.query.LiveQueryUpdate;
import de.welreren.spooler.ws.security.OMSSpoolerSessionToken;
import de.welreren.spooler.ws.security.OMSSpoolerSessionTokenService;
import de.welreren.util.MapUtil;
import de.welreren.util.invocation.InvocationQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.springframework.jms.core.JmsTemplate;

public class JobFilterServiceUpdateDispatcher { 
	
	private final static Logger log = Logger.getLogger("spooler.ws.job-filter-update-dispatcher");
	
	private LiveQueryDestinationProducer liveQueryDestinationProducer;
	private JmsTemplate jmsTemplate;
	private LiveQueryService liveQueryService;
	
	private InvocationQueue invocationQueue;
	private OMSSpoolerSessionTokenService sessionTokenService;
	
	/**
	 * sendFilterUpdates reads this flag, so queued runs that still execute after stop send
	 * nothing.
	 */
	private boolean started = false;
	
	public void start() throws Exception {
		final int batchSize = 50;
		final int batchDelay = 1000;
		// The queue gets a name, batch size 50 and batch delay 1000, and each start builds a new
		// one.
		this.invocationQueue = new InvocationQueue("ws.job-filter-update-dispatcher", batchSize, batchDelay);
		this.invocationQueue.start();
		started = true;
		log.info("started");
	}
	public void stop() {
		invocationQueue.stop();
		invocationQueue.clear();
		started = false;
		log.info("stopped");
	}
	
	/**
	 * The filter is ignored, so the key handed to the invocation queue is the event object itself.
	 */
	private Object getKey(JobFilter aFilter, final JobFilterEvent aEvent) {
		return aEvent;
	}

	public void onEntryAdded(JobFilter aFilter, final JobFilterEvent aEvent) {
		onFilterEvent(aFilter, aEvent);
	}
	public void onEntryDeleted(JobFilter aFilter, final JobFilterEvent aEvent) {
		onFilterEvent(aFilter, aEvent);
	}
	public void onEntryUpdated(JobFilter aFilter, final JobFilterEvent aEvent) {
		onFilterEvent(aFilter, aEvent);
	}
	public void onFilterUpdated(JobFilter aFilter, final JobFilterEvent aEvent) {
		onFilterEvent(aFilter, aEvent);
	}
	
	private void onFilterEvent(JobFilter aFilter, final JobFilterEvent aEvent) {
		final Object key = getKey(aFilter, aEvent);
		invocationQueue.invoke(key, new Runnable() {
			@Override
			public void run() {
				sendFilterUpdates(aFilter, aEvent);
			}
		});
	}
	
	private static class RangeCompareResult {
		public final ArrayList<JobLocator> inserted = new ArrayList<JobLocator>();
		public final ArrayList<JobLocator> updated = new ArrayList<JobLocator>();
		public final ArrayList<JobLocator> deleted = new ArrayList<JobLocator>();
	}
	
	/**
	 * The set differences rely on JobLocator equality. Example: old [A, B, C], new [B, C, D] and
	 * an update event for C give inserted [D], deleted [A] and updated [C]. An update event for A
	 * would give no updated entry, because A has left the window.
	 */
	private RangeCompareResult compare(Collection<JobLocator> aOld, Collection<JobLocator> aNew, JobFilterEvent aEvent) {
		final RangeCompareResult result = new RangeCompareResult();
		
		/* find inserted */
		result.inserted.addAll(aNew);
		result.inserted.removeAll(aOld);
		
		/* find deleted */
		result.deleted.addAll(aOld);
		result.deleted.removeAll(aNew);
		
		/* find updated */
		if (aEvent.isUpdate() && aNew.contains(aEvent.locator) && aOld.contains(aEvent.locator)) {
			result.updated.add(aEvent.locator);
		}
		return result;
	}
	
	private void sendIfAny(LiveQueryMessage aMessage) throws Exception {
		if (isMessageToSend(aMessage)) {
			aMessage.send(jmsTemplate, liveQueryDestinationProducer);
		}
	}
	
	private boolean isMessageToSend(LiveQueryMessage aMessage) {
		// A message is sent only when neither isQueriesEmpty nor isUpdateDataEmpty reports true.
		return !(aMessage.isQueriesEmpty() || aMessage.isUpdateDataEmpty());
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private synchronized void sendFilterUpdates(JobFilter aFilter, final JobFilterEvent aEvent) {
		try {
			if (started) {
				for (LiveQueryEntry<JobLocator> liveQuery: liveQueryService.enumerateByDomain("jobfilter")) {
					final JobFilterRequest request = (JobFilterRequest)liveQuery.getRequest();
					// Live queries of other filters share the jobfilter domain and are skipped.
					if (!request.getFilterID().equals(aFilter.getID())) {
						continue;
					}
					// Taken before updateMeta so that the log lines below show the meta both
					// before and after. Only a change in the generation number leads to a meta
					// message.
					final String metaBefore = MapUtil.toString(request.getMeta());
					final int oldGeneration = MapUtil.getGeneration(request.getMeta());
					final int newGeneration = MapUtil.getGeneration(request.updateMeta(aFilter, aEvent));
					
					Collection<JobLocator> oldValue = liveQuery.getEntries();
					Collection<JobLocator> newValue = aFilter.selectByRange(request.getOffset(), request.getLimit());
					
					RangeCompareResult c = compare(oldValue, newValue, aEvent);
					
					// The new window is stored before anything is sent, so the next event diffs
					// against it even if a send below fails.
					liveQuery.setEntries(newValue);
					
					final LiveQueryMessage create = new LiveQueryMessage(new LiveQueryUpdate(LiveQueryAction.CREATE, c.inserted));
					create.schedule(liveQuery);
					
					final LiveQueryMessage delete = new LiveQueryMessage(new LiveQueryUpdate(LiveQueryAction.DELETE, c.deleted));
					delete.schedule(liveQuery);
					
					final LiveQueryMessage update = new LiveQueryMessage(new LiveQueryUpdate(LiveQueryAction.UPDATE, c.updated));
					update.schedule(liveQuery);
					
					if (oldGeneration != newGeneration) {
						final LiveQueryMessage meta = new LiveQueryMessage(new LiveQueryUpdate(LiveQueryAction.UPDATE, (Serializable) request.getMeta()));
						meta.schedule(liveQuery);
						
						sendIfAny(meta);
						
						log.info("before: " + metaBefore);
						log.info("after:  " + MapUtil.toString(request.getMeta()));
					}
					
					// When the generation changed, meta goes out first, followed by deletions,
					// insertions and updates, each only if sendIfAny lets it through.
					sendIfAny(delete);
					sendIfAny(create);
					sendIfAny(update);
				}
			}
		} catch (LiveQueryMessageException e) {
			// The exception leaves the loop, so live queries after the failing one get no messages
			// in this run, and the session behind the failing entry is destroyed.
			log.warn("can not send job-filter-updates: " + e.getMessage());
			
			log.warn("trying to kill live-query's session");
			
			killSessionSilently(e.getEntry());
			
		} catch (Throwable aEx) {
			log.error("can not send job-filter-updates", aEx);
		}
	}
	
	/**
	 * A missing entry, session ID or token each ends with a warning, and any exception is logged
	 * and never rethrown, so the catch block that calls this cannot fail through it.
	 */
	private void killSessionSilently(LiveQueryEntry aQuery) {
		try {
			if (aQuery == null) {
				log.warn("can not kill session -> live-query is null");
				return;
			}
			final String id = aQuery.getID() != null ? aQuery.getID().getSessionToken() : null;
			if (id == null) {
				log.warn("can not kill session -> session-id is null");
				return;
			}
			OMSSpoolerSessionToken token = sessionTokenService.find(id);
			if (token == null) {
				log.warn("can not kill session[id] -> token is null");
				return;
			}
			sessionTokenService.destroy(token);
		} catch (Exception e) {
			log.warn("can not kill live-query's session: " + e.getMessage());
		}
	}
	
	/* Dependency Injection */
	
	public void setSessionTokenService(OMSSpoolerSessionTokenService aSessionTokenService) {
		this.sessionTokenService = aSessionTokenService;
	}
	
	public void setLiveQueryService(LiveQueryService aLiveQueryService) {
		this.liveQueryService = aLiveQueryService;
	}
	
	public void setJmsTemplate(JmsTemplate aJmsTemplate) {
		this.jmsTemplate = aJmsTemplate;
	}
	
	public void setLiveQueryDestinationProducer(LiveQueryDestinationProducer aLiveQueryDestinationProducer) {
		this.liveQueryDestinationProducer = aLiveQueryDestinationProducer;
	}
	
}
