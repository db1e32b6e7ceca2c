package de.welreren.spooler.session.command;

import de.welreren.spooler.command.AbstractSpoolerCommand;

/**
 * This command is sent to the Session in order to request
 * the user descriptor for the current side and login.
 * <p>
 * This command unlocks the <code>LoginOK_CMD</code> from the Session.
 * 
 * @see LoginOK_CMD
 */
public class GetUserDescriptor_CMD
    extends AbstractSpoolerCommand
{
    /**
     * Kept at zero, as in every command class here.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Returns a string representating this command. This
     * method override to provide a command string.
     * 
     * @return "get-user-descriptor"
     */
    public String toString()
    {
        // Fixed command string; the command carries no data, so its type and this text are all it
        // sends.
        return "get-user-descriptor" ;  //NLS-1
    }
}
