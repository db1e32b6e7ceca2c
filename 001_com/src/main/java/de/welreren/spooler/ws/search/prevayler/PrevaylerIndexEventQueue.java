/*
 * Keeps the search index event queue persistent by holding an in-memory RAMIndexEventQueue as a
 * Prevayler prevalent system under prevaylerBase. The writes (add, remove and clear) run as
 * Prevayler transactions so they are journaled, while peek reads the in-memory queue directly.
 * setFactory, and setPrevaylerBase if used, must be called before start, because start builds the
 * Prevayler, takes the queue it restored and schedules snapshots on the spooler's system timer.
 * stop takes a final snapshot and closes the store.
 */
package de.welreren.spooler.ws.search.prevayler;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.ws.search.IndexEvent;
import de.welreren.spooler.ws.search.IndexEventBatch;
import de.welreren.spooler.ws.search.IndexEventQueue;
import de.welreren.spooler.ws.search.SearchServiceException;
import de.welreren.spooler.ws.search.ram.RAMIndexEventQueue;
import de.welreren.util.PrevaylerUtil;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;

//--- interface implementation --------------------------------------------------------------

public class PrevaylerIndexEventQueue implements IndexEventQueue {

  //--- fields --------------------------------------------------------------------------------

              private static final Logger         log = Logger.getLogger("spooler.ws.search.prevayler-index-queue");

              /**
               * This default is a relative path, so it resolves against the process working
               * directory unless setPrevaylerBase replaces it before start.
               */
              private String              prevaylerBase = "data/index/queue";

              /**
               * These stay null until start runs, so the queue methods can only be used after
               * start.
               */
              private Prevayler           prevayler;
              private IndexEventQueue        queue;
              private SpoolerFactory         factory;

  //--- accessor ------------------------------------------------------------------------------

  /**
   * Set base directory of prevayler portable object storage.
   *
   * @param aPrevaylerBase
   */
  public void setPrevaylerBase(String aPrevaylerBase) {
    prevaylerBase = aPrevaylerBase;
  }

  /**
   * Set spooler system.
   *
   * @param aFactory
   */
  public void setFactory(SpoolerFactory aFactory) {
    factory = aFactory;
  }

  // --- service methods -----------------------------------------------------------------------

  /**
   * Start prevayler based persistent queue.
   */
  public void start() throws Exception {
    // create restores the state from the snapshot and journal files in prevaylerBase. It starts
    // from the empty RAMIndexEventQueue configured below only when there is nothing to restore.
    prevayler = getPrevaylerFactory().create();
    queue = (IndexEventQueue)prevayler.prevalentSystem();
    // 10*60*1000L is 600000 ms, ten minutes, and the first run is at delay 0. PrevaylerUtil trims
    // old journal files after each snapshot is taken.
    PrevaylerUtil.scheduleSnapshotTask(factory.getSpooler().getSystemTimer(), 10*60*1000L, prevayler, prevaylerBase);

    log.info("started");
  }

  /**
   * Stop prevayler based persistent queue.
   */
  public void stop() {
    if(prevayler != null) {
      try {
        // A final snapshot lets the next start restore without replaying the journal. A failure
        // here is only logged, so stop never throws.
        prevayler.takeSnapshot();
        prevayler.close();
      }
      catch(Exception e) {
        log.error("can't close prevayler", e);
      }
    }

    log.info("stopped");
  }

  /**
   * Get the configured prevayler factory.
   *
   * @return
   */
  protected PrevaylerFactory getPrevaylerFactory() {
    PrevaylerFactory    factory;

    factory = new PrevaylerFactory();

    factory.configurePrevalentSystem(new RAMIndexEventQueue());
    factory.configurePrevalenceDirectory(prevaylerBase);

    // With deep copy off, each transaction object runs as given instead of as a copy.
    factory.configureTransactionDeepCopy(false);
    // The journal file rolls over at 300 * 1024 = 307200 bytes.
    factory.configureJournalFileSizeThreshold(300 * 1024);

    return factory;
  }

  // --- search queue interface ----------------------------------------------------------------

  /** {@inheritDoc} */
  @Override
  public void add(IndexEvent aEvent) throws SearchServiceException {
    // A SearchServiceException passes through unchanged. Any other exception is wrapped with a
    // queue-specific message.
    try { prevayler.execute(new AddEvent_TX(aEvent));}
    catch(SearchServiceException e) {
      throw e;
    }
    catch(Exception e) {
      throw new SearchServiceException("can not add event to the queue", e);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void remove(IndexEventBatch aBatch) throws SearchServiceException {
    // Only the batch's events list goes into the transaction.
    try { prevayler.execute(new RemoveEvent_TX(aBatch.events));}
    catch(SearchServiceException e) {
      throw e;
    }
    catch(Exception e) {
      throw new SearchServiceException("can not remove event from the queue", e);
    }
  }

  /** {@inheritDoc} */
  @Override
  public IndexEventBatch peek(int aEventsNumber) throws SearchServiceException {
    // No transaction is used, so the read is not journaled. queue is the same object that the
    // transactions change.
    return queue.peek(aEventsNumber);
  }

  /** {@inheritDoc} */
  @Override
  public void clear() throws SearchServiceException {
    try { prevayler.execute(new ClearQueue_TX());}
    catch(SearchServiceException e) {
      throw e;
    }
    catch(Exception e) {
      throw new SearchServiceException("can not clear queue", e);
    }
  }
}
