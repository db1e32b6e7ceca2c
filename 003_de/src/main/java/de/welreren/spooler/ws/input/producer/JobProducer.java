package de.welreren.spooler.ws.input.producer;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.ws.input.InputService;
import de.welreren.spooler.ws.input.TransactionStatus;
import de.welreren.spooler.ws.input.exception.InputException;

import java.net.URL;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * interface to be used by clients to add data, commit and rollback jobs
 */
public class JobProducer {

    /** logging support */
    private static Log log = LogFactory.getLog("spooler.ws.input.job-producer");
    
    /** the session of this producing client */
    private final String session;

    /** the input service */
    private final InputService service;

    /**
     * create a new producer
     * 
     * @param aService
     *            the input service to use
     */
    public JobProducer(InputService aService) throws InputException {
        // A new session is opened on the service here, so a failing create leaves no producer.
        // Every later call goes to this one session.
        this.session = aService.create();
        this.service = aService;
    }
    
    public void addJobData(URL aURL, String aName) throws InputException {
        this.service.addURL(this.session, aName, aURL);
    }

    public JobLocator allocate() throws InputException {
        return this.service.allocate(session);
    }

    public TransactionStatus getStatus() throws InputException {
        return this.service.getStatus(session);
    }

    public JobLocator commit(String aName, Map<String, String> aProperties) throws InputException {
        return this.service.commit(session, aName, aProperties);
    }

    /**
     * Never throws. Every failure, runtime errors included, is only logged.
     */
    public void rollback(String aMessage) {
        try {
            this.service.rollback(session, aMessage);
        } catch (Throwable e) {
            log.warn("can't roll back session[" + session + "]", e);
        }
    }
}
