/*
 * Runs one event on a java.util.Timer. On each period it moves the event's next timing forward,
 * saves all events through the EventHandler and removes jobs older than the event's time to live.
 * The constructor converts the event's time values to milliseconds and builds the OperationList
 * used to match jobs. updateNextTimingDate must be called before startTimer, because the timer
 * starts at the date it sets; stopTimer cancels the timer.
 */
package com.lh.spooler;

import com.lh.recognition.DefaultRecFunction;
import com.lh.recognition.OperationList;
import com.lh.spooler.workflow.JobHandlerInt;

import de.welreren.util.ThreadNameUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class EventExecuter extends TimerTask
{
	/** Standardlogger */
	private static final Logger log=Logger.getLogger("spooler.event-executor");
	
	/**
	 * Counts the executors currently inside run, across all instances; getCounter reads it.
	 */
	private static int COUNTER = 0;
	
	private final PFEvent event;
	private final EventHandler eventhandler;
	private final JobHandlerInt jobHandler;
	
	private final long periode;
	private final long timeToLife;
	
	/**
	 * Functions that the OperationList may call: IS and RegExp.
	 */
	private final Vector<DefaultRecFunction> allowedFunctions; 
	private final SimpleDateFormat sdf; 
	
	private boolean isRunning;
	private OperationList OL;
	private Timer timer;
    private Date nextTimingDate;
	
	public EventExecuter(JobHandlerInt aJobHandler,EventHandler aEventHandler, PFEvent aEvent)
	{
		allowedFunctions = new Vector<DefaultRecFunction>(4,1); 
		// Format of the event's next-timing text: two-digit day, month and year, then hours and
		// minutes.
		sdf = new SimpleDateFormat("dd.MM.yy HH:mm");
		isRunning = false;
	    allowedFunctions.addElement(new IS_Function());
	    allowedFunctions.addElement(new RegExp_Function());
		
		jobHandler = aJobHandler;
		eventhandler = aEventHandler;
		event = aEvent;
		// Time to live and period are converted to milliseconds once here, so later edits to the
		// event's text do not change this executor.
		timeToLife = calcTime(event.getTimeToLife(),event.getTimeToLifeType());
		periode = calcTime(event.getPeriode(),event.getPeriodeType());
		setOperationList(event.getRecognitionNode());
	}	


	/**
	 * The timer is cancelled but kept, and a later startTimer replaces it.
	 */
	public void stopTimer()
	{
		if (timer!=null)
		{
			timer.cancel();
		}
	}

	public void startTimer() 
	{
		if (timer== null)
		{
			timer = new Timer(ThreadNameUtil.getThreadName(getClass().getName()));      // Aufbau des Timer Objektes
		}
		else
		{
			// A cancelled Timer cannot be used again, so a new one is built.
			timer.cancel();							// timer beenden
			timer = new Timer(ThreadNameUtil.getThreadName(getClass().getName()));      // Aufbau des Timer Objektes
		}
		log.debug("*** "+event.getEventName()+"  EVENT PARSED ***");
		log.debug("Next Start     :"+event.getNextTiming());
		log.debug("eventPeriod    :"+periode);
		// A TimerTask can be scheduled only once, so each new Timer gets a new wrapper task that
		// delegates to run; at a fixed rate, runs missed after a delay are executed quickly in
		// succession to catch up.
		timer.scheduleAtFixedRate(new TimerTask()    // Task
					  {
						@Override
						public void run()
						{
							EventExecuter.this.run();
						}
					  },
					  nextTimingDate,
					  periode);
	}
	

	/**
	 * Jobs löschen.
	 * @throws Exception 
	 */
	private void deleteJobs() throws Exception
	{
		log.debug("event `"+event.getEventName()+"` started");
		
		long now=System.currentTimeMillis();

		// Jobs created before this cut-off are candidates; a time to live of 2 days gives now
		// minus 172,800,000 ms.
		final long timeStamp = now - timeToLife;
		
		for(Object locatorObj:jobHandler.getJobLocators())
		{
			JobLocator locator=(JobLocator) locatorObj;
			FilterableInt infoJobView = jobHandler.getJobViewFilterable(locator);
			
			if(infoJobView!=null)
			{
				if(infoJobView.getCreateTime()<timeStamp)
				{
					// With recognition active the OperationList decides, otherwise only jobs in a
					// green state are removed.
					if(event.isRecognitionActiv())
					{
						if(OL.getReturnValue(infoJobView))
						{
							jobHandler.removeJob(locator);
						}
					}
					else if(SpoolJob.isGreen(infoJobView.getState()))
					{
						jobHandler.removeJob(locator);
					}
				}
			}
		}

		log.debug("event `"+event.getEventName()+"` finished, "+(System.currentTimeMillis()-now)+"ms");
	}
	
	private synchronized boolean isRunning()
	{
		return isRunning;
	}
	
	private synchronized void setRunning(boolean aValue)
	{
		isRunning = aValue;
	}
	
	@Override
	public void run()
	{
		// A run is skipped while the previous one is still busy, so deletions never overlap for
		// this executor.
		if(!isRunning())
		{
			try
			{
				setRunning(true);
				incrementCounter();
				// The next timing is advanced and saved before jobs are deleted, so the file holds
				// the new time even if deleteJobs throws.
				calcNewExecution();
				eventhandler.save();
				deleteJobs();
			}
			catch(Throwable t)
			{
				// Catching Throwable keeps the Timer thread alive; an uncaught exception would end
				// it and cancel all further runs.
				log.error("can not execute event", t);
			}
			finally
			{
				decrementCounter();
				setRunning(false);
			}
		}
	}
	
	
	private void calcNewExecution()
	{
        // Adds exactly one period to the previous date, not to the current time, so the schedule
        // keeps its fixed rhythm.
        nextTimingDate = new Date(nextTimingDate.getTime() + periode);
		event.setNextTiming(sdf.format(nextTimingDate));
	}
	
	@Nonnull
	public PFEvent getEvent()
	{
		return event;
	}
	
	
	public boolean updateNextTimingDate()
	{
		String value=event.getNextTiming();
        boolean eventUpdated=false;
        try {
			nextTimingDate = sdf.parse( value );
			long nextTimingTime = nextTimingDate.getTime();
			// A past timing is pushed forward in whole periods until it is no longer in the past:
			// with 10:00 stored, the time now 10:25 and a 15-minute period, it becomes 10:30.
			if ( nextTimingTime < System.currentTimeMillis())
			{
				while ( nextTimingTime < System.currentTimeMillis() )
				{
					nextTimingTime +=  periode;
				}
				nextTimingDate = new Date( nextTimingTime );
				event.setNextTiming(  sdf.format(nextTimingDate) );
                eventUpdated=true;
			}
		} 
        catch (ParseException e)
        {
        	// On a parse error nextTimingDate keeps its previous value and false is returned.
        	log.error("error in EventExecutor.calcNextTimingDate() call"  , e);
        }
        
        return eventUpdated;
	}
	
	
	public void setOperationList(Node aRecognitionNode)
	{
        // Only OperationList children are used, and if there are several, the last one wins.
        for(Node runNode = aRecognitionNode.getFirstChild(); runNode != null;runNode = runNode.getNextSibling())
        {
            if(runNode.getNodeName().equals("OperationList"))
            {
                OL = new OperationList(runNode,allowedFunctions);
            }
        }
	}
	
	private static synchronized void incrementCounter()
	{
		COUNTER++;
	}
	
	private static synchronized void decrementCounter()
	{
		COUNTER--;
	}
	public static synchronized int getCounter()
	{
		return COUNTER;
	}
	
	private static long calcTime(@Nonnull String aValue,int aType)
	{
		switch(aType)
		{
			// Type 0 means minutes, 1 hours and any other value days; "30" with type 1 gives 30 *
			// 3,600,000 = 108,000,000 ms.
			case 0: return (Long.parseLong(aValue)*60*1000L);					//Minuten
			case 1: return (Long.parseLong(aValue)*60*60*1000L);				//Stunden
			default: return (Long.parseLong(aValue)*24*60*60*1000L);	//Tage
		}
	}
}
