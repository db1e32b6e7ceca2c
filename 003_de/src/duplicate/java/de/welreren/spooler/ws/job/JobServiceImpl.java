/*
 * Web-service facade over the spooler taken from the injected factory: each public method fetches
 * the spooler anew, acts on a job by its locator through the job handler, and turns any Throwable
 * into a JobServiceException. The exceptions these methods raise on purpose, such as "unknown job"
 * or "cannot find user", are rethrown unwrapped. getEndpoints walks a job's child tree down to its
 * leaf jobs. For each leaf it builds a printer or program endpoint, chosen by the LOCALQUEUE
 * variable, that lists downloadable files from the job's home directory. setFactory must be called
 * before any other method; start and stop only log.
 */
package de.welreren.spooler.ws.job;

import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.job.log.FileJobLogService;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.user.UserDescriptor;
import de.welreren.util.VolFileUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class JobServiceImpl implements JobService {
	private static final Logger log = Logger.getLogger("spooler.ws.job-service");
	
	/**
	 * Read on every call rather than cached, so each method sees the factory's current spooler;
	 * until setFactory runs, any call fails with a NullPointerException wrapped in
	 * JobServiceException.
	 */
	private SpoolerFactory factory;
	
	public void start() throws Exception {
		log.info("started");
	}
	
	public void stop() {
		log.info("stopped");
	}
	
	public void setFactory(SpoolerFactory aFactory) {
		factory = aFactory;
	}
	
	@Override
	public JobEnumerationStructured findStructuredByLocator(JobLocator aLocator) throws JobServiceException {
		try {
			// An unknown locator yields null here rather than the "unknown job" exception that
			// getEndpoints, getHistoryURL and getPreview throw.
			JobEnumerationStructured result = null;
			SpoolJob job = factory.getSpooler().getJobHandler().getJob(aLocator);
			if (job != null) {
				result = JobEnumerationUtil.toStructuredEnumeration(job);
			}
			return result;
		} catch (Throwable t) {
			// Catching Throwable means Errors as well as exceptions reach the caller as
			// JobServiceException, carrying the cause's message.
			throw new JobServiceException(t.getMessage(), t);
		}
	}
	
	@Override
	public JobEnumeration findByLocator(JobLocator aLocator) throws JobServiceException{
		try {
			JobEnumeration result = null;
			SpoolJob job = factory.getSpooler().getJobHandler().getJob(aLocator);
			if (job != null) {
				result = JobEnumerationUtil.toEnumeration(job);
			}
			return result;
		} catch (Throwable t) {
			throw new JobServiceException(t.getMessage(), t);
		}
	}

	@Override
	public void delete(JobLocator aLocator) throws JobServiceException {
		try {
			factory.getSpooler().getJobHandler().removeJob(aLocator);
		} catch (Throwable t) {
			throw new JobServiceException(t.getMessage(), t);
		}
	}

	@Override
	public void abort(JobLocator aLocator) throws JobServiceException {
		try {
			factory.getSpooler().getJobHandler().abortJob(aLocator);
		} catch (Throwable t) {
			throw new JobServiceException(t.getMessage(), t);
		}
	}
	
	/**
	 * The data entry gets only the source's file name, not its path. The log list takes every
	 * plain file in the job home except the source itself (matched case-insensitively on absolute
	 * path) and the job log file (matched by name). When the source name is null, that first test
	 * always fails, so only entries whose name starts with "eoms" in any case are listed.
	 */
	private void addPrinterEndPoint(SpoolJob aJob, List<JobEndpoint> aList) throws Exception {
		SpoolerInt spooler = factory.getSpooler();
		JobEndpoint point = new JobEndpoint();
		point.setJob(JobEnumerationUtil.toEnumeration(aJob));
		JobLocator locator = aJob.getJobLocator();
		String jobData = aJob.getSourceName();
		JobEndpointData data = new JobEndpointData();
		data.setName(jobData != null ? new File(jobData).getName() : null);
		data.setUrl(spooler.getHTTPService().getJobRemoteUrl(locator));
		point.setJobData(data);
		List<JobEndpointData> logs = new ArrayList<JobEndpointData>();
		File jobHome = aJob.getJobHomeDir();
		// listFiles gives null when the home is not a readable directory; the endpoint is then
		// added with an empty log list.
		File[] files = jobHome.listFiles();
		if (files != null) {
			for(int i = 0; i < files.length; i++) {
				File file = files[i];
				if (!file.isDirectory() && jobData != null && !jobData.equalsIgnoreCase(file.getAbsolutePath()) && !FileJobLogService.FILE_NAME.equalsIgnoreCase(file.getName())) {
					JobEndpointData log = new JobEndpointData();
					log.setName(file.getName());
					log.setUrl(spooler.getHTTPService().getJobRemoteFileUrl(locator, file.getName()));
					logs.add(log);
				} else if(file.getName().toLowerCase().startsWith("eoms")) {
					JobEndpointData log = new JobEndpointData();
					log.setName(file.getName());
					log.setUrl(spooler.getHTTPService().getJobRemoteFileUrl(locator, file.getName()));
					logs.add(log);
				}
			}			
		}
		point.setJobLogs(logs);					
		aList.add(point);
	}

	/**
	 * Unlike the printer variant, no job-data entry is set, and the source's .vol companion is
	 * also left out. With a null source name neither branch can set processFile, so nothing is
	 * listed.
	 */
	private void addProgramEndPoint(SpoolJob aJob, List<JobEndpoint> aList) throws Exception {
		SpoolerInt spooler = factory.getSpooler();
		JobEndpoint point = new JobEndpoint();
		point.setJob(JobEnumerationUtil.toEnumeration(aJob));
		JobLocator locator = aJob.getJobLocator();
		String jobData = aJob.getSourceName();
		// Stays null when the job has no source; it is only handed to VolFileUtil on paths where
		// jobData is non-null.
		File jobDataFile = jobData != null ? new File(jobData) : null;
		List<JobEndpointData> logs = new ArrayList<JobEndpointData>();
		File jobHome = aJob.getJobHomeDir();
		File[] files = jobHome.listFiles();
		if (files != null) {
			for(int i = 0; i < files.length; i++) {
				File file = files[i];
				boolean processFile = false;
				log.debug("found jobendpoint file[" + file.getAbsolutePath() + "] size[" + file.length() + "]");
				if (!file.isDirectory() 
					&& jobData != null 
					&& !jobData.equalsIgnoreCase(file.getAbsolutePath()) 
					&& !FileJobLogService.FILE_NAME.equalsIgnoreCase(file.getName())) {

					// files which are the *.vol file of the data source are left out
					log.debug("local processing of jobendpoint file[" + file.getAbsolutePath() + "]");
					processFile = !VolFileUtil.isVolFileForFileLink(file, jobDataFile);
				} else {
					// eoms files are included unless they are the *.vol file of the data source
					log.debug("eoms processing of jobendpoint file[" + file.getAbsolutePath() + "]");
					if (jobData != null && file.getName().toLowerCase().startsWith("eoms")) {
						processFile = !VolFileUtil.isVolFileForFileLink(file, jobDataFile);
					}
				}
				if (processFile) {
					log.debug("processed jobendpoint file[" + file.getAbsolutePath() + "]");
					JobEndpointData log = new JobEndpointData();
					log.setName(file.getName());
					log.setUrl(spooler.getHTTPService().getJobRemoteFileUrl(locator, file.getName()));
					logs.add(log);
				}
			}			
		}
		point.setJobLogs(logs);					
		aList.add(point);
	}
	
	/**
	 * A LOCALQUEUE value that is blank after trimming counts as absent: "Q1" gives a printer
	 * endpoint, while " ", "" or an unset variable gives a program endpoint.
	 */
	private void addEndPoint(SpoolJob aJob, List<JobEndpoint> aList) throws Exception {
		String localQueue = aJob.getVar("LOCALQUEUE");
		boolean printerEndPoint = localQueue != null && localQueue.trim().length() > 0;
		if (printerEndPoint) {
			addPrinterEndPoint(aJob, aList);
		} else {
			addProgramEndPoint(aJob, aList);
		}
	}
	
	@Override
	public Collection<JobEndpoint> getEndpoints(JobLocator aLocator) throws JobServiceException {
		try {
			SpoolJob job = factory.getSpooler().getJobHandler().getJob(aLocator);
			if (job == null) {
				throw new JobServiceException("unknown job: "+aLocator);
			}
			List<JobEndpoint> list = new ArrayList<JobEndpoint>();
			// Only leaf jobs become endpoints; a job with children contributes nothing itself.
			List<SpoolJob> endpoints = collectEndpoints(job, new ArrayList<SpoolJob>());
			for(SpoolJob next: endpoints) {
				addEndPoint(next, list);
			}
			return list;
		} catch (JobServiceException je) {
			throw je;
		} catch (Throwable t) {
			throw new JobServiceException(t.getMessage(), t);
		}
	}

	/**
	 * Depth-first and in child order, an empty child list marking a leaf. For example, A with
	 * children B (leaf) and C (children D, E) yields [B, D, E]. The list passed in is filled and
	 * returned.
	 */
	private List<SpoolJob> collectEndpoints(SpoolJob aJob, List<SpoolJob> aList) {
		List<SpoolJob> childs = aJob.getChilds();
		if (childs.isEmpty()) {
			aList.add(aJob);
		} else {
			for(SpoolJob next: childs) {
				collectEndpoints(next, aList);
			}
		}
		return aList;
	}
	
	@Override
	public URL getHistoryURL(JobLocator aLocator) throws JobServiceException {
		try {
			SpoolerInt spooler = factory.getSpooler();
			SpoolJob job = spooler.getJobHandler().getJob(aLocator);
			if (job == null) {
				throw new JobServiceException("unknown job: "+aLocator);
			}
			UserDescriptor descriptor = null;
			// The user is found by the string form of the Spring Security principal; with no
			// authentication, or no user of that name, the call fails with "cannot find user".
			SecurityContext ctx = SecurityContextHolder.getContext();
			if (ctx != null) {
				Authentication auth = ctx.getAuthentication();
				if (auth != null) {
					String name = auth.getPrincipal().toString();
					descriptor = factory.getSpooler().getUserService().findByName(name);
				}
			} 
			if (descriptor == null) {
				throw new JobServiceException("cannot find user");
			}
			return spooler.getHTTPService().getJobHistoryURL(aLocator, false, descriptor);
		} catch (JobServiceException je) {
			throw je;
		} catch (Throwable t) {
			throw new JobServiceException(t.getMessage(), t);
		}
	}
	
	@Override
	public JobPreviewDescriptor getPreview(JobLocator aLocator, boolean aCompressed, long aMaxSize) throws JobServiceException {
		try {
			SpoolerInt spooler = factory.getSpooler();
			SpoolJob job = spooler.getJobHandler().getJob(aLocator);
			if (job == null) {
				throw new JobServiceException("unknown job: "+aLocator);
			}
			// A job whose NOVIEW variable is true is refused before any URL is built.
			if (job.getBooleanVariable("NOVIEW")) {
				throw new JobServiceException("job's preview denied: "+aLocator);
			}
			String dataType = job.getVar("DATATYPE");
			// aCompressed picks between the compressed and plain preview URL; aMaxSize is
			// forwarded unchanged and also echoed into the descriptor.
			URL url = aCompressed
					? spooler.getHTTPService().getJobPreviewCompressedURL(null, aLocator, aMaxSize, -1)
					: spooler.getHTTPService().getJobPreviewURL(null, aLocator, aMaxSize, -1)
					;
			JobPreviewDescriptor result = new JobPreviewDescriptor();
			result.setLocator(aLocator);
			result.setCompressed(aCompressed);
			result.setURL(url);
			result.setDataType(dataType);
			result.setMaxSize(aMaxSize);
			return result;
		} catch (JobServiceException je) {
			throw je;
		} catch (Throwable t) {
			throw new JobServiceException(t.getMessage(), t);
		}
	}

	@Override
	public void repeat(JobLocator aJob, PrinterLocator aPrinter, long aPageFrom, long aPageTo, boolean aIsPrinterFixed) throws JobServiceException {
		try {
			PrinterDescriptor printer = null;
			// A null printer locator, or one the printer manager cannot resolve, leaves printerID
			// null for repeatJob; the page range is passed on without checks.
			if (aPrinter != null) {
				printer = factory.getSpooler().getPrinterManager().findByLocator(aPrinter);
			}
			String printerID = (printer != null) 
					? printer.getName()
					: null
					;
			factory.getSpooler().getJobHandler().repeatJob(aJob, printerID, aPageFrom, aPageTo, aIsPrinterFixed);
		} catch (Throwable t) {
			throw new JobServiceException(t.getMessage(), t);
		}
	}

	@Override
	public void updateMarkerVariable(JobLocator aJob, boolean aValue) throws JobServiceException {
		try {
			factory.getSpooler().getConfig();
			// "oms-marker" applies when the key "spooler.marker-variable" is unset.
			String name = Config.getProperty("spooler.marker-variable", "oms-marker");
			// Stored as the text "true" or "false" under the configured variable name.
			String value = Boolean.toString(aValue);
			factory.getSpooler().getJobHandler().setJobVariable(aJob, name, value);
		} catch (Throwable t) {
			throw new JobServiceException(t.getMessage(), t);
		}
	}

	
}
