/*
 * Handles a client's request to change the admin password. It passes the command's current and new
 * password to the user service synchronizer of the running spooler, then answers on the same
 * connection. Each outcome sends one reply: an OK command carrying the new password on success, or
 * a failure command with a numeric code otherwise, after logging under the connection's user name.
 */
package de.welreren.spooler.session.command.processor;

import com.lh.spooler.Spooler;
import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.security.OMSSecurityPasswordComplexityException;
import de.welreren.spooler.security.OMSSecurityPasswordException;
import de.welreren.spooler.security.OMSSecurityPasswordLengthException;
import de.welreren.spooler.session.command.ChangeAdminPasswordFailed_CMD;
import de.welreren.spooler.session.command.ChangeAdminPasswordOK_CMD;
import de.welreren.spooler.session.command.ChangeAdminPassword_CMD;
import de.welreren.user.UserDescriptor;

import org.apache.log4j.Logger;

public class ChangeAdminPassword_CMD_Processor extends AbstractSpoolerCommandProcessor
{

	public static final Logger log = Logger.getLogger( "spooler.change-admin-password.command-processor" );

	public ChangeAdminPassword_CMD_Processor( Connection aConnection )
	{
		super( aConnection );
	}

	@Override
	public void processMessage(Object aMessage) throws Exception
	{
		Connection con = getConnection();
		
		// Any other message type makes this cast throw ClassCastException before anything is sent.
		ChangeAdminPassword_CMD command = (ChangeAdminPassword_CMD) aMessage;

		UserDescriptor user = con.getUserDescriptor();
		// The name is only used in log lines; a connection with no user descriptor is logged as
		// UNKNOWN.
		String userName = user == null? "UNKNOWN" : user.getUserName();
		
		String newPassword = command.getNewPassword();
		try {
			// Any exception here skips the success log and the OK reply, because every catch below
			// sends its own failure and returns.
			Spooler.getSpoolerInstance().getUserServiceSynchronizer().changeAdminPassword( command.getCurrentPassword(), newPassword );
			log.info( "user [" + userName + "] has changed admin password" );
		}
		catch (OMSSecurityPasswordComplexityException e)
		{
			log.error( "user [" + userName + "] admin password change has failed -> new password should contain " + e.getRequiredGroup() + " group of characters" );
			ChangeAdminPasswordFailed_CMD failedCmd = new ChangeAdminPasswordFailed_CMD( 5 );
			// The reply adds REQUIRED_GROUP, the character group the exception reports as missing.
			failedCmd.addProperty( "REQUIRED_GROUP", e.getRequiredGroup() );
			con.sendMessage( failedCmd );
			return;
		}
		catch (OMSSecurityPasswordLengthException e)
		{
			log.error( "user [" + userName + "] admin password change has failed -> new password should have minimal length of " + e.getMinLength() + " characters" );
			ChangeAdminPasswordFailed_CMD failedCmd = new ChangeAdminPasswordFailed_CMD( 6 );
			// MIN_LENGTH travels as text, e.g. a minimum of 8 becomes "8".
			failedCmd.addProperty( "MIN_LENGTH", String.valueOf( e.getMinLength() ) );
			con.sendMessage( failedCmd );
			return;
		}
		catch (OMSSecurityPasswordException e)
		{
			// Only the two listed types get codes of their own; any other type falls to the
			// default and gets the same code 4 as an unexpected server error.
			switch ( e.getType() )
			{
			case PASSWORD_INCORRECT:
				log.error( "user [" + userName + "] admin password change has failed -> incorrect current password" );
				con.sendMessage( new ChangeAdminPasswordFailed_CMD( 2 ) );
				return;
			case NEW_PASSWORD_EQUALS_CURRENT_PASSWORD:					
				log.error( "user [" + userName + "] admin password change has failed -> new password matches current password" );
				con.sendMessage( new ChangeAdminPasswordFailed_CMD( 1 ) );
				return;
			default:
				log.error( "user [" + userName + "] admin password change has failed -> unknown password change exception", e );
				con.sendMessage( new ChangeAdminPasswordFailed_CMD( 4 ) );
				return;
			}
		}
		catch (Throwable t)
		{
			// Catching Throwable means runtime exceptions and errors from the change call also get
			// a failure reply instead of propagating.
			log.error( "user [" + userName + "] admin password change has failed -> unknown server error", t );
			con.sendMessage( new ChangeAdminPasswordFailed_CMD( 4 ) );
			return;
		}
		
		con.sendMessage( new ChangeAdminPasswordOK_CMD( newPassword ) );
	}
	
}
