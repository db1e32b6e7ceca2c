package de.welreren.spooler.user;

import de.welreren.user.UserDescriptor;

import java.util.List;

/**
 * Writes the users (name and stored password) back to an external store.
 */
public interface UsersExporter {
	/**
	 * The synchronizer checks this before exporting and refuses when it is false.
	 */
	boolean canExportUsers();

	void exportUsers(List<UserDescriptor> aUsers) throws Exception;
}
