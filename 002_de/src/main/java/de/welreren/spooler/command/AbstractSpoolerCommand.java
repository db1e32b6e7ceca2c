package de.welreren.spooler.command;

import java.io.Serializable;

/**
 * Abstract base class for all commands running within the spooler
 *
 */
public abstract class AbstractSpoolerCommand implements Serializable {
  /**
   * Every subclass is sent or stored by serialization, so its fields must be serializable too;
   * changing a subclass's serialVersionUID makes old serialized instances unreadable.
   */
  private static final long serialVersionUID = 0L;
}
