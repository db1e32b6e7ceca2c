/*
 * Operations to sync and save users, change user and admin passwords, and expose the users
 * exporter. UserServiceSynchronizerFactory caches one implementation.
 */
package de.welreren.spooler.user;

import de.welreren.spooler.ObjectLocator;

public interface UserServiceSynchronizer {
	void syncUsers() throws Exception; 
	
	void saveUsers() throws Exception;
	
	void changeUserPassword(ObjectLocator aLocator, String aPassword, String aNewPassword) throws Exception;
	
	void changeAdminPassword(String aOldPassword, String aNewPassword) throws Exception;
	
	UsersExporter getUsersExporter();
}
