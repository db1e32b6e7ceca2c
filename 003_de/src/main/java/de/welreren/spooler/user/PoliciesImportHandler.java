/*
 * A policy importer that can also report whether a re-import is needed.
 */
package de.welreren.spooler.user;

public interface PoliciesImportHandler extends PoliciesImporter {
	boolean isPoliciesUpdateNeeded() throws Exception;
}
