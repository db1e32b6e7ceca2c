/*
 * Lifecycle base for job monitors. start clears the data, registers for job events and launches a
 * loader thread that processes all existing job locators, moving the status from ON through
 * LOADING to READY, or to ERROR on failure. stop unregisters, asks the loader to stop, waits for
 * it and clears the data again. start, stop, reset and getMonitorStatus synchronize on the
 * monitor, while the loader writes status through the unsynchronized setter.
 */
package de.welreren.spooler.monitor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.workflow.AbstractJobHandler;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractJobsMonitor
{
  protected final Logger log;
  /**
   * Volatile so that the loader thread's writes are seen without the lock.
   */
  private volatile Status monitorStatus = Status.OFF;
  private MonitorLoader monitorLoader;
  
  public enum Status { ON, OFF, LOADING, ERROR, READY };
  
  public AbstractJobsMonitor()
  {
    // Calls the abstract getLogger from the constructor, so an implementation must not rely on the
    // subclass's own instance fields.
    log = getLogger();
  }
  
  protected abstract Logger getLogger();
  
  protected abstract void clearData();
  
  protected abstract MonitorLoader createMonitorLoader();
  
  protected abstract void addAsJobEventListener();
  
  protected abstract void removeAsJobEventListener();
  
  protected abstract AbstractJobHandler getJobHandler();
  
  public final synchronized boolean start() throws Exception
  {
    // Only a monitor in OFF starts, so ERROR or READY must go through stop first.
    if(!Status.OFF.equals(monitorStatus)) return false;
    
    setMonitorStatus(Status.ON);

    clearData();

    // Listeners are registered before the loader starts, so changes made during loading reach the
    // data as well.
    addAsJobEventListener();
    
    monitorLoader = createMonitorLoader().start();
    
    log.info("started");
    
    return true;
  }
  
  public final synchronized boolean stop()
  {
    if(Status.OFF.equals(monitorStatus)) return false;
    
    removeAsJobEventListener();
    
    setMonitorStatus(Status.OFF);
    
    if(monitorLoader != null) 
    { 
      monitorLoader.stop();
      try
      {
        // The loader calls setMonitorStatus, which does not take the lock, so the join can complete
        // while this thread holds the lock.
        monitorLoader.join();
      }
      catch(InterruptedException e)
      { // swallow
      }
    }

    clearData();
    
    log.info("stopped");  
    
    return true;
  }
  
  public final synchronized boolean reset() throws Exception
  {
    if(Status.OFF.equals(monitorStatus)) return false;
    
    // stop and start take the monitor lock again, which Java's reentrant locks allow, and stop
    // leaves the status OFF, so start proceeds.
    stop();
    start();
    
    return true;
  }

  protected final void setMonitorStatus(Status aNewStatus)
  {
    monitorStatus = aNewStatus;
  }
  
  public final synchronized Status getMonitorStatus()
  {
    return monitorStatus;
  }

  protected abstract class MonitorLoader implements Runnable
  {
    private Thread thread;
    /**
     * Volatile flag polled by processJobs implementations. stop only sets it, so a loader that
     * never checks it runs to the end.
     */
    protected volatile boolean stopMe;
    protected final String threadNamePrefix;

    public MonitorLoader(String aThreadNamePrefix)
    {
      threadNamePrefix = aThreadNamePrefix;
    }
    
    public synchronized MonitorLoader start()
    {
      // A loader runs only once, and the monitor creates a new one on each start.
      if(thread != null) throw new IllegalStateException("already started");
      
      thread = new Thread(this);
      thread.setName(threadNamePrefix + "@" + thread.hashCode());
      stopMe = false;
      thread.start();
      
      return this;
    }
    
    protected abstract void processJobs(List<JobLocator> aJobs);

    @Override
    final public void run()
    {
      try
      {
        log.info(threadNamePrefix + " started");
        setMonitorStatus(Status.LOADING);

        processJobs(getJobHandler().getJobLocators());

        // A stopped loader reports OFF rather than READY, because its data covers only part of the
        // jobs.
        if(!stopMe) setMonitorStatus(Status.READY);
        else setMonitorStatus(Status.OFF);
      }
      catch(Throwable t)
      {
        // Any Throwable, errors included, ends loading with ERROR status, and the throwable itself
        // is not logged.
        setMonitorStatus(Status.ERROR);
      }
      finally
      {
        log.info(threadNamePrefix + " initialized");
      }
    }

    public synchronized void stop()
    {
      stopMe = true;
    }
    
    /**
     * Waits for the loader thread, and returns at once if the loader was never started.
     */
    public synchronized void join() throws InterruptedException
    {
      if(this.thread != null)
      {
        this.thread.join();
      }
    }
  }
}
