/*
 * Serializable spooler command that carries a message text and an error key. The key starts as
 * APPLICATION_ERROR and can be replaced through a chaining setter, for example new
 * ShowErrorMessage_CMD(text).setErrorKey(FUNCTIONALITY_IS_DISABLED_IN_SWING_CLIENT).
 */
package de.welreren.spooler.command;

/**
 * Wrapper to hold result message
 *
 */
public class ShowErrorMessage_CMD extends AbstractSpoolerCommand {
  private static final long serialVersionUID = 0L;

  // error-keys
  public static final String APPLICATION_ERROR = "APPLICATION_ERROR";
  public static final String FUNCTIONALITY_IS_DISABLED_IN_SWING_CLIENT = "FUNCTIONALITY_IS_DISABLED_IN_SWING_CLIENT";

  private final String message;

  private String errorKey = APPLICATION_ERROR;

  public ShowErrorMessage_CMD(String aMessage) {
    this.message = aMessage;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Returns this so the call can follow the constructor directly. A null key throws before the
   * assignment, so the field keeps its previous value.
   */
  public ShowErrorMessage_CMD setErrorKey(String aKey) {
    // error-key cannot be null, default is APPLICATION_ERROR
    if (aKey == null) {
      throw new IllegalArgumentException("error-key can't be null");
    }
    errorKey = aKey;
    return this;
  }

  public String getErrorKey() {
    return errorKey;
  }
}
