/*
 * SearchServiceImpl passes its batch size to peek and, after handling every event, hands the same
 * batch back to remove.
 */
package de.welreren.spooler.ws.search;

public interface IndexEventQueue {
  public void add(IndexEvent aEvent) throws SearchServiceException;
  public IndexEventBatch peek(int aStart) throws SearchServiceException;
  public void remove(IndexEventBatch aBatch) throws SearchServiceException;
  public void clear() throws SearchServiceException;
}
