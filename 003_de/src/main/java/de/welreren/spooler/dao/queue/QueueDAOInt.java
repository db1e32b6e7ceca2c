package de.welreren.spooler.dao.queue;

import java.util.Collection;
import java.util.Map;

/**
 * This interface provides some CRUD (create, read, update, delete) operations on
 * Queues and their items. A Queue is addressed by a queue ID and an item inside
 * a queue is addressed by an item ID. Additionally the items can have custom
 * properties.
 * 
 */

public interface QueueDAOInt {

    /**
     * Add an item to a queue
     * 
     * @param aQueue
     *            The ID of the queue
     * @param aItem
     *            The ID of the item
     * @throws Exception
     */
    void add(Object aQueue, Object aItem) throws Exception;

    /**
     * Remove an item from a queue
     * 
     * @param aQueue
     *            The ID of the queue
     * @param aItem
     *            The ID of the item
     * @throws Exception
     */
    void remove(Object aQueue, Object aItem) throws Exception;

    /**
     * Retrieve queue head
     * 
     * @param aQueue
     *            The ID of the queue
     * @return The ID of the head item or NULL, when nothing found
     * @throws Exception
     */
    Object peek(Object aQueue) throws Exception;

    /**
     * Check whether a queue contains a specific item
     * 
     * @param aQueue
     *            The ID of the queue
     * @param aItem
     *            The ID of the item
     * @return TRUE, when the item is in store, else FALSE
     * @throws Exception
     */
    boolean contains(Object aQueue, Object aItem) throws Exception;

    /**
     * Give all items in a queue
     * 
     * @param aQueue
     *            The ID of the queue
     * @return A Collection of all items in the queue
     * @throws Exception
     */
    Collection iterate(Object aQueue) throws Exception;

    /**
     * Give all queue IDs
     * 
     * @return A Collection of all queue IDs
     * @throws Exception
     */
    Collection iterateQueueNames() throws Exception;

    /**
     * Checks, if a queue is empty
     * 
     * @param aQueue
     *            The ID of the queue
     * @return TRUE, when it is empty, else FALSE
     * @throws Exception
     */
    boolean isEmpty(Object aQueue) throws Exception;

    /**
     * Give the number of items in a queue
     * 
     * @param aQueue
     *            The ID of the queue
     * @return It's size
     * @throws Exception
     */
    int size(Object aQueue) throws Exception;

    /**
     * Set a custom property
     * 
     * @param aQueue
     *            The ID of the queue
     * @param aItem
     *            The ID of the item
     * @param aName
     *            The name of the property
     * @param aValue
     *            It's value; NULL will clear it
     * @throws Exception
     */
    void setProperty(Object aQueue, Object aItem, Object aName, Object aValue)
        throws Exception;

    /**
     * Get a custom property
     * 
     * @param aQueue
     *            The ID of the queue
     * @param aItem
     *            The ID of the item
     * @param aName
     *            The name of the property
     * @return It's value or NULL
     * @throws Exception
     */
    Object getProperty(Object aQueue, Object aItem, Object aName) throws Exception;

    /**
     * Set all custom properties
     * 
     * @param aQueue
     *            The ID of the queue
     * @param aItem
     *            The ID of the item
     * @param aProperties
     *            A map of names and values
     * @throws Exception
     */
    void setProperties(Object aQueue, Object aItem, Map aProperties)
        throws Exception;

    /**
     * Get all custom properties
     * 
     * @param aQueue
     *            The ID of the queue
     * @param aItem
     *            The ID of the item
     * @return A Map of the properties, it can be empty, but never NULL
     * @throws Exception
     */
    Map getProperties(Object aQueue, Object aItem) throws Exception;

    /**
     * Execute a queue query
     * 
     * @param aQuery
     *            A Query transfer object holding information about the query.<br>
     *            This can return anything you want, it depends on the different
     *            classes of the query data objects.
     * @return Data returned by query; this can be anything
     * @throws Exception
     */
    Object execute(QueueDAOQueryInt aQuery) throws Exception;

    /**
     * Move an item one position up towards head of a queue
     * 
     * @param aQueue
     *            The ID of the queue
     * @param aItem
     *            The ID of the item
     * @return A MoveResult with the old and the new index.
     * @throws Exception
     */
    MoveResult moveUp(Object aQueue, Object aItem) throws Exception;

    /**
     * Move an item one position down towards tail of a queue
     * 
     * @param aQueue
     *            The ID of the queue
     * @param aItem
     *            The ID of the item
     * @return A MoveResult with the old and the new index.
     * @throws Exception
     */
    MoveResult moveDown(Object aQueue, Object aItem) throws Exception;

    /**
     * Move an item to head of a queue
     * 
     * @param aQueue
     *            The ID of the queue
     * @param aItem
     *            The ID of the item
     * @return A MoveResult with the old and the new index.
     * @throws Exception
     */
    MoveResult moveTop(Object aQueue, Object aItem) throws Exception;

    /**
     * Move an item to tail of a queue
     * 
     * @param aQueue
     *            The ID of the queue
     * @param aItem
     *            The ID of the item
     * @return A MoveResult with the old and the new index.
     * @throws Exception
     */
    MoveResult moveBottom(Object aQueue, Object aItem) throws Exception;
}
