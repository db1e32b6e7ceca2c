package de.welreren.spooler.session.command;

import de.welreren.spooler.command.AbstractSpoolerCommand;

/**
 * This command is sent in order to perform 
 * a login procedure with the Session manager.
 * After dispatching this command (using the reply mechanism),
 * the Session user <b>must wait</b> for a <code>LoginOK_CMD</code>
 * response by the Session.
 * <p>
 * The scope of this class is management of the connection between
 * the Session Manager and its clients and shall enforce
 * a consequent layer separation and usage of commands instead of
 * interface methods.
 * 
 * @see LoginOK_CMD
 */
public class Login_CMD
    extends AbstractSpoolerCommand
{

    /**
     * Kept at zero, as in every command class here.
     */
    private static final long serialVersionUID = 0L;

    /**
     * The name of the user to the session.
     */
    private final String
        name ;
    
    /**
     * The password.
     */
    private final String
        password ;

    /**
     * Instantiate a new Login command containing
     * the required information and send via reply
     * mechanism.
     * This command needs a <code>LoginOK_CMD</code>
     * as a response.
     * 
     * @param aName of the selected user
     * @param aPassword for the authorization
     */
    public Login_CMD(
        final String
            aName,
        final String
            aPassword
        )
    {
        // The name and password are stored unchecked and never change after creation; null and
        // empty strings are accepted.
        super() ;
        this.name = aName ;
        this.password = aPassword ;
    }
    
    /**
     * @return the name of the user to the new session
     */
    public String getName()
    {
        return this.name ;
    }
    
    /**
     * @return the password of this session
     */
    public String getPassword()
    {
        return this.password ;
    }
}
