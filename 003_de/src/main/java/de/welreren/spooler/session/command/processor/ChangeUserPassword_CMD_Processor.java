/*
 * Handles a client's request to change the password of the user on this connection, handing the
 * command's current and new password to the connection itself. The outcome is mapped to a reply on
 * the same connection: ChangeUserPasswordOK_CMD with the new password when no exception occurs,
 * otherwise one ChangeUserPasswordFailed_CMD whose named code identifies the failure. Policy
 * violations add REQUIRED_GROUP or MIN_LENGTH to that reply. Unlike the admin processor, user
 * service and unsupported-operation failures are caught separately.
 */
package de.welreren.spooler.session.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.security.OMSSecurityPasswordComplexityException;
import de.welreren.spooler.security.OMSSecurityPasswordException;
import de.welreren.spooler.security.OMSSecurityPasswordLengthException;
import de.welreren.spooler.session.command.ChangeUserPasswordFailed_CMD;
import de.welreren.spooler.session.command.ChangeUserPasswordOK_CMD;
import de.welreren.spooler.session.command.ChangeUserPassword_CMD;
import de.welreren.spooler.ws.user.UserServiceException;
import de.welreren.user.UserDescriptor;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

public class ChangeUserPassword_CMD_Processor extends AbstractSpoolerCommandProcessor
{
	public static final Logger log = Logger.getLogger( "spooler.change-user-password.command-processor" );

	public ChangeUserPassword_CMD_Processor( Connection aConnection )
	{
		super( aConnection );
	}

	@Override
	public void processMessage(Object aMessage) throws Exception
	{
		Connection con = getConnection();
		
		// Any other message type makes this cast throw ClassCastException before anything is sent.
		ChangeUserPassword_CMD command = (ChangeUserPassword_CMD) aMessage;

		UserDescriptor user = con.getUserDescriptor();
		// Used only for log lines; a connection without a user descriptor is logged as UNKNOWN.
		String userName = user == null? "UNKNOWN" : user.getUserName();
		
		String newPassword = command.getNewPassword();
		try {
			// Rejections come back only as the exceptions this call throws; any exception skips
			// the success log and the OK reply.
			con.changeCurrentUserPassword( command.getCurrentPassword(), newPassword );
			log.info( "user [" + userName + "] has changed password" );
		}
		catch (OMSSecurityPasswordComplexityException e)
		{
			log.error( "user [" + userName + "] password change has failed -> new password should contain " + e.getRequiredGroup() + " group of characters" );
			// The failure carries REQUIRED_GROUP with the character group the new password lacked.
			ChangeUserPasswordFailed_CMD failedCmd = new ChangeUserPasswordFailed_CMD( ChangeUserPasswordFailed_CMD.SHOULD_CONTAIN_CHARACTERS );
			failedCmd.addProperty( "REQUIRED_GROUP", e.getRequiredGroup() );
			con.sendMessage( failedCmd );
			return;
		}
		catch (OMSSecurityPasswordLengthException e)
		{
			log.error( "user [" + userName + "] password change has failed -> new password should have minimal length of " + e.getMinLength() + " characters" );
			// The failure carries MIN_LENGTH as text, e.g. "8" for a minimum length of 8.
			ChangeUserPasswordFailed_CMD failedCmd = new ChangeUserPasswordFailed_CMD( ChangeUserPasswordFailed_CMD.SHOULD_BE_OF_MINIMAL_LENGTH );
			failedCmd.addProperty( "MIN_LENGTH", String.valueOf( e.getMinLength() ) );
			con.sendMessage( failedCmd );
			return;
		}
		catch (OMSSecurityPasswordException e)
		{
			// PASSWORD_INCORRECT and NEW_PASSWORD_EQUALS_CURRENT_PASSWORD get dedicated codes;
			// every other type is reported as UNKNOWN_SERVER_ERROR with the exception logged.
			switch ( e.getType() )
			{
			case PASSWORD_INCORRECT:
				log.error( "user [" + userName + "] password change has failed -> incorrect current password" );
				con.sendMessage( new ChangeUserPasswordFailed_CMD( ChangeUserPasswordFailed_CMD.CURRENT_PASSWORD_INCORRECT ) );
				return;
			case NEW_PASSWORD_EQUALS_CURRENT_PASSWORD:					
				log.error( "user [" + userName + "] password change has failed -> new password matches current password" );
				con.sendMessage( new ChangeUserPasswordFailed_CMD( ChangeUserPasswordFailed_CMD.NEW_PASSWORD_EQUALS_CURRENT_PASSWORD ) );
				return;
			default:
				log.error( "user [" + userName + "] password change has failed -> unknown password change exception", e );
				con.sendMessage( new ChangeUserPasswordFailed_CMD( ChangeUserPasswordFailed_CMD.UNKNOWN_SERVER_ERROR ) );
				return;
			}
		}
		catch (UserServiceException e) 
		{
			// A user service failure gets the same UNKNOWN_SERVER_ERROR code as the default case;
			// only the log message tells them apart.
			log.error( "user [" + userName + "] password change has failed -> unknown user service exception", e );
			con.sendMessage( new ChangeUserPasswordFailed_CMD( ChangeUserPasswordFailed_CMD.UNKNOWN_SERVER_ERROR ) );
			return;
		}
		catch (OperationNotSupportedException e) 
		{
			log.error( "user [" + userName + "] password change has failed -> operation not supported", e );
			// This is the only catch that sends OPERATION_NOT_SUPPORTED, so the client can tell an
			// unsupported change apart from a rejected password.
			con.sendMessage( new ChangeUserPasswordFailed_CMD( ChangeUserPasswordFailed_CMD.OPERATION_NOT_SUPPORTED ) );
			return;
		}
		catch (Throwable t)
		{
			// Last resort: anything not matched above, including runtime errors, still produces an
			// UNKNOWN_SERVER_ERROR reply.
			log.error( "user [" + userName + "] password change has failed -> unknown server error", t );
			con.sendMessage( new ChangeUserPasswordFailed_CMD( ChangeUserPasswordFailed_CMD.UNKNOWN_SERVER_ERROR ) );
			return;
		}
		
		// Reached only when the change call returned normally, since every catch returns.
		con.sendMessage( new ChangeUserPasswordOK_CMD( newPassword ) );
	}
	
}
