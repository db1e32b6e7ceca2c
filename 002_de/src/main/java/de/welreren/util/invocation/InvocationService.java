/*
 * Runs submitted Runnables one at a time on a dedicated thread in submission order, with no key
 * coalescing. The thread drains the list, then blocks on syncObj until invoke or stop notifies it.
 * Optional throttling pauses for nextSequenceDelay after a run of items when both settings are
 * positive. start creates the list and the lock, so it must precede invoke and size.
 */
package de.welreren.util.invocation;

import java.util.LinkedList;

import org.apache.log4j.Logger;

public class InvocationService implements InvocationServiceInt , Runnable {

  protected Logger log = Logger.getLogger ( "invocation-service" );

  private Object syncObj;
  
  private Thread t;

  private boolean stopMe;

  private LinkedList<Runnable> runnable;

  protected String name;

  /**
   * The defaults -1 and 0 disable throttling. The two setters return this, so they can be chained
   * before start.
   */
  private int maxSequenceSize = -1;

  private long nextSequenceDelay = 0;

  public InvocationService(String aName) {
    super();
    name = aName;
  }
  
  public InvocationService maxSequenceSize ( int aMaxSequenceSize ) {
    maxSequenceSize = aMaxSequenceSize;
    return this;
  }
  
  public InvocationService nextSequenceDelay ( long aNextSequenceDelay ) {
    nextSequenceDelay = aNextSequenceDelay;
    return this;
  }
  
  public synchronized void start() {
    if ( t == null )
    {
      t = new Thread(this);
      t.setName(name + "@" + this.hashCode());
      stopMe = false;
      runnable = new LinkedList<Runnable>();
     syncObj = new Object();
      t.start();
    }
  }

  public synchronized void stop()
  {
   if (t != null)
    {
      stopMe = true;
      t = null;
     notifyMe();
    }
  }

  private void waitMe()
  {
   synchronized (syncObj)
   {
    try
    {
     // The list and stop flag are checked while holding syncObj, so a notify that arrives after
     // draining the list is not lost.
     if (!stopMe && size() == 0) syncObj.wait();
    } catch (InterruptedException e)
    {
    }
   }
  }

  private void notifyMe()
  {
   synchronized (syncObj)
   {
    syncObj.notifyAll();
   }
  }

  private void setUp()
  {
    String info = "started max-sequence-size[" + maxSequenceSize + "] next-sequence-delay[" + nextSequenceDelay + "]";
    log.info(info);
  }

  private void tearDown()
  {
    String info = "stopped max-sequence-size[" + maxSequenceSize + "] next-sequence-delay[" + nextSequenceDelay + "]";
    log.info(info);
  }

  protected void serviceLoop()
  {
    Runnable next;
    int cnt;
    while (!stopMe)
    {
      cnt = 0;
      
      // A failing Runnable is logged, and the loop moves on to the next one.
      while (!stopMe && (next = next()) != null)
      {
        try
        {
          doInvoke(next);
        } catch (Throwable t)
        {
          log.error("can't process next runnable", t);
        }
        
        // cnt is compared with > after the increment, so the pause comes after maxSequenceSize + 1
        // items. With 3, items 1 to 4 run, then the sleep, then cnt restarts at 0.
        if ( maxSequenceSize > 0 && nextSequenceDelay > 0 ) {
          cnt++;
          if ( cnt > maxSequenceSize ) {
            try { cnt = 0; Thread.sleep ( nextSequenceDelay ); } catch (Throwable t) {
              log.error ( t.getMessage (), t );
            }
          }
        }
      }
      // Returns without waiting if items arrived or stop was set, so the outer loop rechecks both.
      waitMe();
    }
  }

  protected void doInvoke(Runnable aRunnable) throws Exception
  {
    if ( aRunnable != null) aRunnable.run();
    else log.error ( "skip do-invoke call - reason: null runnable" );
  }

  public int size()
  {
    int size = 0;
    synchronized (runnable)
    {
      size = runnable.size();
    }
    return size;
  }

  public void invoke(Runnable aRunnable)
  {
    synchronized (runnable)
    {
      runnable.add(aRunnable);
    }
    notifyMe();
  }

  public Runnable next()
  {
   Runnable runnable;
   synchronized (this.runnable)
    {
      runnable = this.runnable.size() > 0 ? this.runnable.removeFirst() : null;
    }
    return runnable;
  }

  /**
   * tearDown logs the stop even if the loop ends by an exception.
   */
  public void run()
  {
   try
   {
    setUp();
    serviceLoop();
   } finally
   {
    tearDown();
   }
  }
}
