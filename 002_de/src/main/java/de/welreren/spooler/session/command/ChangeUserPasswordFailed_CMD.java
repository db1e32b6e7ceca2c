package de.welreren.spooler.session.command;

/**
 * This command is used if the User password change process has failed and
 * the session was not changed.
 * <p>
 * The processed instance is the Job Scheduler.
 */
public class ChangeUserPasswordFailed_CMD 
    extends ChangePasswordFailed_CMD
{

    /**
     * Kept at zero to match the parent; changing it breaks reading of older serialized commands.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Instantiate a new <code>ChangeUserPasswordFailed_CMD</code>
     *
     * @param aErrorCode        the error code which was returned by the failed
     *                          change-process, one of the error codes defined in <code>ChangePasswordFailed_CMD</code>.
     */
    public ChangeUserPasswordFailed_CMD(
        final int
            aErrorCode
        )
    {
        // The error code is passed through unchecked; any int is accepted, not only the parent's
        // codes.
        super( aErrorCode ) ;
    }

}
