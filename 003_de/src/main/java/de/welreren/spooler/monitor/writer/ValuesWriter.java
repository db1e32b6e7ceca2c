package de.welreren.spooler.monitor.writer;

/**
 * The constant names must match the CSV column list exactly, or CSV output writes -1 for that
 * metric. Implementations collect values with add and send them with write, and add returns this
 * so calls can be chained.
 */
public interface ValuesWriter
	{
	/** metric (string) for job handler event queue */
	public static final String JOB_HANDLER_EVENT_QUEUE = "job_handler_event_queue";

	/** metric (string) for info job processing event queue */
	public static final String INFO_JOB_PROCESSING_EVENT_QUEUE = "info_job_processing_event_queue";

	/** metric (string) for job channel */
	public static final String JOB_CHANNEL = "job_channel";

	/** metric (string) for program daemon */
	public static final String PROGRAM_DAEMON = "program_daemon";

	/** metric (string) for plugin daemon */
	public static final String PLUGIN_DAEMON = "plugin_daemon";

	/** metric (string) for printer daemon */
	public static final String PRINTER_DAEMON = "printer_daemon";

	/** metric (string) for event executor */
	public static final String EVENT_EXECUTOR = "event_executor";

	/** metric (string) for current client connections */
	public static final String CLIENT_CONNECTIONS = "client_connections";

	/** metric (string) for number of currently handled jobs (job handler)*/
	public static final String JOBS_COUNTER = "jobs_counter";

	/** metric (string) for number of currently handled printer (printer manager) */
	public static final String PRINTERS_COUNTER = "printers_counter";

	/** metric (string) for current heap size */
	public static final String HEAP_CURRENT = "heap_current";

	/** metric (string) for current maximum heap size */
	public static final String HEAP_MAX = "heap_max";

	/** metric (string) for current free heap size */
	public static final String HEAP_FREE = "heap_free";

	/** metric (string) for currently active threads */
	public static final String ACTIVE_THREADS = "active_threads";

	/** metric (string) for number of jobs in the last minute */
	public static final String JOBS_PER_MINUTE = "jobs_per_minute";

	/** metric (string) for number of jobs in the last day */
	public static final String JOBS_PER_DAY = "jobs_per_day";

	/** metric (string) for number of info jobs in the last minute */
	public static final String INFO_JOBS_PER_MINUTE = "info_jobs_per_minute";

	/** metric (string) for number of info jobs in the last day */
	public static final String INFO_JOBS_PER_DAY = "info_jobs_per_day";

	/** metric (string) for lpd pool size */
	public static final String LPD_POOL_SIZE = "lpd_pool_size";

	/** metric (string) for lpd pool max size */
	public static final String LPD_MAX_POOL_SIZE = "lpd_max_pool_size";
	
	/** adds the given name &amp; value and will return **this** writer */
	ValuesWriter add(String aName, long aValue);
	
	/** writes the collected data */
	void write();
	}

/* vim:set ts=4 sw=4 et: */
