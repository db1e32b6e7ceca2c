package de.welreren.util.invocation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Same as InvocationQueue, but the delay between batches adapts to the load.
 */
public class InvocationQueueAdjustable implements InvocationQueueInt , Runnable {

  private final static Logger log = Logger.getLogger ( "invocation-queue-adjustable" );

  private Thread t;

  private boolean stopMe;

  private LinkedList invocationQueue;
  
  private Map invocationMap;

   /**
   * Configured number of items to dispatch within a batch.
   * A batch is the set of items to dispatch within one definted batch-delay 
   */
  protected int batchSize;

  /**
   * Configured delay to wait between dispatches to the recipient.
   * In fact the delay is between batches of items to dispatch 
   */
  protected long batchDelay;
  
  /**
   * Minimum delay to pause between batches of items to dispatch
   */
  protected long minBatchDelay;
  
  /**
   * Maximum delay to pause between batches of items to dispatch
   */
  protected long maxBatchDelay;

  /**
   * Value for decreasing batch delay when a batch wasn't filled completely
   */
  protected long batchDelayAdjustment;
  
  protected String name;
  
  public InvocationQueueAdjustable ( final String aName
                                   , int aBatchSize
                                   , long aBatchDelay
                                   , long aMinBatchDelay
                                   , long aMaxBatchDelay
                                   , long aBatchDelayAdjustment ) {
    super();
    name = aName;
    batchSize = aBatchSize;
    batchDelay = aBatchDelay;
    minBatchDelay = aMinBatchDelay;
    maxBatchDelay = aMaxBatchDelay;
    batchDelayAdjustment = aBatchDelayAdjustment;
  }

  public synchronized void start () {
    if ( t == null )
    {
      t = new Thread ( this );
      t.setName ( name + "@" + this.hashCode () );
      stopMe = false;
      invocationQueue = new LinkedList();
      invocationMap = new HashMap();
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

  protected void serviceLoop () throws Exception
  {
    while ( !stopMe )
    {
      final int queueSize = getQueueSize();
      int n = Math.min ( batchSize , queueSize );
        
      int i = 0; Runnable next = null;
      while ( !stopMe && i++ < n && (next = next ()) != null )
      {
        try {
        doRun ( next );
        } catch ( Throwable t ) {
          log.error ( "can't execute next runnable" , t );
        }
      }

      // i is incremented one extra time when the loop test fails, so a batch that is exactly full
      // counts as batchSize + 1.
      adjustBatchDelay ( i, queueSize );
      t.currentThread ().sleep ( batchDelay );
    }
  }

  protected void adjustBatchDelay ( int aDispatchedItemsNumber, int aQueueSize ) {
    // A batch that is not full shortens the delay by batchDelayAdjustment. A full batch jumps back
    // to the maximum. For example, with max 1000, min 100 and step 200, idle rounds go 800, 600,
    // 400, 200, 100.
    if (aDispatchedItemsNumber < batchSize) {
      // batch not filled -> decrease delay, bounded by minBatchDelay
      batchDelay -= batchDelayAdjustment;
    } else {
      batchDelay = maxBatchDelay;
    }
    // The minimum is clamped first and the maximum second, so if minBatchDelay > maxBatchDelay the
    // maximum wins.
    batchDelay = (batchDelay < minBatchDelay ? minBatchDelay : batchDelay);
    batchDelay = (batchDelay > maxBatchDelay ? maxBatchDelay : batchDelay);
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
  
  public void invoke ( final Runnable aRunnable ) {
    invoke ( (Object) aRunnable, aRunnable );
  }
  
  public Runnable next () {
    Runnable result = null;
    synchronized ( this ) {
      if ( !invocationQueue.isEmpty() ) {
        result = (Runnable) invocationMap.remove ( invocationQueue.removeFirst ());
      }
    }
    return result;
  }

  public void run() {
    try {
      setUp ();
      serviceLoop ();
    } catch ( Throwable t ) {
      log.error ( t.getMessage () , t );
    } finally {
      tearDown ();
    }
  }
}
