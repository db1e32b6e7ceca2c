package de.welreren.spooler.session.command;

/**
 * This command is used for a password change process on the administrator level.
 * <p>
 * The same commands are used for administrator and User password
 * change processes. Since the process is regarded with role separation,
 * the distinction is made on the base of the command class:
 * The implementation of <code>ChangePassword_CMD</code> is specified for
 * the administrator-level the same as for the user. 
 * <p>
 * A separation request by the <code>ChangePassword_CMD</code> which is finally
 * dispatched to the Session Manager is done on the base of the current
 * identification. 
 * The target of the operation is the Session Manager.
 * 
 * @see ChangeUserPassword_CMD
 */
public class ChangeAdminPassword_CMD
    extends ChangePassword_CMD
{

    /**
     * Kept at zero to match the parent; changing it breaks reading of older serialized commands.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Instantiate a new <code>ChangeAdminPassword_CMD</code>.
     * 
     * @param aCurrentPassword  the current (old) password
     * @param aNewPassword      the new password
     */
    public ChangeAdminPassword_CMD(
        final String
            aCurrentPassword,
        final String
            aNewPassword
        )
    {
        // Both passwords are stored unchecked; equality and policy checks are left to the
        // receiver, which reports them through the failure command.
        super( aCurrentPassword, aNewPassword ) ;
    }

    /**
     * Returns a string representating this command. This
     * method override to provide a command string.
     * 
     * @return "change-admin-password"
     */
    public String toString()
    {
        // Fixed command string; it is the only thing that tells this class apart from the user
        // variant when printed.
        return "change-admin-password" ;    //NLS-1
    }

}
