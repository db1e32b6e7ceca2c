/*
 * Carries preview URLs for jobs, one map from string keys to URLs per entry. The collection must
 * be non-null, but its maps and entries are not checked. The class also offers two public string
 * constants.
 */
package de.welreren.spooler.job.command;

import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Class SetPreviewJobsURL_CMD - carries the preview URLs of jobs.
 * 
 */
public class SetPreviewJobsURL_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;

	public final static String WITH_LIMIT = "withLimit";

	public final static String WITH_NO_LIMIT = "withNoLimit";

	/**
	 * Stored by reference, so later changes the caller makes to the collection are visible through
	 * getJobsURLs.
	 */
	private Collection<Map<String, URL>> previewURLs;

	public SetPreviewJobsURL_CMD(Collection<Map<String, URL>> aURLs) {

		if (aURLs == null) {

			throw new IllegalArgumentException("urls collection can't be NULL");
		}

		this.previewURLs = aURLs;
	}

	public Collection<Map<String, URL>> getJobsURLs() {

		return this.previewURLs;
	}
}
