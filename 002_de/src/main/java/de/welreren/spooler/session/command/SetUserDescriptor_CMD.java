package de.welreren.spooler.session.command;

import de.welreren.spooler.command.AbstractSpoolerCommand;
import de.welreren.user.UserDescriptor;

/**
 * This command carries a new user descriptor to set.
 */
public class SetUserDescriptor_CMD
    extends AbstractSpoolerCommand
{
    /**
     * Kept at zero, as in every command class here.
     */
    private static final long serialVersionUID = 0L;

    /**
     * The User descriptor to set.
     */
    private final UserDescriptor
        descriptor ;

    /**
     * Instantiate a new command object wrapping the parameters.
     * @param aDescriptor   the new user descriptor to use.
     */
    public SetUserDescriptor_CMD(
        final UserDescriptor
            aDescriptor
        )
    {
        super() ;
        // Stored as given without a copy; null is accepted.
        this.descriptor = aDescriptor ;
    }
    
    /**
     * @return the new UserDescriptor
     */
    public UserDescriptor getDescriptor()
    {
        return this.descriptor ;
    }
 
}
