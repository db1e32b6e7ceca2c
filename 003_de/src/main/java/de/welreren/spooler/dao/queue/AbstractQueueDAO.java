package de.welreren.spooler.dao.queue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base class implementing the basics for queue DAO.
 * 
 */
public abstract class AbstractQueueDAO implements QueueDAOInt, Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Transient, so after deserialization the map is rebuilt empty on first use and processors
     * have to be registered again.
     */
    protected transient Map processors;

    public AbstractQueueDAO() {
        super();
    }

    public Object execute(QueueDAOQueryInt aQuery) throws Exception {
        return getQueryProcessor(aQuery).execute(this, aQuery);
    }

    /**
     * Looks up only the exact class of the query; a subclass of a registered query class falls
     * through to UnknownQueryProcessor.
     */
    private QueueDAOQueryProcessorInt getQueryProcessor(Object aQuery) {
        QueueDAOQueryProcessorInt processor = (QueueDAOQueryProcessorInt) getProcessors()
            .get(aQuery.getClass());
        if (processor == null) {
            processor = new UnknownQueryProcessor();
        }
        return processor;
    }

    protected Map getProcessors() {
        if (processors == null) {
            processors = new HashMap();
        }
        return processors;
    }

    /**
     * Register an additional query processor
     * 
     * @param aQueryClass
     *            The query class handled by that processor
     * @param aProcessor
     *            The processor handling queries of that class
     */
    public void addProcessor(Class aQueryClass, QueueDAOQueryProcessorInt aProcessor) {
        // A second registration for the same class replaces the first.
        getProcessors().put(aQueryClass, aProcessor);
    }

}
