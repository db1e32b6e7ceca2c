/*
 * Runs incoming OMS2OMS messages on a pool of worker threads. OMS2OMSService supplies each
 * message. Every finished message is reported back through messageProcessed, which in turn asks
 * this dispatcher for the next one, so work continues while messages are pending. Handlers are
 * registered per payload class on one lazily built GenericMessageProcessor that all workers share.
 * start resubmits the messages the service still reports as active, and a dispatcher that has been
 * stopped builds a fresh pool on its next start.
 */
package de.welreren.spooler.oms2oms;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import de.welreren.common.GenericMessageProcessor;
import de.welreren.common.GenericMessageProcessorInt;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class OMS2OMSMessageDispatcher implements OMS2OMSMessageDispatcherInt {

  public static final Logger log = Logger.getLogger("spooler.oms2oms.dispatcher");

  public OMS2OMSMessageDispatcher(final OMS2OMSService aService, int aActiveThreads) {
    service = aService;
    activeThreads = aActiveThreads;
    ThreadFactory tf = new ThreadFactory() {
      public Thread newThread(Runnable runnable) {
        Thread t = new Thread(runnable);
        t.setName("OMS2OMSMessageDispatcher@"+t.hashCode());
        return t;
      }
    };
    createPool(tf);
  }

  private void createPool(ThreadFactory aThreadFactory) {
    // The queue is kept in a field because stop puts its wake-up tasks into it directly, bypassing
    // pool.execute.
    pool = new PooledExecutor(queue = new LinkedQueue());
    pool.setThreadFactory(aThreadFactory);
    // A negative keep-alive stops idle workers from timing out, so activeThreads workers stay
    // alive until stop.
    pool.setKeepAliveTime(-1);
    pool.createThreads(activeThreads);
  }
  
  private void execute(Runnable aRunnable) throws Exception {
    pool.execute(aRunnable);
  }    

  private GenericMessageProcessor getMessageProcessor() {
    if (messageProcessor == null) {
      messageProcessor = new GenericMessageProcessor() {
        protected GenericMessageProcessorInt getMessageProcessor(Object aCommand) {
          // Handlers are looked up by the wrapped payload rather than by the OMS2OMSMessage, so
          // processors must be registered for payload classes.
          return super.getMessageProcessor(((OMS2OMSMessage) aCommand).getObject());
        }
      };
    }
    return messageProcessor;
  }
  
  public void addMessageProcessor(Class aClass, GenericMessageProcessorInt aProcessor) {
    getMessageProcessor().addProcessor(aClass, aProcessor);
  }
  
  public void start() throws Exception {
    if (stopped) {
      // The previous pool's thread factory is reused, so restarted workers keep the same naming
      // scheme.
      createPool(pool.getThreadFactory());
      stopped = false;
    }
    Iterator it = service.getActiveIncomingMessages().iterator();
    while (it.hasNext()) {
      final OMS2OMSMessage message = (OMS2OMSMessage) it.next();
      if (message != null) {
        execute(new Runnable() {
          public void run() {
            try {
              processMessage(message, service);
            } catch (Exception e) {
              log.error("can not resume oms2oms message processing", e);
            }
          }
        });
      }
    }
    // After the active messages are resubmitted, one more is pulled from the service to start the
    // chain that messageProcessed keeps going.
    processNextMessage();
    log.info("started");
  }

  /**
   * Queued messages are still processed. The idle workers wait for work without a time limit, so
   * each worker is handed one wake-up task, which holds it until every worker has one; then each
   * finds the queue empty and ends.
   */
  public void stop() {
    pool.shutdownAfterProcessingCurrentlyQueuedTasks();
    int workers = pool.getPoolSize();
    final CountDownLatch taken = new CountDownLatch(workers);
    for (int i = 0; i < workers; i++) {
      try {
        queue.put(new Runnable() {
          public void run() {
            taken.countDown();
            try {
              taken.await();
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
            }
          }
        });
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    // The next start sees this flag and replaces the pool; stop itself returns without waiting for
    // the workers to end.
    stopped = true;
    log.info("stopped");
  }

  public void processNextMessage() throws Exception {
    final OMS2OMSMessage message = service.getNextMessageToProcess();
    if (message != null) {
      execute(new Runnable() {
        public void run() {
          try {
            processMessage(message, service);
          } catch (Exception e) {
            log.error("can not process next oms2oms message", e);
          }
        }
      });
    }
  }    

  private void processMessage(OMS2OMSMessage aMessage, OMS2OMSService aService) {
    try {
      if (log.isDebugEnabled()) {
        log.debug("[PROCESSING]: " + aMessage.toString());
      }
      getMessageProcessor().processMessage(aMessage);
    } catch (Exception e) {
      log.error("can't process oms2oms message", e);
    } finally {
      try {
        aService.messageProcessed(aMessage);
      } catch (Exception e) {
        log.error("can't remove message from oms2oms queue", e);
      }
    }
  }

  private GenericMessageProcessor messageProcessor;

  private OMS2OMSService service;
  private PooledExecutor pool;
  private LinkedQueue queue;
  private int activeThreads;
  private boolean stopped;

}
