/*
 * Runs each spool job on a shared pool of worker threads: start queues the channel, and run hands
 * the job to a named task item or to a task the task handler picks. Failures end up as error
 * messages on the job. A static counter shows how many channels are executing at any moment.
 */
package com.lh.spooler.workflow;

import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactoryUser;

import com.lh.spooler.Config;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.TaskHandlerDaemon;

import org.apache.log4j.Logger;

public class JobChannel implements Runnable {

	private static Logger log = Logger.getLogger("spooler.job-channel");
	
	private static int COUNTER = 0;
	
	private SpoolJob job;

	/**
	 * One pool serves all channels and is capped at 20 threads; the static block keeps at least 2,
	 * drops idle threads after a minute and starts 4 when the class loads.
	 */
	private static Executor pool = new PooledExecutor(20);
	private static ThreadFactory tf;
	
	/**
	 * Fallback used when no task matches: instead of throwing, it records a localized error
	 * message with the job ID on the job.
	 */
	private static final TaskInt NULL_TASK = new TaskInt() {
		
		public void startTask(SpoolJob job) {
			try {
				String msg = Config.res.getString(
						"JobChannel_no_competent_Task_found_for_this_print_job",new String[] {
								String.valueOf(job.getJobID())
						});
				
				JobChannel.getSpooler()
					.getJobHandler().addJobErrorMessage(job.getJobLocator(),msg);
			} catch (Exception e) {
				log.error("can't execute NULL-TASK.",e);
			}
		}

		public void stopTask() {
			// do nothing.
		}
		
	};

	static {
		((PooledExecutor) pool).setMinimumPoolSize(2);
		((PooledExecutor) pool).setKeepAliveTime( 1000 * 60 );// Remove idle threads after 1 minute
		tf = new ThreadFactory(){
			public Thread newThread(Runnable runnable) {
				Thread t = new Thread(runnable);
				t.setName("JobChannel@" + t.hashCode());
				return t;
			}
		};
		((ThreadFactoryUser) pool).setThreadFactory(tf);
		((PooledExecutor) pool).createThreads(4);
	}
	
    public JobChannel(SpoolJob aJob) {
        this.job = aJob;
    }

    public void start() {
    	try {
    		// Queues the job without waiting; anything thrown by the submission itself is only
    		// logged.
    		pool.execute(this);
    	}catch (Throwable t) {
    		log.error("execution task interrupted: ", t);
    	}
    }

    private void setUp() {
    	JobChannel.incrementCounter();
    }

    private void tearDown() {
    	JobChannel.decrementCounter();
    }

    private void executeJob() {

    	String taskName = job.getTaskName();
    	String taskItemName = job.getTaskItemName();
    	
    	if (getSpooler() != null) {
    		// The job goes straight to a task item only when both names are set; otherwise a task
    		// is picked. A missing item throws, and run then reports it on the job. With no
    		// spooler instance, nothing runs at all.
    		if (taskName != null && taskItemName != null) {
    			TaskItemInt item = getSpooler().getTaskHandler().getTaskItem(taskName,taskItemName);
    			if (item == null) 
    				throw new RuntimeException("can't find requested task-item. task-name: " + taskName + " task-item-name: " + taskItemName);
    			item.startTaskItem(job);
    		}else 
    			selectTask(job).startTask(job);
    	}
    }
    
    private static SpoolerInt getSpooler() {
    	return Spooler.getSpoolerInstance();
    }
    
    private TaskInt selectTask(SpoolJob aJob) {
    	TaskInt task = null;
    	SpoolerInt spooler = getSpooler();
    	if (spooler != null) {
    		TaskHandlerDaemon thDaemon = spooler.getTaskHandler(); 
    		if (aJob.getTaskName() != null)
    			task = thDaemon.getTask(aJob.getTaskName());
    		else task = thDaemon.selectTask(job);
    	} 
    	
    	// Both the lookup by name and the selection may return null, which maps to NULL_TASK so
    	// the caller can always call startTask.
    	return task != null ? task : NULL_TASK;
    }
    
    public void run() {
        try {
        	setUp();
            executeJob();
        } catch (Throwable t) {
        	log.error(t.getMessage(),t);
            try {
				JobHandlerUtil.addJobErrorMessage(job,t.getMessage());
			} catch (Exception e) {
				log.error(e);
			}
        } finally { 
        	// The decrement is in finally, so the counter returns to its earlier value even when
        	// the job fails.
        	tearDown();
        }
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

}
