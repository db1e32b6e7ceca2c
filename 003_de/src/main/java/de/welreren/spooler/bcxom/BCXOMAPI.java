/*
 * Holds the API's JSON content type, encoding and job-token header, and builds Gson instances with
 * pretty, non-HTML-escaped output and adapters for the spooler's job and notification types.
 */
package de.welreren.spooler.bcxom;

import com.google.gson.GsonBuilder;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;

import de.welreren.spooler.bcxom.rest.InfoJobAdapter;
import de.welreren.spooler.bcxom.rest.InfoJobNotificationAdapter;
import de.welreren.spooler.remote.json.IntegerAwareTypeAdapterFactory;
import de.welreren.spooler.remote.json.JobLocatorAdapter;

/**
 * API constants
 */
public class BCXOMAPI {
	/**
	 * The version becomes part of the JSON content type, e.g.
	 * "application/de.welreren.spooler.bcxom-v1+json".
	 */
	public static final String VERSION = "v1";
	public static final String JSON_CONTENT_TYPE = "application/de.welreren.spooler.bcxom-"+VERSION+"+json";
	public static final String ENCODING = "UTF-8";
	public static final String JOB_TOKEN_HEADER = "X-BCXOM-JobToken";

	/**
	 * Each call returns a new builder, so a caller's added settings stay with that caller. The
	 * hierarchy adapters also cover subclasses of the registered types.
	 */
	public static GsonBuilder getGsonBuilder() {
		return new GsonBuilder()
				.setPrettyPrinting()
				.disableHtmlEscaping()
				.registerTypeAdapterFactory(new IntegerAwareTypeAdapterFactory())
				.registerTypeHierarchyAdapter(JobLocator.class, new JobLocatorAdapter())
				.registerTypeHierarchyAdapter(InfoJob.class, new InfoJobAdapter())
				.registerTypeHierarchyAdapter(InfoJobNotification.class, new InfoJobNotificationAdapter());
	}

}
