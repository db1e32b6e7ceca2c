package de.welreren.spooler.session.command;

import de.welreren.spooler.command.AbstractSpoolerCommand;

/**
 * This command is sent to the event bus in order to indicate
 * that the login process has failed.
 * Use the reply mechanism.
 */
public class LoginFailed_CMD
    extends AbstractSpoolerCommand
{

    /**
     * Carries no data at all, so a receiver learns nothing about why the login failed.
     */
    private static final long serialVersionUID = 0L;

}
