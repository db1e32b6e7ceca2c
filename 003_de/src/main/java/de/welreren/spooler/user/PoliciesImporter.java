/*
 * Imports policies as string keys mapped to string-to-boolean flag maps.
 */
package de.welreren.spooler.user;

import java.util.Map;

public interface PoliciesImporter {
	Map<String, Map<String, Boolean>> importPolicies() throws Exception;
}
