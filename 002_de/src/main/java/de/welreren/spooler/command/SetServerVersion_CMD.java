/*
 * Field-less serializable spooler command whose type alone is its content.
 */
package de.welreren.spooler.command;

/**
 * Set server version.
 *
 */
public class SetServerVersion_CMD extends AbstractSpoolerCommand {
  private static final long serialVersionUID = 0L;
}
