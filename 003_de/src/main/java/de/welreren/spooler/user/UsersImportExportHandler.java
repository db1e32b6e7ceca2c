package de.welreren.spooler.user;

/**
 * An importer and exporter of users that can also report whether a users update is needed.
 */
public interface UsersImportExportHandler extends UsersImporter, UsersExporter {
	/**
	 * Asked on every sync; users are imported only when this or the policies check is true.
	 */
	boolean isUsersUpdateNeeded() throws Exception;
}
