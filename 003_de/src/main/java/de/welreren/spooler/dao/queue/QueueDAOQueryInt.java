package de.welreren.spooler.dao.queue;

/**
 * Interface for additional queries<br>
 * <br>
 * A query is the way to go for reading or writing complex data structures from
 * or to store. You can use these methods to get your whole data structure from
 * store or you can craft your own data structure and save it to store by a
 * query.
 * 
 */
public interface QueueDAOQueryInt {
}
