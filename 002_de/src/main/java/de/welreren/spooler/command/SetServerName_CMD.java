/*
 * Serializable spooler command carrying a server name string, held in a final field and never
 * changed after construction.
 */
package de.welreren.spooler.command;

/**
 * Set server name.
 *
 */
public class SetServerName_CMD extends AbstractSpoolerCommand {
  private static final long serialVersionUID = 0L;

  private final String name;

  public SetServerName_CMD(String aName) {
    this.name = aName;
  }

  public String getName() {
    return name;
  }
}
