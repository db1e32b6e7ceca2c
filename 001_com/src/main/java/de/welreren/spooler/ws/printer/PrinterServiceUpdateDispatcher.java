/*
 * Pushes changes of printers and their job queues to registered live queries over JMS. It listens
 * to the printer manager and the job handler. For each event it looks up the live queries of the
 * "printer" or "printer-queue" domain and checks whether the changed object matches each query's
 * request and whether the query already tracks it. It then schedules CREATE, UPDATE or DELETE
 * messages and adjusts the query's tracked entries. start must run after the setters, since it
 * registers this object on the spooler, and stop unregisters it; failures are logged, not thrown
 * back to the event source.
 */
package de.welreren.spooler.ws.printer;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.workflow.event.InfoJobEventListenerInt;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManagerImpl;
import de.welreren.spooler.printer.PrinterManagerListenerInt;
import de.welreren.spooler.ws.query.LiveQueryAction;
import de.welreren.spooler.ws.query.LiveQueryDestinationProducer;
import de.welreren.spooler.ws.query.LiveQueryEntry;
import de.welreren.spooler.ws.query.LiveQueryMessage;
import de.welreren.spooler.ws.query.LiveQueryService;
import de.welreren.spooler.ws.query.LiveQueryUpdate;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.springframework.jms.core.JmsTemplate;

