package de.welreren.spooler.dao.queue;

/**
 * Execute a query on store and give back a result<br>
 * You can use any query objects you want as long as you register a query
 * processor for handling it.
 *
 */
public interface QueueDAOQueryProcessorInt {

    /**
     * Executes a query<br>
     * Of course you can use any classes you want for your query and result
     * objects, as long as the DAO knows how to process your queries and the
     * DAO's clients knows, how to read the result from the return value.
     * 
     * @param aDAO
     *            The DAO we should work on
     * @param aQuery
     *            The query to process
     * @return Whatever result you want to return
     * @throws Exception
     */
    Object execute(QueueDAOInt aDAO, QueueDAOQueryInt aQuery) throws Exception;
}
