package de.welreren.spooler.ws.input.producer;

/**
 * factory to create a producer
 */
public class SimpleJobProducerFactory {

    /**
     * create a new factory
     */
    public SimpleJobProducerFactory() {
    }
    
    /**
     * get a new producer to use
     * 
     * @return the producer
     */
    public SimpleJobProducer getProducer() throws Exception {
        // Each call builds a new producer with its own Spring context and its own session.
        return new SimpleJobProducer();
    }

}
