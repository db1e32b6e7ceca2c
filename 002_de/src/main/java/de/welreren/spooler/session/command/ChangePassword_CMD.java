package de.welreren.spooler.session.command;

import de.welreren.spooler.command.AbstractSpoolerCommand;

/**
 * This command is used for a password change process.
 * <p>
 * The same commands are used for administrator and User password
 * change processes. Since the process is regarded with role separation,
 * the distinction is made on the base of the command class:
 * The implementations  <code>ChangeAdminPassword_CMD</code> and
 * <code>ChangeUserPassword_CMD</code> is specified for
 * the administrator-level and the user-level.
 * <p>
 * A separation request by the <code>ChangePassword_CMD</code> which is finally
 * dispatched to the Session Manager is done on the base of the current
 * identification.
 * The target of the operation is the Session Manager.
 * 
 * @see ChangeAdminPassword_CMD
 */
public abstract class ChangePassword_CMD
    extends AbstractSpoolerCommand
{

    /**
     * Kept at zero, as in every command class here.
     */
    private static final long
        serialVersionUID = 0L;

    /**
     * The current (old) password.
     */
    private final String
        currentPassword ;

    /**
     * The new password.
     */
    private final String
        newPassword ;
       
    /**
     * Instantiate a new <code>ChangePassword_CMD</code>.
     * 
     * @param aCurrentPassword  the current (old) password
     * @param aNewPassword      the new password
     */
    public ChangePassword_CMD(
        final String
            aCurrentPassword,
        final String
            aNewPassword
        )
    {
        // Both values are final and set only here, so a command never changes after creation.
        super() ;
        this.currentPassword = aCurrentPassword ;
        this.newPassword = aNewPassword ;
    }

    /**
     * @return the current (old) password
     */
    public final String getCurrentPassword()
    {
        return this.currentPassword ;
    }

    /**
     * @return the new password
     */
    public final String getNewPassword()
    {
        return this.newPassword ;
    }
}
