package de.welreren.spooler.user;

import de.welreren.user.UserDescriptor;

import java.util.List;

/**
 * Supplies the users (name and stored password) from an external store.
 */
public interface UsersImporter {
	/**
	 * The synchronizer grants policies on the returned descriptors in place before merging them.
	 */
	List<UserDescriptor> importUsers() throws Exception;
}
