package de.welreren.spooler.dao.queue;

/**
 * Replacement query processor used when no processor is registered for a query
 *
 */
public class UnknownQueryProcessor implements QueueDAOQueryProcessorInt {

    public UnknownQueryProcessor() {
        super();
    }

    /**
     * Always throws, so executing an unregistered query fails with its class name instead of
     * returning null.
     */
    public Object execute(QueueDAOInt aDAO, QueueDAOQueryInt aQuery) throws Exception {
        throw new IllegalArgumentException("unknown query: "
            + aQuery.getClass().getName());
    }
}
