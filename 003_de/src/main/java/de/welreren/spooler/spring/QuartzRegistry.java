/*
 * Registers a configured list of Quartz triggers, named as Spring beans, with a scheduler when
 * start() is called. The application context and scheduler must be injected before start. Each
 * trigger bean is looked up by name, and its job detail is stored first when the trigger carries
 * one. The trigger is then scheduled or rescheduled depending on whether Quartz already knows it,
 * while stop() only logs.
 */
package de.welreren.spooler.spring;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdScheduler;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.quartz.JobDetailAwareTrigger;

public class QuartzRegistry implements ApplicationContextAware {

	private static final Logger log = Logger.getLogger( "spooler.quartz.registry" );

	private ApplicationContext ctx;

	/**
	 * When false, existing triggers and jobs are left untouched instead of replaced.
	 */
	private boolean overwriteExistingJobs = true;
	
	private StdScheduler quartz;
	
	private List<String> triggers;
	
	public void start() throws Exception {
		
		/*
		 * register all trigger from here on scheduler
		 */
		for ( String next : getTriggers() ) {
			// A name with no matching bean makes getBean throw and aborts start, leaving earlier
			// triggers registered.
			Trigger t = (Trigger) ctx.getBean( next );
			addTriggerToScheduler( t );
		}
		
		log.info( "started" );
		
	}
	
	public void stop() {
		log.info( "stopped" );
	}
	
	public void setQuartz(StdScheduler aQuartz) {
		quartz = aQuartz;
	}
	
	public void setTriggers( List<String> aTriggers ) {
		triggers = aTriggers;
	}
	
	private List<String> getTriggers() {
		// Created lazily so start() with no triggers configured registers nothing instead of
		// failing.
		if ( triggers == null ) {
			triggers = new ArrayList<String>();
		}
		return triggers;
	}

	public void setApplicationContext( ApplicationContext aContext ) throws BeansException {
		ctx = aContext;
	}

	private boolean addTriggerToScheduler( Trigger trigger ) throws SchedulerException {
		
		boolean triggerExists = (quartz.getTrigger( trigger.getName(), trigger.getGroup() ) != null); 
		
		if (triggerExists && !this.overwriteExistingJobs) {
			return false;
		}

		// Check if the Trigger is aware of an associated JobDetail.
		if (trigger instanceof JobDetailAwareTrigger) {
			// The job is stored before the trigger because scheduleJob(Trigger) needs its job to
			// already exist in the scheduler.
			JobDetail jobDetail = ((JobDetailAwareTrigger) trigger).getJobDetail();
			addJobToScheduler( jobDetail );
		}

		if (!triggerExists) {
			try {
				quartz.scheduleJob(trigger);
			}
			catch (ObjectAlreadyExistsException ex) {
				// The trigger appeared between the existence check and scheduleJob; it is replaced
				// only when overwriting is allowed.
				if (log.isDebugEnabled()) {
					log.debug( "Unexpectedly found existing trigger, assumably due to cluster race condition: " +
							ex.getMessage() + " - can safely be ignored");
				}
				if (this.overwriteExistingJobs) {
					quartz.rescheduleJob( trigger.getName(), trigger.getGroup(), trigger);
				}
			}
		} else {
			quartz.rescheduleJob( trigger.getName(), trigger.getGroup(), trigger);
		}
		
		return true;
	}

	private boolean addJobToScheduler( JobDetail jobDetail ) throws SchedulerException {
		if (!this.overwriteExistingJobs && quartz.getJobDetail( jobDetail.getName(), jobDetail.getGroup() ) != null) {
			return false;
		}

		// The true flag makes addJob replace a stored job with the same name and group.
		quartz.addJob( jobDetail, true);
		return true;
	}

}
