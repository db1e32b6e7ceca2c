/*
 * Exposes printer management and live printer and queue queries as a service over the printer
 * manager, which is fetched from the spooler factory on every call. Plain operations pass straight
 * through to that manager and wrap any Throwable in PrinterServiceException, which carries the
 * cause's message. query and queryQueue first check the request's session token with the
 * session-token service. They then filter the enumerated printers with the request's match, return
 * the result and register a live query that holds the matched entries, so that later changes can
 * be pushed to it; releaseLiveQuery removes such a registration. The three collaborators must be
 * injected through the setters before any service method is used, while start and stop only log.
 */
package de.welreren.spooler.ws.printer;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.PrinterManagerImpl;
import de.welreren.spooler.printer.QueueJobProcessedException;
import de.welreren.spooler.printer.QueueJobScheduledException;
import de.welreren.spooler.ws.Direction;
import de.welreren.spooler.ws.query.LiveQueryEntry;
import de.welreren.spooler.ws.query.LiveQueryID;
import de.welreren.spooler.ws.query.LiveQueryService;
import de.welreren.spooler.ws.security.OMSSpoolerSessionToken;
import de.welreren.spooler.ws.security.OMSSpoolerSessionTokenService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;

public class PrinterServiceImpl implements PrinterService {
    
    private static final Logger log = Logger.getLogger("spooler.ws.printer-service");
    
    /**
     * Source of the spooler; getPrinterManager reads the printer manager from it again on each
     * call instead of keeping it.
     */
    private SpoolerFactory factory;
    /**
     * Resolves client session tokens; a null result from find is treated as an unknown token and
     * rejected.
     */
    private OMSSpoolerSessionTokenService sessionTokenService;
    /**
     * Registry of live queries shared with the update dispatcher, which looks entries up by the
     * domain strings set in this class.
     */
    private LiveQueryService liveQueryService;
    
    public void start() throws Exception {
        log.info("started");
    }
    
    public void stop() {
        log.info("stopped");
    }
    
    public void setSessionTokenService(OMSSpoolerSessionTokenService aSessionTokenService) {
        sessionTokenService = aSessionTokenService;
    }
    
    public void setFactory(SpoolerFactory aFactory) {
        factory = aFactory;
    }
    
    public void setLiveQueryService(LiveQueryService aLiveQueryService) {
        liveQueryService = aLiveQueryService;
    }
    
    @Override
    public List<PrinterDescriptor> enumerate() throws PrinterServiceException {
        try {
            // Copies the manager's collection into a new ArrayList, so the caller gets a List
            // whatever collection type the manager returns.
            return new ArrayList<>(getPrinterManager().enumerate());
        } catch(Throwable t) {
            // Catching Throwable means even runtime errors reach the client as
            // PrinterServiceException; the message is the cause's and may be null.
            throw new PrinterServiceException(t.getMessage(), t);
        }
    }
    
    @Override
    public PrinterDescriptor findByLocator(PrinterLocator aLocator) throws PrinterServiceException {
        try {
            return getPrinterManager().findByLocator(aLocator);
        } catch(Throwable t) {
            throw new PrinterServiceException(t.getMessage(), t);
        }
    }
    
    @Override
    public PrinterDescriptor findByName(String aName) throws PrinterServiceException {
        try {
            return getPrinterManager().findPrinterDescriptorByName(aName);
        } catch(Throwable t) {
            throw new PrinterServiceException(t.getMessage(), t);
        }
    }
    
    @Override
    public List<JobLocator> enumerateQueue(PrinterLocator aLocator) throws PrinterServiceException {
        try {
            return new ArrayList<>(getPrinterManager().enumerateQueue(aLocator));
        } catch(Throwable t) {
            throw new PrinterServiceException(t.getMessage(), t);
        }
    }
    