public class PrinterServiceUpdateDispatcher 
        implements PrinterManagerListenerInt, InfoJobEventListenerInt {
    
    private static final Logger log = Logger.getLogger("spooler.ws.printer-update-dispatcher");
    
    /**
     * Both this and the JMS template are only passed through to LiveQueryMessage.send, which
     * delivers the scheduled messages.
     */
    private LiveQueryDestinationProducer liveQueryDestinationProducer;
    private JmsTemplate jmsTemplate;
    private SpoolerFactory factory;
    /**
     * The same registry that the printer service registers queries in; the tracked entry sets of
     * its queries are changed here as objects enter or leave a query's result.
     */
    private LiveQueryService liveQueryService;
    
    public void start() throws Exception {
        // Events from both sources arrive only after this point, so no live query gets updates
        // before start.
        factory.getSpooler().getPrinterManager().addListener(this);
        factory.getSpooler().getJobHandler().addInfoJobEventListener(this);
        
        log.info("started");
    }
    
    public void stop() {
        // Unregisters in the reverse order of start.
        factory.getSpooler().getJobHandler().removeInfoJobEventListener(this);
        factory.getSpooler().getPrinterManager().removeListener(this);
        
        log.info("stopped");
    }
    
    public void setFactory(SpoolerFactory aFactory) {
        factory = aFactory;
    }
    
    public void setLiveQueryService(LiveQueryService aLiveQueryService) {
        liveQueryService = aLiveQueryService;
    }
    
    public void setJmsTemplate(JmsTemplate aJmsTemplate) {
        jmsTemplate = aJmsTemplate;
    }
    
    public void setLiveQueryDestinationProducer(LiveQueryDestinationProducer aLiveQueryDestinationProducer) {
        liveQueryDestinationProducer = aLiveQueryDestinationProducer;
    }
    
    @Override
    public void printerCreated(PrinterDescriptor aDescriptor) {
        // Creation and update are handled alike: whether a query gets CREATE or UPDATE depends
        // only on whether it already tracks the printer.
        sendPrinterUpdates(aDescriptor, false);
    }
    
    @Override
    public void printerDeleted(PrinterDescriptor aDescriptor) {
        sendPrinterUpdates(aDescriptor, true);
    }
    
    @Override
    public void printerUpdated(PrinterDescriptor aDescriptor) {
        sendPrinterUpdates(aDescriptor, false);
    }
    
    @SuppressWarnings("unchecked")
    private synchronized void sendPrinterUpdates(PrinterDescriptor aDescriptor, boolean aObjectDeleted) {
        try {
            LiveQueryMessage create = new LiveQueryMessage(new LiveQueryUpdate(LiveQueryAction.CREATE, aDescriptor));
            LiveQueryMessage update = new LiveQueryMessage(new LiveQueryUpdate(LiveQueryAction.UPDATE, aDescriptor));
            LiveQueryMessage delete = new LiveQueryMessage(new LiveQueryUpdate(LiveQueryAction.DELETE, aDescriptor));
            
            Collection<LiveQueryEntry> liveQueries = liveQueryService.enumerateByDomain("printer");
            
            for(LiveQueryEntry liveQuery: liveQueries) {
                boolean match = liveQuery.getRequest().match(aDescriptor);
                boolean contains = liveQuery.containsEntry(aDescriptor.getPrinterLocator());
                
                // A tracked printer leaves a query when it no longer matches or was deleted: the
                // query gets DELETE and the locator is dropped, so a later match yields CREATE
                // again. Example: a query tracks printer 7, an update makes match false and the
                // query gets DELETE; a later matching update gives CREATE.
                if ( contains==true && (match==false || aObjectDeleted==true) ) {
                    delete.schedule(liveQuery);
                    liveQuery.removeEntry(aDescriptor.getPrinterLocator());
                    
                } else if ( contains==true && match==true ) {
                    update.schedule(liveQuery);
                    
                }  else if ( contains==false && match==true ) {
                    create.schedule(liveQuery);
                    liveQuery.addEntry(aDescriptor.getPrinterLocator());
                }
            }
            
            // Sent in the order DELETE, CREATE, UPDATE, and only for actions with at least one
            // scheduled query.
            if (delete.isQueriesEmpty() == false){
                delete.send(jmsTemplate, liveQueryDestinationProducer);
            }
            if (create.isQueriesEmpty() == false){
                create.send(jmsTemplate, liveQueryDestinationProducer);
            }
            if (update.isQueriesEmpty() == false){
                update.send(jmsTemplate, liveQueryDestinationProducer);
            }
        } catch(Throwable aEx) {
            // Logged and swallowed, so a failed push never propagates into the event dispatch of
            // the printer manager or job handler.
            log.error("can not send printer-updates", aEx);
        }
    }
    
    @Override
    public void jobAdded(PrinterDescriptor aDescriptor, JobLocator aJobLocator) {
        // Adding or removing a job first re-evaluates printer queries for that printer with
        // deletion false, then the queue queries; only the queue queries see the job removal as a
        // deletion.
        sendPrinterUpdates(aDescriptor, false);
        sendQueueUpdates(aDescriptor, aJobLocator, false);
    }
    
    @Override
    public void jobRemoved(PrinterDescriptor aDescriptor, JobLocator aJobLocator) {
        sendPrinterUpdates(aDescriptor, false);
        sendQueueUpdates(aDescriptor, aJobLocator, true);
    }
    
    @Override
    public void jobIndexUpdated(PrinterDescriptor aDescriptor, JobLocator aJobLocator, int aOldIndex, int aNewIndex) {
        // A move changes no membership, so only an index UPDATE is sent and no tracked set
        // changes.
        sendQueueJobIndexUpdates(aDescriptor, aJobLocator, aOldIndex, aNewIndex);
    }
    
    /**
     * Commit, creation and deletion of info jobs trigger nothing here; only the state and content
     * updates below are forwarded.
     */
    @Override
    public void infoJobCommited(InfoJob aInfoJob) {
    }
    
    @Override
    public void infoJobCreated(InfoJob aInfoJob) {
    }
    
    @Override
    public void infoJobDeleted(InfoJob aInfoJob) {
    }
    
    @Override
    public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState) {
        // Both update kinds reduce to the spool job and are handled alike; the old and new state
        // are not used.
        onJobUpdated(aJob);
    }
    
    @Override
    public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob) {
        onJobUpdated(aJob);
    }
    
    private void onJobUpdated(SpoolJob aJob) {
        PrinterLocator locator = null;
        
        try {
            // The printer is found through the job's PRINTER_LOCATOR variable; a job without it is
            // ignored.
            String locatorString = aJob.getVar("PRINTER_LOCATOR");
            
            if (locatorString != null) {
                // Parsed as a long, so "42" gives PrinterLocator(42); a non-numeric value throws
                // NumberFormatException, which the catch below logs.
                locator = new PrinterLocator(new Long(locatorString));
            }
            
            if (locator != null) {
                PrinterManagerImpl printerManager = factory.getSpooler().getPrinterManager();
                PrinterDescriptor printer = printerManager.findByLocator(locator);
                
                // Only a job still in that printer's queue is pushed; an unknown printer or a job
                // already gone from the queue produces no message.
                if ( printer != null && printerManager.containsInQueue(locator, aJob.getJobLocator())==true) {
                    sendQueueJobUpdates(printer, aJob.getJobLocator());
                }
            }
        } catch(Throwable t) {
            log.error("can't handle job-event", t);
        }
    }
    
    @SuppressWarnings("unchecked")
    private synchronized void sendQueueJobUpdates(PrinterDescriptor aDescriptor, JobLocator aJobLocator) {
        try {
            LiveQueryMessage update = new LiveQueryMessage(new LiveQueryUpdate(LiveQueryAction.UPDATE, aJobLocator));
            Collection<LiveQueryEntry> liveQueries = liveQueryService.enumerateByDomain("printer-queue");
            
            for(LiveQueryEntry liveQuery: liveQueries) {
                // A job's place in a queue query is judged by its printer: the request is matched
                // against the printer descriptor, and the job locator against the tracked set.
                boolean match = liveQuery.getRequest().match(aDescriptor);
                boolean contains = liveQuery.containsEntry(aJobLocator);
                
                // Only queries already tracking the job get UPDATE; this path neither adds nor
                // removes entries.
                if ( contains==true && match==true ) {
                    update.schedule(liveQuery);
                    
                }
            }
            
            if (update.isQueriesEmpty() == false){
                update.send(jmsTemplate, liveQueryDestinationProducer);
            }
        } catch(Throwable aEx) {
            log.error("can not send queue-job-updates", aEx);
        }
    }
    
    @SuppressWarnings("unchecked")
    private synchronized void sendQueueJobIndexUpdates(PrinterDescriptor aDescriptor, JobLocator aJobLocator, int aOldIndex, int aNewIndex) {
        try {
            // The payload carries the printer locator, the job and both indices, for example old 3
            // and new 1, so the receiver gets the move itself rather than just the job.
            LiveQueryMessage update = new LiveQueryMessage(new LiveQueryUpdate(LiveQueryAction.UPDATE, new PrinterQueueIndexUpdateEntry(aDescriptor.getPrinterLocator(), aJobLocator, aOldIndex, aNewIndex)));
            Collection<LiveQueryEntry> liveQueries = liveQueryService.enumerateByDomain("printer-queue");
            
            for(LiveQueryEntry liveQuery: liveQueries) {
                boolean match = liveQuery.getRequest().match(aDescriptor);
                boolean contains = liveQuery.containsEntry(aJobLocator);
                
                if ( contains==true && match==true ) {
                    update.schedule(liveQuery);
                    
                }
            }
            
            if (update.isQueriesEmpty() == false){
                update.send(jmsTemplate, liveQueryDestinationProducer);
            }
        } catch(Throwable aEx) {
            log.error("can not send queue-job-updates", aEx);
        }
    }
    
    @SuppressWarnings("unchecked")
    private synchronized void sendQueueUpdates(PrinterDescriptor aDescriptor, JobLocator aJobLocator, boolean aObjectDeleted) {
        try {
            LiveQueryMessage create = new LiveQueryMessage(new LiveQueryUpdate(LiveQueryAction.CREATE, aJobLocator));
            LiveQueryMessage update = new LiveQueryMessage(new LiveQueryUpdate(LiveQueryAction.UPDATE, aJobLocator));
            LiveQueryMessage delete = new LiveQueryMessage(new LiveQueryUpdate(LiveQueryAction.DELETE, aJobLocator));
            
            Collection<LiveQueryEntry> liveQueries = liveQueryService.enumerateByDomain("printer-queue");
            
            for(LiveQueryEntry liveQuery: liveQueries) {
                boolean match = liveQuery.getRequest().match(aDescriptor);
                boolean contains = liveQuery.containsEntry(aJobLocator);
                
                // A removed job is dropped from every query that tracks it, whether or not its
                // printer still matches, and never causes a CREATE.
                if ( aObjectDeleted==true ) {
                    if ( contains==true ) {
                        delete.schedule(liveQuery);
                        liveQuery.removeEntry(aJobLocator);
                    }
                } else if ( contains==true && match==false ) {
                    delete.schedule(liveQuery);
                    liveQuery.removeEntry(aJobLocator);
                    
                } else if ( contains==true && match==true ) {
                    update.schedule(liveQuery);
                    
                }  else if ( contains==false && match==true ) {
                    create.schedule(liveQuery);
                    liveQuery.addEntry(aJobLocator);
                }
            }
            
            if (delete.isQueriesEmpty() == false){
                delete.send(jmsTemplate, liveQueryDestinationProducer);
            }
            if (create.isQueriesEmpty() == false){
                create.send(jmsTemplate, liveQueryDestinationProducer);
            }
            if (update.isQueriesEmpty() == false){
                update.send(jmsTemplate, liveQueryDestinationProducer);
            }
        } catch(Throwable aEx) {
            log.error("can not send printer-queue-updates", aEx);
        }
    }
}
