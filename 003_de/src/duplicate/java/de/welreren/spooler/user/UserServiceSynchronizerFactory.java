/*
 * Builds one shared UserServiceSynchronizer the first time it is asked for and returns that same
 * object on every later call. The sources for users and for policies are each chosen from a
 * configuration property, either "local" or "ldap". "local" uses a handler over the two given
 * files, and "ldap" uses the spooler's LDAP service. When both sources are local, one file-system
 * handler serves both. The synchronizer is then created over the spooler's user service and
 * started.
 */
package de.welreren.spooler.user;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;

import java.nio.file.Path;

import javax.annotation.Nonnull;

public class UserServiceSynchronizerFactory {
	/**
	 * Cached synchronizer. It is read and written only inside the synchronized getInstance, so the
	 * class lock guards it.
	 */
	private static UserServiceSynchronizer INSTANCE;
	
	@Nonnull
	public static synchronized UserServiceSynchronizer getInstance(@Nonnull Path aAuthoritiesFile, @Nonnull Path aPoliciesFile) throws Exception {
		// The two paths matter only on the first successful call, and later calls ignore them. If
		// any step throws, INSTANCE stays null and the next call tries again.
		if (INSTANCE == null) {
			// The value is lowercased before the switch, so "LDAP" or "Local" also match. A
			// missing property falls back to "local".
			String usersSyncType = Config.getProperty("spooler.user-service.users-synchronization", "local").toLowerCase();
			UsersImportExportHandler usersHandler;
			switch (usersSyncType) {
			case "local":
				usersHandler = createFileSystemHandler(aAuthoritiesFile, aPoliciesFile);
				break;
			case "ldap":
				usersHandler = Spooler.getSpoolerInstance().getLdapService();
				break;
			default:
				throw new RuntimeException("unknown spooler.user-service.users-synchronization type[" + usersSyncType + "], 'local' or 'ldap' required");
			}
			
			String policiesSyncType = Config.getProperty("spooler.user-service.policies-synchronization", "local").toLowerCase();
			PoliciesImportHandler policiesHandler;
			switch (policiesSyncType) {
			case "local":
				// reuse the file-system handler if the users are synchronized locally as well
				policiesHandler = (usersHandler instanceof FileSystemUsersPoliciesHandler ? (FileSystemUsersPoliciesHandler)usersHandler : createFileSystemHandler(aAuthoritiesFile, aPoliciesFile));
				break;
			case "ldap":
				policiesHandler = Spooler.getSpoolerInstance().getLdapService();
				break;
			default:
				throw new RuntimeException("unknown spooler.user-service.policies-synchronization type[" + policiesSyncType + "], 'local' or 'ldap' required");
			}
			
			// Whatever start() returns is what gets cached and handed to every caller.
			INSTANCE = new UserServiceSynchronizerImpl(usersHandler, policiesHandler, Spooler.getSpoolerInstance().getUserService()).start();
		}
		
		return INSTANCE;
	}
	
	@Nonnull
	private static FileSystemUsersPoliciesHandler createFileSystemHandler(@Nonnull Path aAuthoritiesFile, @Nonnull Path aPoliciesFile) {
		return new FileSystemUsersPoliciesHandler(aAuthoritiesFile, aPoliciesFile);
	}
}
