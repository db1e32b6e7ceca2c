package de.welreren.spooler.session.command;

import de.welreren.spooler.command.AbstractSpoolerCommand;

/**
 * This command is used as a response of the Session Manager's
 * processing of the <code>ChangePassword_CMD</code> in order to
 * let all interested parties know that the password was changed.
 * <p>
 * This command should be written to the event bus.
 * The processed instance is the Session Manager.
 * @see ChangePassword_CMD
 */
public abstract class ChangePasswordOK_CMD
    extends AbstractSpoolerCommand
{

    /**
     * Kept at zero, as in every command class here.
     */
    private static final long
        serialVersionUID = 0L;

    /**
     * The new password.
     */
    private final String
        newPassword ;
    
    /**
     * Instantiate a new <code>ChangePasswordOK_CMD</code>.
     *
     * @param aNewPassword  the new password
     */
    public ChangePasswordOK_CMD(
        final String
            aNewPassword
        )
    {
        // The password is held as a plain string field and goes wherever the command is serialized
        // or sent.
        super() ;
        this.newPassword = aNewPassword ;
    }

    /**
     * @return the new password
     */
    public String getNewPassword()
    {
        // Returns the stored reference; it is null if the command was built with null.
        return this.newPassword ;
    }

}