    @Override
    public PrinterDescriptorResponse query(PrinterDescriptorRequest aRequest) throws AuthenticationException, PrinterServiceException {
        try {
            // The token is checked first, so an unknown token fails before an ID is drawn or any
            // printer is read.
            OMSSpoolerSessionToken sessionToken = sessionTokenService.find(aRequest.getSessionToken());
            
            if (sessionToken == null) {
                // AuthenticationServiceException is a Spring AuthenticationException, so the first
                // catch below rethrows it unchanged instead of wrapping it.
                throw new AuthenticationServiceException("unknown session-token: " + aRequest.getSessionToken());
            }
            
            LiveQueryID id = new LiveQueryID();
            // The query ID is the spooler system service's next value as a string; the session
            // token and the domain are stored with it.
            id.setID(String.valueOf(factory.getSpooler().getSystemService().getNext()));
            id.setSessionToken(aRequest.getSessionToken());
            // This domain must equal the string the update dispatcher passes to enumerateByDomain
            // for printer queries, or this query gets no updates.
            id.setDomain("printer");
            
            List<PrinterDescriptor> descriptos = new ArrayList<>();
            Set<PrinterLocator> locators = new HashSet<>();
            
            // Calls this class's own enumerate, whose failures arrive already wrapped and pass
            // unchanged through the PrinterServiceException catch below.
            for(PrinterDescriptor entry : enumerate()) {
                if ( aRequest.match(entry) == true ) {
                    descriptos.add(entry);
                    // The live query keeps only a set of locators, which the dispatcher tests with
                    // containsEntry to choose between CREATE, UPDATE and DELETE.
                    locators.add(entry.getPrinterLocator());
                }
            }
            
            PrinterDescriptorResponse response = new PrinterDescriptorResponse();
            response.setID(id);
            response.setEntries(descriptos);
            
            LiveQueryEntry<PrinterLocator> liveQuery = new LiveQueryEntry<>();
            liveQuery.setID(id);
            liveQuery.setEntries(locators);
            liveQuery.setRequest(aRequest);
            
            // Registration comes last; if it throws, the caller gets a PrinterServiceException and
            // no response, although an ID value has already been drawn.
            liveQueryService.register(liveQuery);
            
            return response;
        } catch(AuthenticationException e) {
            throw e;
        } catch(PrinterServiceException e) {
            throw e;
        } catch(Throwable t) {
            throw new PrinterServiceException("can not execute query", t);
        }
    }
    
    @Override
    public void releaseLiveQuery(LiveQueryID aID) throws AuthenticationException {
        try {
            // Uses the same token check as query, applied to the token stored in the ID.
            OMSSpoolerSessionToken sessionToken = sessionTokenService.find(aID.getSessionToken());
            
            if (sessionToken == null) {
                throw new AuthenticationServiceException("unknown session-token: " + aID.getSessionToken());
            }
            
            liveQueryService.unregister(aID);
            
            
        } catch(AuthenticationException e) {
            throw e;
        } catch(Throwable t) {
            // Any other failure, including one from unregister, is reported as an
            // AuthenticationServiceException here, not as a PrinterServiceException.
            throw new AuthenticationServiceException("can not release live-query", t);
        }
    }
    
    @Override
    public PrinterQueueResponse queryQueue(PrinterQueueRequest aRequest) throws AuthenticationException, PrinterServiceException {
        try {
            OMSSpoolerSessionToken sessionToken = sessionTokenService.find(aRequest.getSessionToken());
            
            if (sessionToken == null) {
                throw new AuthenticationServiceException("unknown session-token: " + aRequest.getSessionToken());
            }
            
            LiveQueryID id = new LiveQueryID();
            id.setID(String.valueOf(factory.getSpooler().getSystemService().getNext()));
            id.setSessionToken(aRequest.getSessionToken());
            // Queue queries use their own domain, so the dispatcher sends them job events rather
            // than printer events.
            id.setDomain("printer-queue");
            
            List<JobLocator> jobs = new ArrayList<>();
            
            for(PrinterDescriptor entry : enumerate()) {
                if ( aRequest.match(entry) == true ) {
                    // Jobs of each matching printer are appended in enumeration order; one printer
                    // whose queue cannot be read fails the whole query.
                    jobs.addAll(enumerateQueue(entry.getPrinterLocator()));
                }
            }
            
            PrinterQueueResponse response = new PrinterQueueResponse();
            response.setID(id);
            response.setEntries(jobs);
            
            LiveQueryEntry<JobLocator> liveQuery = new LiveQueryEntry<>();
            liveQuery.setID(id);
            // The live query stores a HashSet copy, so job locators that are equal and appear
            // twice in the response list are tracked once.
            liveQuery.setEntries(new HashSet<>(jobs));
            liveQuery.setRequest(aRequest);
            
            liveQueryService.register(liveQuery);
            
            return response;
        } catch(AuthenticationException e) {
            throw e;
        } catch(PrinterServiceException e) {
            throw e;
        } catch(Throwable t) {
            throw new PrinterServiceException("can not execute query", t);
        }
    }
    
    /**
     * Every delegating method in this class reaches the manager through here, from the factory's
     * current spooler.
     */
    private PrinterManagerImpl getPrinterManager() {
        return factory.getSpooler().getPrinterManager();
    }
    
    @Override
    public void addPrinter(PrinterDescriptor aDescriptor) throws PrinterServiceException {
        try {
            getPrinterManager().createPrinter(aDescriptor);
        } catch(Throwable t) {
            throw new PrinterServiceException(t.getMessage(), t);
        }        
    }
    
    @Override
    public void redirectPrinter(PrinterLocator aFrom, PrinterLocator aTo) throws PrinterServiceException {
        try {
            getPrinterManager().redirectPrinter(aFrom, aTo);
        } catch(Throwable t) {
            throw new PrinterServiceException(t.getMessage(), t);
        }        
    }
    
