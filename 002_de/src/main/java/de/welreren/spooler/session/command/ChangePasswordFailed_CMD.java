package de.welreren.spooler.session.command;

import de.welreren.spooler.command.AbstractSpoolerCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * This command is used if the password change process has failed.
 * While no other command may cause a state change, the password
 * change process should be accurate. Because of this, this
 * command is send using the event bus.
 */
public abstract class ChangePasswordFailed_CMD
    extends AbstractSpoolerCommand
{

    /**
     * Kept at zero, as in every command class here.
     */
    private static final long
        serialVersionUID = 0L;

    /**
     * Error code: the old and the new password are equal.
     */
    public static final int
        NEW_PASSWORD_EQUALS_CURRENT_PASSWORD = 0x0001 ;
    
    /**
     * Error code: the old password is incorrect.
     */
    public static final int
        CURRENT_PASSWORD_INCORRECT = 0x0002 ;
    
    /**
     * Error code: the Password-Service does not support the operation.
     */
    public static final int
        OPERATION_NOT_SUPPORTED = 0x0003 ;
    
    /**
     * Error code: unknown server error.
     */
    public static final int
        UNKNOWN_SERVER_ERROR = 0x0004 ;
    
    /**
     * Error code: the password should contain characters.
     */
    public static final int
        SHOULD_CONTAIN_CHARACTERS = 0x0005 ;
    
    /**
     * Error code: the password should be of minimal length
     */
    public static final int
        SHOULD_BE_OF_MINIMAL_LENGTH = 0x0006 ;
    
    /**
    * Property-Key: the password should contain characters of these groups.
    */
   public static final String
       REQUIRED_GROUP = "REQUIRED_GROUP" ;
   
   /**
    * Property-Key: the password should be of this minimal length
    */
   public static final String
       MIN_LENGTH = "MIN_LENGTH" ;
 
    /**
     * The Error code for this operation.
     */
    private final int
        errorCode ;
    
    /**
     * Properties for this operation.
     */
    private final Map<String, String>
        properties ;
    
    /**
     * Instantiate a new <code>ChangePasswordFailed_CMD</code>
     *
     * @param aErrorCode    the error code which was returned by the failed
     *          change-process, one of the error codes defined in this class.
     */
    public ChangePasswordFailed_CMD(
        final int
            aErrorCode
        )
    {
        // Every instance starts with an empty, mutable property map; the error code itself never
        // changes after construction.
        super();
        this.errorCode = aErrorCode ;
        this.properties = new HashMap<String, String>() ;
    }
    
    /**
     * Adds an additional property to this error condition (e.g. when a group
     * was required [upper characters, lower characters, ...]).
     * One of the predefined keys in <code>ChangePasswordFailed_CMD</code>
     * should be used as a key.
     *
     * @param aKey      to this property
     * @param aValue    to this property
     * @see #getProperty(String)
     */
    public void addProperty(
        final String
            aKey,
        final String
            aValue
        )
    {
        // A repeated key replaces the earlier value; null keys and values are accepted by the
        // HashMap.
        this.properties.put( aKey, aValue ) ;
    }

    /**
     * Returns the value to the given key, <code>null</code> if not found.
     *
     * @param aKey      the key of a property
     * @return the corresponding value to this key
     *          if it was not found, <code>null</code>
     */
    public String getProperty(
        final String
            aKey
        )
    {
        // Null means either the key was never added or it was added with a null value; the two
        // cannot be told apart here.
        return this.properties.get( aKey ) ;
    }

    /**
     * @return the error code
     */
    public int getErrorCode()
    {
        return this.errorCode ;
    }

}
