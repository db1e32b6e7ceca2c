package de.welreren.spooler.ws.query;

/**
 * Live Query Actions.
 */
public enum LiveQueryAction {
	/**
	 * The kind of change an update message reports for its data.
	 */
	CREATE, UPDATE, DELETE
}
