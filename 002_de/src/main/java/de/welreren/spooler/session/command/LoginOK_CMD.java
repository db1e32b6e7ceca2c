package de.welreren.spooler.session.command;

import de.welreren.spooler.command.AbstractSpoolerCommand;
import de.welreren.user.UserDescriptor;

/**
 * This command is sent to the command bus in order to indicate
 * that the login process has been performed successfully.
 * <p>
 * The scope of this class is management of the connection between
 * the Session Manager and its clients and shall enforce
 * a consequent layer separation and usage of commands instead of
 * interface methods.
 * Use the reply mechanism.
 */
public class LoginOK_CMD
    extends AbstractSpoolerCommand
{

    /**
     * Kept at zero, as in every command class here.
     */
    private static final long serialVersionUID = 0L;

    /**
     * The user descriptor request during the login process.
     * The request of the descriptor must be done in an extra
     * command unlocking this command from the Session.
     */
    private UserDescriptor
        userDescriptor ;
    
    /**
     * The User document, The Request of he UDoc must be done extra.
     */
    private String userDocument ;

    /**
     * @return the corresponding UserDescriptor to the user session
     */
    public UserDescriptor getUserDescriptor()
    {
        return this.userDescriptor ;
    }

    /**
     * Initialize the user descriptor object to use for this user
     * @param aUserDescriptor the new user descriptor
     */
    public void setUserDescriptor(
            final UserDescriptor
                aUserDescriptor)
    {
        // No copy is made; later changes to the passed descriptor show through this command.
        this.userDescriptor = aUserDescriptor;
    }
    
    /**
     * The User Document.
     * @return string contains the User document
     */
    public String getUserDocument()
    {
        return this.userDocument ;
    }
    
    /**
     * Sets the User document to the given value.
     * @param aUserDocument    the document.
     * @see #getUserDocument()
     */
    public void setUserDocument(
            final String
                aUserDocument)
    {
        // The document and descriptor are set independently; either may be present without the
        // other.
        this.userDocument = aUserDocument;
    }

}
