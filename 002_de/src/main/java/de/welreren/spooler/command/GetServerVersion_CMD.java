package de.welreren.spooler.command;

/**
 * Request server version data.
 *
 */
public class GetServerVersion_CMD extends AbstractSpoolerCommand {
  /**
   * This command has no fields, so only its type carries meaning.
   */
  private static final long serialVersionUID = 0L;
}
