/*
 * Runs queued Runnables on its own thread in batches: each cycle runs up to batchSize items in
 * arrival order, then sleeps batchDelay milliseconds. Items are stored by key. Invoking again with
 * a key that is still pending replaces its Runnable but keeps its place, so repeated work for one
 * key runs once. The queue and map are created by start, so start must precede invoke, size and
 * clear.
 */
package de.welreren.util.invocation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class InvocationQueue implements InvocationQueueInt , Runnable {

  private final static Logger log = Logger.getLogger ( "invocation-queue" );

  public InvocationQueue() {
   super();
  }

  public InvocationQueue(String aName, int aBatchSize, long aBatchDelay) {
    super();
    name = aName;
    batchSize = aBatchSize;
    batchDelay = aBatchDelay;
  }

  private Thread t;

  private boolean stopMe;

  private LinkedList invocationQueue;
  
  private Map invocationMap;
  
  protected long batchDelay;

  protected int batchSize;

  protected String name;

  public void setBatchDelay ( long aBatchDelay )
  {
    batchDelay = aBatchDelay;
  }

  public void setBatchSize ( int aBatchSize )
  {
    batchSize = aBatchSize;
  }

  public void setName ( String aName )
  {
    name = aName;
  }

  public synchronized void start ()
  {
    if ( t == null )
    {
      t = new Thread ( this );
      t.setName ( name + "@" + this.hashCode () );
      stopMe = false;
      // Existing collections are kept, so pending items survive a stop and restart.
      if ( invocationQueue == null )
      {
        invocationQueue = new LinkedList();
        invocationMap = new HashMap();
      }
      t.start ();
    }
  }

  public synchronized void stop ()
  {
    if ( t != null )
    {
      stopMe = true;
      t = null;
    }
  }

  private void setUp ()
    throws Exception
  {
     log.info ( "started -> batch-size: " + batchSize + "  batch-delay: " + batchDelay );
  }

  private void tearDown ()
  {
    log.info ( "stopped" );
  }

  /**
   * A thread that is no longer the current service thread also counts as stopped, so after stop
   * and a fresh start the old thread exits rather than running beside the new one.
   */
  private synchronized boolean isStopped ()
  {
    return stopMe || t != Thread.currentThread ();
  }

  protected void serviceLoop () throws Exception
  {
    while ( !isStopped () )
    {
      // The count is fixed per cycle. With batchSize 10 and 25 pending, cycles run 10, 10 and 5;
      // items added meanwhile wait for a later cycle.
      int n = Math.min ( batchSize , getQueueSize() );
        
      int i = 0; Runnable next = null;
      while ( !isStopped () && i++ < n && (next = next ()) != null )
      {
        try {
        doRun ( next );
        } catch ( Throwable t ) {
          log.error ( "can't execute next runnable" , t );
        }
      }

      // Sleeps after empty batches too, so batchDelay is also the polling interval.
      t.currentThread ().sleep ( batchDelay );
    }
  }

  protected void doRun(Runnable aRunnable) throws Exception {
    aRunnable.run ();
  }
  
  public int size() {
    return getQueueSize();
  }

  private int getQueueSize() {
    synchronized ( this ) {
      return invocationMap.size ();
    }
  }

  public void clear() {
    synchronized ( this ) {
      invocationMap.clear ();
      invocationQueue.clear ();
    }
  }
  
  public void invoke(Object aKey, Runnable aRunnable) {
    synchronized ( this ) {
      if ( !invocationMap.containsKey ( aKey ) ) invocationQueue.add ( aKey );
      invocationMap.put ( aKey, aRunnable );
    }
  }
  
  public void invoke ( final Runnable aRunnable )
  {
    invoke ( (Object) aRunnable, aRunnable );
  }
  
  public Runnable next ()
  {
    Runnable result = null;
    synchronized ( this )
    {
      if ( !invocationQueue.isEmpty() ) {
        // Removing the map entry together with its key keeps size, which counts the map, equal to
        // the pending count.
        result = (Runnable) invocationMap.remove ( invocationQueue.removeFirst ());
      }
    }
    return result;
  }

  public void run()
  {
    try
    {
      setUp ();

      serviceLoop ();

    } catch ( Throwable t )
    {
      log.error ( t.getMessage () , t );
    } finally
    {
      tearDown ();
    }
  }
}
