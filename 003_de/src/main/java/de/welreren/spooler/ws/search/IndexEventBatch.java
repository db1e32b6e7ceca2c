/*
 * A group of events returned by peek; a null array becomes an empty one, so SearchServiceImpl can
 * loop over it without a null check.
 */
package de.welreren.spooler.ws.search;

import java.io.Serializable;

public class IndexEventBatch implements Serializable {

  private static final long serialVersionUID=1L;

  public final int events;
  public final IndexEvent[] batch;

  public IndexEventBatch(int aEvents,IndexEvent[] aBatch) {
    events=aEvents;
    batch=aBatch==null?new IndexEvent[0]:aBatch;
  }

}
