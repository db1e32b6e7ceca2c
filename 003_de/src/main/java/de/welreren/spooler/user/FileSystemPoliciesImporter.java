package de.welreren.spooler.user;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Reads the policy file: one rule a line, "user-name policy-key flag", e.g. "oms all granted"
 * (the form MigrateUsers_3_2 writes). The flag "granted" grants the key, any other flag (e.g.
 * "denied") denies it. Lines starting with // and lines with fewer than three tokens are skipped.
 */
public class FileSystemPoliciesImporter implements PoliciesImporter {

	public static final Logger log = Logger.getLogger("spooler.fs-policies-importer");

	public static final String GRANTED = "granted";

	private final File policiesFile;

	public FileSystemPoliciesImporter(File aPoliciesFile) {
		policiesFile = aPoliciesFile;
	}

	@Override
	public Map<String, Map<String, Boolean>> importPolicies() throws Exception {
		final Map<String, Map<String, Boolean>> result = new HashMap<String, Map<String, Boolean>>();
		// A missing file is not an error: it yields no policies at all.
		if (!policiesFile.exists()) {
			return result;
		}
		LineNumberReader r = null;
		try {
			r = new LineNumberReader(new InputStreamReader(new FileInputStream(policiesFile), "UTF-8"));
			String nextLine;
			while ((nextLine = r.readLine()) != null) {
				// Trimmed first, so an indented // line still counts as a comment and a blank line
				// becomes empty.
				nextLine = nextLine.trim();
				if (nextLine.startsWith("//")) {
					continue;
				}
				// Only the first three tokens are read, so in "oms all granted extra" the "extra"
				// is ignored.
				final StringTokenizer st = new StringTokenizer(nextLine, " \t");
				if (st.countTokens() < 3) {
					// Blank lines are skipped silently; only non-empty lines with too few tokens
					// are logged.
					if (nextLine.length() > 0) {
						log.warn("invalid policy record in line " + r.getLineNumber() + ": " + nextLine);
					}
					continue;
				}
				final String name = st.nextToken();
				final String key = st.nextToken();
				final String flag = st.nextToken();
				Map<String, Boolean> rules = result.get(name);
				if (rules == null) {
					result.put(name, rules = new HashMap<String, Boolean>());
				}
				// A later line for the same user and key replaces the earlier flag; "granted"
				// matches in any case, e.g. "GRANTED".
				rules.put(key, Boolean.valueOf(GRANTED.equalsIgnoreCase(flag)));
			}
			return result;
		} finally {
			if (r != null) {
				r.close();
			}
		}
	}
}
