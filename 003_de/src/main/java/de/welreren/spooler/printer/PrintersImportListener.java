/*
 * Callbacks for the start, progress and end of a printer import.
 */
package de.welreren.spooler.printer;

public interface PrintersImportListener {

	void onImportStarted( PrintersImportInfo aInfo );

	void onImportUpdated( PrintersImportInfo aInfo );

	void onImportFinished( PrintersImportInfo aInfo );

}
