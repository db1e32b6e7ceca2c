/*
 * Filter command holding one identifier. The constructor demands a Serializable argument, but the
 * field and the getter expose it only as Object.
 */
package de.welreren.spooler.filter.command;

import java.io.Serializable;

/**
 * Filter command
 *
 */
public class SetNextFilterID_CMD implements Serializable {
  private static final long serialVersionUID = 0L;

  private Object id;

  public SetNextFilterID_CMD(Serializable aID) {
    id = aID;
  }

  public Object getID() {
    return id;
  }
}
