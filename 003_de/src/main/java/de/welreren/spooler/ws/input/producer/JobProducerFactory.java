package de.welreren.spooler.ws.input.producer;

import de.welreren.spooler.ws.input.InputService;
import de.welreren.spooler.ws.input.exception.InputException;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * factory to create a producer
 */
public class JobProducerFactory {

    /** logging support */
    private static Log log = LogFactory.getLog("spooler.ws.input.job-producer-factory");

    /** the input service */
    private InputService service;

    /**
     * create a new factory
     */
    public JobProducerFactory() {
    }

    /**
     * set the input service
     * 
     * @param aService
     *            the input service
     */
    public void setService(InputService aService) {
        service = aService;
    }

    /**
     * start this factory
     */
    public void start() throws Exception {
        log.info("started");
    }

    /**
     * stop this factory
     */
    public void stop() {
        log.info("stopped");
    }

    /**
     * get a new producer to use
     * 
     * @return the producer
     */
    public JobProducer getProducer(Map<String, String> aProperties) throws InputException {
        // The properties are not used. Each call opens a new session through the service, so
        // setService must have been called first.
        return new JobProducer(service);
    }

}
