/*
 * Empty filter command that implements Serializable directly instead of extending
 * AbstractSpoolerCommand.
 */
package de.welreren.spooler.filter.command;

import java.io.Serializable;

/**
 * filter command class
 *
 */
public class GetNextFilterID_CMD implements Serializable {
  private static final long serialVersionUID = 0L;
}