    @Override
    public void removeAllPrinters() throws PrinterServiceException {
        try {
            // The printers are listed once up front, then each is deleted by locator through the
            // conflict-resolving delete; the first failure ends the loop, and this method does not
            // undo deletions already made.
            Collection<PrinterDescriptor> printers = getPrinterManager().enumerate();
            
            for (PrinterDescriptor p : printers) {
                getPrinterManager().deletePrinterAndResolveConflicts(p.getPrinterLocator());
            }
        } catch(Throwable t) {
            throw new PrinterServiceException(t.getMessage(), t);
        }        
    }
    
    @Override
    public void removePrinter(PrinterLocator aLocator) throws PrinterServiceException {
        try {
            // Uses deletePrinter, not the conflict-resolving variant that removeAllPrinters uses.
            getPrinterManager().deletePrinter(aLocator);
        } catch(Throwable t) {
            throw new PrinterServiceException(t.getMessage(), t);
        }        
    }
    
    @Override
    public void setPrinterPaused(PrinterLocator aLocator, boolean aPaused) throws PrinterServiceException {
        try {
            getPrinterManager().setPaused(aLocator, aPaused);
        } catch(Throwable t) {
            throw new PrinterServiceException(t.getMessage(), t);
        }        
    }
    
    @Override
    public void setPrinterRedirected(PrinterLocator aLocator, boolean aRedirected) throws PrinterServiceException {
        try {
            getPrinterManager().setRedirected(aLocator, aRedirected);
        } catch(Throwable t) {
            throw new PrinterServiceException(t.getMessage(), t);
        }        
    }
    
    @Override
    public void updatePrinter(PrinterDescriptor aDescriptor) throws PrinterServiceException {
        try {
            getPrinterManager().updatePrinter(aDescriptor);
        } catch(Throwable t) {
            throw new PrinterServiceException(t.getMessage(), t);
        }        
    }
    
    @Override
    public void moveJob(PrinterLocator aPrinter, JobLocator aJob, Direction aDirection) throws PrinterServiceException {
        try {
            // A null direction makes the switch throw NullPointerException, which the Throwable
            // catch wraps with a null message.
            switch(aDirection) {
            case TOP:
                getPrinterManager().moveJobTop(aPrinter, aJob);
                break;
            case BOTTOM:
                getPrinterManager().moveJobBottom(aPrinter, aJob);
                break;
            case UP:
                getPrinterManager().moveJobUp(aPrinter, aJob);
                break;
            case DOWN:
                getPrinterManager().moveJobDown(aPrinter, aJob);
                break;
            default:
                // Caught by the PrinterServiceException clause below and rethrown as is, so its
                // message stays intact.
                throw new PrinterServiceException("unknown direction: " + aDirection);
            }
        } catch(PrinterServiceException e) {
            throw e;
        } catch(Throwable t) {
            throw new PrinterServiceException(t.getMessage(), t);
        }        
    }
    
    @Override
    public void redirectJob(PrinterLocator aFrom, PrinterLocator aTo, JobLocator aJobLocator, int aPageFrom, int aPageTo) throws PrinterServiceException {
        try {
            PrinterManager printerManager = getPrinterManager();
            // Holds the text of the latest failure; null after the loop means the redirect
            // succeeded.
            String message = null;
            
            // retry a few times while the job is scheduled or being processed
            for(int i = 0; i < 5; i++) {
                try {
                    // At most five attempts; a success clears any message left by an earlier
                    // retryable failure, so a late success still counts.
                    printerManager.redirectJob(aFrom, aTo, aJobLocator, aPageFrom, aPageTo);
                    message = null;
                    break;
                } catch(QueueJobScheduledException e) {
                    message = e.getMessage();
                    // A scheduled or in-process job is treated as temporary: wait 100 ms and try
                    // again. Example: two QueueJobScheduledException then a success gives about
                    // 200 ms of waiting and no error; five in a row sleep about 500 ms, including
                    // after the last attempt, and then fail with the last message.
                    Thread.sleep(100);
                } catch(QueueJobProcessedException e) {
                    message = e.getMessage();
                    Thread.sleep(100);
                } catch(Throwable t) {
                    // Any other failure stops retrying at once; toString stands in when the
                    // exception has no message, so the text is never null and the check below
                    // cannot mistake it for success.
                    message = t.getMessage() != null ? t.getMessage() : t.toString();
                    break;
                }
            }
            
            if (message != null) {
                // Thrown without a cause, so only the text of the last failure reaches the caller.
                throw new PrinterServiceException("can not redirect job[" + aJobLocator + "]: " + message);
            }
        } catch(PrinterServiceException e) {
            throw e;
        } catch(Throwable t) {
            // Reached when getPrinterManager fails or a sleep is interrupted; an
            // InterruptedException is wrapped like any other error.
            throw new PrinterServiceException(t.getMessage(), t);
        }        
    }
}
