package de.welreren.spooler.session.command;

/**
 * This command is used for a password change process on the User level.
 * <p>
 * The same commands are used for administrator and user password
 * change processes. Since the process is regarded with role separation,
 * the distinction is made on the base of the command class:
 * The implementation of <code>ChangePassword_CMD</code> is specified for the administrator- and user-level
 * <p>
 * A separation request by the <code>ChangePassword_CMD</code> which is finally
 * dispatched to the Job Scheduler is done on the base of the current
 * identification. 
 * The target of the operation is the Job Scheduler.
 * 
 * @see ChangeAdminPassword_CMD
 */
public class ChangeUserPassword_CMD
    extends ChangePassword_CMD
{

    /**
     * Kept at zero to match the parent; changing it breaks reading of older serialized commands.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Instantiate a new <code>ChangeUserPassword_CMD</code>.
     * 
     * @param aCurrentPassword  the current (old) password
     * @param aNewPassword      the new password
     */
    public ChangeUserPassword_CMD(
        final String
            aCurrentPassword,
        final String
            aNewPassword
        )
    {
        // Both passwords are stored unchecked; validation is left to the receiver.
        super( aCurrentPassword, aNewPassword ) ;
    }
    
    /**
     * Returns a string representating this command. This
     * method override to provide a command string.
     * 
     * @return "change-user-password"
     */
    public String toString()
    {
        // Fixed command string; it tells this class apart from the admin variant when printed.
        return "change-user-password" ;  //NLS-1
    }
}
