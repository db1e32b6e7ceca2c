package de.welreren.spooler.user;

/**
 * Hands the user service the exporter of the current users synchronization.
 */
public interface UsersExporterProvider {
	/**
	 * The synchronizer returns its users handler here, so exports reach the users' own store.
	 */
	UsersExporter getUsersExporter() throws Exception;
}
