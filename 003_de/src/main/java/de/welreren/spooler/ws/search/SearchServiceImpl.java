/*
 * Links the spooler's job handler to the job index. start reads from Config whether indexing is on
 * and the batch size, and gives the job handler the event queue, or null when indexing is off. run
 * drains that queue one batch per call, turning each event into an IndexService add, update or
 * remove. reset empties queue and index and queues an update for every job and its children, so
 * later run calls rebuild the index. The setters must be called before start, which uses the
 * factory; with indexing off, reset and run return at once and find returns an empty list.
 */
package de.welreren.spooler.ws.search;

import com.lh.spooler.Config;
import com.lh.spooler.FilterableInt;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.workflow.AbstractJobHandler;
import com.lh.spooler.workflow.JobHandlerInt;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.ws.search.lucene.OMSQueryLucene;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class SearchServiceImpl implements SearchService {

  private final static Logger log=Logger.getLogger("spooler.ws.search.search-service");

  private IndexService indexService;
  private SpoolerFactory factory;
  private IndexEventQueue indexEventQueue;
  /**
   * start overwrites this from spooler.index.enabled, whose default there is false, so the true
   * here holds only until start runs.
   */
  private boolean indexEnabled=true;
  /**
   * Passed to peek on each run; start overwrites it from spooler.index.batch-size, so a value from
   * setBatchSize survives only if set after start.
   */
  private int batchSize=1000;

  public void start() throws Exception {
    indexEnabled=Config.getBooleanProperty("spooler.index.enabled",false);
    batchSize=Config.getIntProperty("spooler.index.batch-size",1000);
    // When indexing is off the handler receives null instead of the queue.
    factory.getSpooler().getJobHandler().setIndexEventQueue(indexEnabled?indexEventQueue:null);
    log.info("started: index-enabled["+indexEnabled+"] batch-size["+batchSize+"]");
  }

  public void stop() {
    // Only a started, enabled service attached a queue; with indexing off the handler already
    // holds null.
    if (indexEnabled) {
      factory.getSpooler().getJobHandler().setIndexEventQueue(null);
    }
    log.info("stopped");
  }

  public void setIndexEventQueue(IndexEventQueue aIndexEventQueue) {
    indexEventQueue=aIndexEventQueue;
  }

  public void setBatchSize(int aBatchSize) {
    batchSize=aBatchSize;
  }

  public void setFactory(SpoolerFactory aFactory) {
    factory=aFactory;
  }

  public void setIndexService(IndexService aIndexService) {
    indexService=aIndexService;
  }

  public void reset() throws SearchServiceException {
    try {
      if (!indexEnabled) {
        return;
      }

      // drop pending events and the whole index, then schedule an update for every job and its children
      indexEventQueue.clear();

      indexService.clear();
      JobHandlerInt jh=factory.getSpooler().getJobHandler();
      List<JobLocator> jobs=factory.getSpooler().getJobHandler().getJobLocators();
      for (Iterator<JobLocator> it=jobs.iterator();it.hasNext();) {
        JobLocator next=it.next();
        // Locators with no filterable view are skipped; for the others an update is queued for the
        // view's locator and each child locator, so a job with 3 children queues 4 updates.
        FilterableInt job=jh.getJobViewFilterable(next);
        if (job!=null) {
          indexEventQueue.add(new IndexEvent(job.getJobLocator(),IndexEvent.UPDATE));
          List<JobLocator> childs=job.getAllChildsLocators();
          for (Iterator<JobLocator> jt=childs.iterator();jt.hasNext();) {
            indexEventQueue.add(new IndexEvent(jt.next(),IndexEvent.UPDATE));
          }
        }
      }

      log.info("reset scheduled");

    }
    catch (SearchServiceException e) {
      // Rethrown as it is so the Throwable branch below does not wrap it a second time.
      throw e;
    }
    catch (Throwable t) {
      throw new SearchServiceException(t.getMessage(),t);
    }
  }

  public List<JobLocator> find(String aQuery) throws SearchServiceException {
    try {
      // The raw text goes through OMSQueryLucene, which keeps only the last line not starting with
      // '#' and upper-cases field names so they match the upper-case index fields.
      return indexEnabled?indexService.find(new OMSQueryLucene(aQuery).buildLuceneQuery()):new ArrayList<JobLocator>();
    }
    catch (SearchServiceException e) {
      throw e;
    }
    catch (Throwable t) {
      throw new SearchServiceException("can't execute query["+aQuery+"]: "+t.getMessage(),t);
    }
  }

  /**
   * The batch leaves the queue only after all its events are dispatched, so anything thrown before
   * remove leaves those events queued for the next call.
   */
  public void run() {
    try {
      if (!indexEnabled) {
        return;
      }

      IndexEventBatch batch=indexEventQueue.peek(batchSize);
      // The count gates the work, but the loop walks the array itself; with zero events nothing is
      // removed.
      if (batch.events>0) {
        AbstractJobHandler jh=factory.getSpooler().getJobHandler();
        for (int ix=0;ix<batch.batch.length;ix++) {
          IndexEvent next=batch.batch[ix];
          switch (next.event) {

            // Each case catches its own failure and only logs it, so one bad job does not hold
            // back the rest of the batch.
            case IndexEvent.DELETE:
              try {
                indexService.remove(next.job);
              }
              catch (Throwable t) {
                log.warn("can not handle job["+next.job+"] index-event["+next.event+"]: "+t.getMessage(),t);
              }
            break;

            case IndexEvent.CREATE:
              try {
                // The job is loaded from the handler now, so the index gets its state at dispatch
                // time, not at queue time; a job gone by then is logged as unknown.
                SpoolJob job=jh.getJob(next.job);
                if (job!=null) {
                  indexService.add(job);
                }
                else {
                  throw new RuntimeException("job is unknown");
                }
              }
              catch (Throwable t) {
                log.warn("can not handle job["+next.job+"] index-event["+next.event+"]: "+t.getMessage(),t);
              }
            break;

            case IndexEvent.UPDATE:
              try {
                SpoolJob job=jh.getJob(next.job);
                if (job!=null) {
                  // Goes to IndexService.update, which deletes any existing document for the job
                  // before adding the new one.
                  indexService.update(job);
                }
                else {
                  throw new RuntimeException("job is unknown");
                }
              }
              catch (Throwable t) {
                log.warn("can not handle job["+next.job+"] index-event["+next.event+"]: "+t.getMessage(),t);
              }
            break;

            default:
              // Not caught per event: it leaves the loop through the outer catch, so remove is
              // skipped and the whole batch stays queued.
              throw new RuntimeException("unknown index-event-type: "+next.event);

          }
        }
        indexEventQueue.remove(batch);
      }

    }
    catch (Throwable t) {
      // Failures from peek, remove or an unknown event type are logged, never thrown, so run
      // returns normally in every case.
      log.error("can not dispatch index-queue",t);
    }
  }

}
