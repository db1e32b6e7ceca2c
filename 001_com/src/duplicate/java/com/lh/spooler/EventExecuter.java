/*
 * Runs one scheduled job-cleanup event. setEvent converts the event's time-to-live and period into
 * milliseconds, reads its OperationList and moves its next start past the current time. startTimer
 * then schedules run at that start and every period after. Each run advances and saves the next
 * start through EventHandler, then removes old jobs from the JobHandlerInt. setEvent has to come
 * before startTimer, since scheduling needs the event, the period and the start date.
 */
package com.lh.spooler;

import com.lh.recognition.OperationList;
import com.lh.spooler.workflow.JobHandlerInt;

import de.welreren.util.ThreadNameUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class EventExecuter extends TimerTask {

	private static Logger log = Logger.getLogger("spooler.event-executor");
	/**
	 * Counts runs in progress across all instances; it is changed and read only through the
	 * class-level synchronized methods.
	 */
	private static int COUNTER = 0;

	/**
	 * Set while run is working, so a timer tick that arrives during a long run is skipped instead
	 * of overlapping it.
	 */
	private boolean isrunning = false;
	private PFEvent event;
	private long timeToLife;
	private long periode;
	private OperationList OL;
	private Vector allowedFunctions = new Vector<>(4, 1);
	private JobHandlerInt jobHandler;
	private EventHandler eventhandler;
	private Timer timer;
	private java.text.SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm");
	private java.util.Date nextTimingDate;

	public EventExecuter(JobHandlerInt jobHandler, EventHandler eventHandler) {
		allowedFunctions.addElement(new IS_Function());
		allowedFunctions.addElement(new RegExp_Function());

		this.jobHandler = jobHandler;
		this.eventhandler = eventHandler;
	}

	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * A TimerTask can be scheduled only once, so each call schedules a fresh task that runs this
	 * one. Calling this a second time cancels the old timer and schedules on a new one.
	 */
	public void startTimer() {
		if (timer == null) {
			timer = new Timer(ThreadNameUtil.getThreadName(getClass().getName()));
		} else {
			timer.cancel();
			timer = new Timer(ThreadNameUtil.getThreadName(getClass().getName()));
		}
		log.debug("*** " + event.getEventName() + "  EVENT PARSED ***");
		log.debug("Next Start     :" + event.getNextTiming());
		log.debug("eventPeriod    :" + periode);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				EventExecuter.this.run();
			}
		}, nextTimingDate, periode);
	}

	private void deleteJobs() throws Exception {
		log.debug("event `" + event.getEventName() + "` started");
		// Jobs created before now minus the time-to-live are candidates; e.g. a time-to-live of 2
		// days considers only jobs older than 172,800,000 ms.
		long now = System.currentTimeMillis();
		long timeStamp = now - timeToLife;

		Iterator it = jobHandler.getJobLocators().iterator();
		while (it.hasNext()) {
			JobLocator locator = (JobLocator) it.next();
			FilterableInt infoJobView = jobHandler.getJobViewFilterable(locator);
			// When recognition is active, a candidate is removed if the OperationList returns true
			// for its job view; otherwise it is removed only when its state counts as green. Jobs
			// without a view are kept.
			if (infoJobView != null && infoJobView.getCreateTime() < timeStamp) {
				if (event.isRecognitionActiv()) {
					if (OL.getReturnValue(infoJobView)) {
						jobHandler.removeJob(locator);
					}
				} else {
					if (SpoolJob.isGreen(infoJobView.getState())) {
						jobHandler.removeJob(locator);
					}
				}
			}
		}
		log.debug("event `" + event.getEventName() + "` finished, " + (System.currentTimeMillis() - now) + "ms");
	}

	private synchronized boolean isRunning() {
		return isrunning;
	}

	private synchronized void setRunning(boolean aValue) {
		isrunning = aValue;
	}

	private synchronized static void incrementCounter() {
		COUNTER++;
	}

	private synchronized static void decrementCounter() {
		COUNTER--;
	}

	public synchronized static int getCounter() {
		return COUNTER;
	}

	/**
	 * The action to be performed by this timer task.
	 */
	public void run() {
		if (!isRunning()) {
			try {
				setRunning(true);
				incrementCounter();
				// The next start is advanced before saving, so the stored timing names the
				// following run. The save comes before the deletion, so a failing deletion does
				// not lose it.
				calcNewExcution();
				eventhandler.save();
				deleteJobs();
			} catch (Throwable t) {
				log.error("can not execute event", t);
			} finally {
				decrementCounter();
				setRunning(false);
			}
		}
	}

	private void calcNewExcution() {
		nextTimingDate = new java.util.Date(nextTimingDate.getTime() + periode);
		event.setNextTiming(sdf. format(nextTimingDate));
	}

	public PFEvent getEvent() {
		return event;
	}

	public void setEvent(PFEvent event) {
		this.event = event;
		// The period is computed before calcNextTimingDate because that method steps the start
		// forward by it.
		this.timeToLife = calcTime(event.getTimeToLife(), event.getTimeToLifeType());
		this.periode = calcTime(event.getPeriode(), event.getPeriodeType());
		setOperationList(event.getRecognitionNode());
		nextTimingDate = calcNextTimingDate(event.getNextTiming());
	}

	// type 0 = minutes, 1 = hours, otherwise days
	private long calcTime(String valueStr, int type) {
		// Example: "30" with type 0 gives 1,800,000 ms, and "2" with any type above 1 gives
		// 172,800,000 ms. A non-numeric value throws NumberFormatException.
		if (type == 0) {
			return Long.parseLong(valueStr) * 60000;
		} else if (type == 1) {
			return Long.parseLong(valueStr) * 3600000;
		} else {
			return Long.parseLong(valueStr) * 24 * 3600000;
		}
	}

	private java.util.Date calcNextTimingDate(String valueStr) {

		try {
			nextTimingDate = sdf.parse(valueStr);
			long nextTimingTime = nextTimingDate.getTime();
			// A start in the past is moved forward in whole periods until it is no longer before
			// now, and the new value is saved. For example, a start 25 hours ago with a one-day
			// period becomes 23 hours ahead.
			if (nextTimingTime < System.currentTimeMillis()) {
				while (nextTimingTime < System.currentTimeMillis()) {
					nextTimingTime = nextTimingTime + this.periode;
				}
				nextTimingDate = new Date(nextTimingTime);
				event.setNextTiming(sdf.format(nextTimingDate));
				eventhandler.save();
			}
		} catch (ParseException e) {
			log.error("error in EventExecutor.calcNextTimingDate() call", e);
		}
		return nextTimingDate;
	}

	public void setOperationList(Node recognitionNode) {
		// If several OperationList children exist, the last one wins; if there are none, OL keeps
		// its earlier value.
		for (Node runNode = recognitionNode.getFirstChild(); runNode != null; runNode = runNode.getNextSibling()) {
			if (runNode.getNodeName().equals("OperationList")) {
				OL = new OperationList(runNode, allowedFunctions);
			}
		}
	}

}
