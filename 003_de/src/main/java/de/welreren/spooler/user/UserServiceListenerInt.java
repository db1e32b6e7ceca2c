/*
 * Callbacks that UserService invokes after each add, update, delete, password change or XML layout
 * save, with the service lock released.
 */
package de.welreren.spooler.user;

import de.welreren.user.UserDescriptor;

public interface UserServiceListenerInt {
	/**
	 * user added
	 */
	void userAdded(UserDescriptor aDescriptor);

	void userUpdated(UserDescriptor aDescriptor);

	void userDeleted(UserDescriptor aDescriptor);
	
	void userPasswordUpdated(UserDescriptor aDescriptor);
	
	void userXMLUpdated(String aName);
}
