package de.welreren.spooler.session.command;

/**
 * This command is used as a response of the Session Manager's
 * processing of the <code>ChangePassword_CMD</code> in order to
 * let all interested parties know that the password was changed.
 * <p>
 * This command should be written to the event bus.
 * The processed instance is the Session Manager.
 * @see ChangePassword_CMD
 */
public class ChangeAdminPasswordOK_CMD
    extends ChangePasswordOK_CMD
{

    /**
     * Kept at zero to match the parent; changing it breaks reading of older serialized commands.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Instantiate a new <code>ChangeAdminPasswordOK_CMD</code>.
     *
     * @param aNewPassword    the new password
     */
    public ChangeAdminPasswordOK_CMD(
        final String
            aNewPassword
        )
    {
        // Stores the new password as given, null included; the subclass adds only its type, which
        // tells receivers the admin level applies.
        super( aNewPassword ) ;
    }

}
