package de.welreren.spooler.user;

import de.welreren.spooler.ObjectLocator;
import de.welreren.user.UserDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps the user service in line with the users and policies of the configured handlers (local
 * files or LDAP): users come from the users handler, each user gets the policies the policies
 * handler holds for its name, and the result is merged into the user service
 * (MergeUsersWizard). Password changes go through the user service, which writes them back
 * through the users handler as exporter.
 */
public class UserServiceSynchronizerImpl implements UserServiceSynchronizer {

	public static final Logger log = Logger.getLogger("spooler.user-service-synchronizer");

	private final UsersImportExportHandler usersHandler;

	private final PoliciesImportHandler policiesHandler;

	private final UserService userService;

	public UserServiceSynchronizerImpl(UsersImportExportHandler aUsersHandler, PoliciesImportHandler aPoliciesHandler, UserService aUserService) {
		// All three are required, so a missing one fails at construction instead of at the first
		// sync.
		if (aUsersHandler == null || aPoliciesHandler == null || aUserService == null) {
			throw new IllegalArgumentException("users handler, policies handler and user service are required");
		}
		usersHandler = aUsersHandler;
		policiesHandler = aPoliciesHandler;
		userService = aUserService;
	}

	/**
	 * runs the first synchronization
	 * 
	 * @return this synchronizer
	 */
	public UserServiceSynchronizer start() throws Exception {
		// Exceptions of the first sync propagate out of start, and no synchronizer is returned.
		syncUsers();
		log.info("started with users from " + usersHandler + ", policies from " + policiesHandler);
		return this;
	}

	/**
	 * Both handlers are asked every time (each records what it has seen); the users are merged
	 * when either of them reports a change.
	 */
	@Override
	public synchronized void syncUsers() throws Exception {
		// Both results are taken into locals before the test so neither call is skipped by
		// short-circuit evaluation.
		final boolean usersUpdated = usersHandler.isUsersUpdateNeeded();
		final boolean policiesUpdated = policiesHandler.isPoliciesUpdateNeeded();
		if (!usersUpdated && !policiesUpdated) {
			return;
		}
		// Users are imported before policies; policy entries for names the users handler doesn't
		// return are ignored.
		final List<UserDescriptor> users = usersHandler.importUsers();
		final Map<String, Map<String, Boolean>> policies = policiesHandler.importPolicies();
		for (UserDescriptor user : users) {
			// Policies are matched by exact user name.
			final Map<String, Boolean> rules = policies.get(user.getUserName());
			if (rules == null) {
				continue;
			}
			for (Map.Entry<String, Boolean> rule : rules.entrySet()) {
				// A null flag counts as deny, like false.
				if (Boolean.TRUE.equals(rule.getValue())) {
					user.grant(rule.getKey());
				} else {
					user.deny(rule.getKey());
				}
			}
		}
		// The merge gets every imported user each time, changed or not.
		new MergeUsersWizard().merge(userService, users);
	}

	/**
	 * writes the users of the user service through the users handler
	 */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized void saveUsers() throws Exception {
		// Checked before the users are read, so a handler that can't export, such as LdapService,
		// is refused here.
		if (!usersHandler.canExportUsers()) {
			throw new UnsupportedOperationException("users can not be exported by " + usersHandler);
		}
		// A null collection is exported as an empty list; the copy keeps the exporter off the
		// service's own collection.
		final Collection<UserDescriptor> users = userService.enumerateUsers();
		usersHandler.exportUsers(new ArrayList<UserDescriptor>(users == null ? Collections.<UserDescriptor>emptyList() : users));
	}

	@Override
	public synchronized void changeUserPassword(ObjectLocator aLocator, String aPassword, String aNewPassword) throws Exception {
		userService.changePassword(aLocator, aPassword, aNewPassword);
	}

	@Override
	public synchronized void changeAdminPassword(String aOldPassword, String aNewPassword) throws Exception {
		userService.changeAdminPassword(aOldPassword, aNewPassword);
	}

	@Override
	public UsersExporter getUsersExporter() {
		// The users handler is the exporter, so writes go back to the store the users came from.
		return usersHandler;
	}

	@Override
	public String toString() {
		return "[UserServiceSynchronizerImpl users: " + usersHandler + ", policies: " + policiesHandler + "]";
	}
}
