/*
 * Exports spool jobs as CSV for the user named in a signed token. createExportParams reads the
 * token, checks the link's expiry and builds ExportParams holding either an explicit list of job
 * locators or a from/to range. deliver writes a header row from the user's configured columns,
 * then one row per child job of each selected job, skipping duplicates and rows that the user's
 * optional filter rejects. Each cell goes through escapeCsv, and the delimiter is read from
 * configuration on each use.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.ClientFilter;
import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.User;
import com.lh.spooler.workflow.JobHandlerInt;
import com.lh.util.StringUtil;

import de.welreren.spooler.ObjectLocator;
import de.welreren.spooler.remote.job.JobsTableColumnDescriptor;
import de.welreren.spooler.remote.job.RemoteJobsMapper;
import de.welreren.spooler.user.UserService;
import de.welreren.user.UserDescriptor;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Exports table of jobs in CSV format
 */
public class GetJobsExport extends AbstractHttpServlet {
  private static final long serialVersionUID = 1L;
  
  private static final char CSV_QUOTE = '"';
  private static final char EXCEL_QUOTE = '\'';
  /**
   * A cell that starts with one of these strings gets a leading apostrophe in escapeFormula.
   */
  private static final String[] EXCEL_SEARCH_STRINGS = new String[] {"@", "-", "+", "="};
  
  private static final Logger log = Logger.getLogger("spooler.http.get-jobs-export");

  @Override
  protected boolean isResourceRequiresSignature() {
    return true;
  }
  
  @Override
  protected boolean isResourceHiddenInPCIMode() {
    return false;
  }
  
  private ExportParams createExportParams(HttpServletRequest aRequest) throws Exception {
    Map<String, ? extends Object> params = getParamsFromRequestToken(aRequest);
    
    checkLinkExpiration(params);
    
    // Only the user's name is kept; deliver looks the user up again by that name.
    String userName = getUserById((String) params.get("user-id")).getUserName();
    
    String exportType = (String) params.get("fmt");
    // Only "csv" in any case is accepted; a missing "fmt" is rejected too, since
    // equalsIgnoreCase(null) is false.
    if (!"csv".equalsIgnoreCase(exportType)) {
      throw new BadRequestException("only 'csv' export format is supported");
    }
    String locatorsStr = (String) params.get("locators");
    // Without "locators", the export covers a range between the "from" and "to" locators.
    if (locatorsStr == null) {
      return new ExportParams(userName, 
                              (String) params.get("filter"), 
                              parseJobLocator((String) params.get("from")), 
                              parseJobLocator((String) params.get("to")));
    } else {
      // "locators" is a comma-separated list of infoJobId:jobId pairs, for example "5:7,5:8".
      return new ExportParams(userName,
                              (String) params.get("filter"), 
                              Arrays.asList(locatorsStr.split(","))
                                .stream()
                                .map(GetJobsExport::parseJobLocator)
                                .collect(Collectors.toList()));
    }
  }
  
  /**
   * "12:34" gives JobLocator(12, 34). A string without a colon throws
   * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
   */
  private static JobLocator parseJobLocator(String aLocator) {
    String[] loc = aLocator.split(":");
    return new JobLocator(Long.parseLong(loc[0]), Long.parseLong(loc[1]));
  }
  
  private static UserDescriptor getUserById(String aUserId) throws NumberFormatException, Exception {
    return getSpooler().getUserService().findByLocator(new ObjectLocator(Long.valueOf(aUserId)));
  }

  protected void deliver(HttpServletResponse aResponse, ExportParams aParams) throws ServletException, Exception {
    // try-with-resources closes the writer and with it the response stream. OutputStreamWriter
    // uses the platform's default charset.
    try (Writer out = new OutputStreamWriter(aResponse.getOutputStream())) {
      aResponse.setContentType("text/csv; header=present");
      aResponse.setHeader("Content-Disposition", "attachment; filename=\"" + aParams.getFileName() + "\"");
      String delimiter = getDelimiter();
      UserService us = getSpooler().getUserService();
      User user = us.getUser(aParams.getUserName());
      // The same descriptors feed the header and the row mapper, so header names and row cells
      // line up.
      List<JobsTableColumnDescriptor> columnDescriptors = ((List<String[]>) user.getColumns())
                                                              .stream()
                                                              .map(JobsTableColumnDescriptor::createWithStringsArray)
                                                              .collect(Collectors.toList());
      // Header names are escaped twice: once by the commons escapeCsv, which quotes cells holding
      // a comma, quote or line break, and then by the local escapeCsv.
      out.write(String.join(delimiter, columnDescriptors.stream()
                                                        .map(JobsTableColumnDescriptor::getName)
                                                        .map(StringEscapeUtils::escapeCsv)
                                                        .map(GetJobsExport::escapeCsv)
                                                        .collect(Collectors.toList())) + "\n");
      out.flush();
      JobHandlerInt jh = getSpooler().getJobHandler();
      List<JobLocator> locators = jh.getJobLocators();
      // Sorted because getRange looks up its bounds by binary search.
      Collections.sort(locators);
      // An explicit list is used in the order given, without sorting.
      List<JobLocator> jobsToExport = aParams.jobs != null ? 
      		aParams.jobs :  // (1) jobs explicitly specified
      		getRange(locators, aParams.fromJob, aParams.toJob); // (2) range of jobs
      // Ensures each child job yields at most one row even when selected jobs share children.
      Set<JobLocator> exportedJobs = new HashSet<>();
      if (!jobsToExport.isEmpty()) {
      	String filterID = aParams.getFilterID();
        ClientFilter filter = filterID != null ? user.getFilterByID(filterID) : null;
        RemoteJobsMapper mapper = new RemoteJobsMapper(columnDescriptors);
        long idx = 0;
        for (JobLocator locator : jobsToExport) {
          // Each selected job is expanded into every locator returned by getAllChildsLocators, and
          // those are what get exported.
          for (JobLocator childLocator : jh.getJob(locator).getAllChildsLocators()) {
            SpoolJob job = jh.getJob(childLocator);
            if (!exportedJobs.contains(childLocator)) {
              // The filter only decides whether a row is written; a rejected job is still recorded
              // as exported.
              if (filter == null || filter.accept(job)) {
                out.write(String.join(delimiter,
                                      mapper.mapValues(job).stream()
                                                           .map(GetJobsExport::escapeCsv)
                                                           .collect(Collectors.toList())) + "\n");
              }
              // Flushes every 20 children examined, filtered ones included. Because idx is
              // post-incremented, the first flush comes on the very first child.
              if (idx++ % 20 == 0) {
                out.flush();
              }
              exportedJobs.add(childLocator);
            }
          }
        }
        out.flush();
      }
    }
  }
  
  /**
   * Reduces both bounds to their info-job locators, orders them by job id (swapping them if
   * reversed) and returns, in list order, the sorted locators that lie between them, inclusive.
   */
  private List<JobLocator> getRange(List<JobLocator> aLocators, JobLocator aFromJob, JobLocator aToJob) {
  	Comparator<JobLocator> comparator = (job1, job2) -> Long.compare(job1.getJobID(), job2.getJobID());
		JobLocator from = aFromJob.getInfoJobLocator();
		JobLocator to = aToJob.getInfoJobLocator();
		if (comparator.compare(to, from) < 0) {
			JobLocator ff = from; from = to; to = ff;
		}
		// Binary search with the job-id comparator requires aLocators to be ordered by job id.
		int f = Collections.binarySearch(aLocators, from, comparator);
		int t = Collections.binarySearch(aLocators, to, comparator);
		// A miss gives -(insertion point) - 1. A missing "from" starts the range at the insertion
		// point (-3 becomes 2), a missing "to" ends it just before (-3 becomes 1), so the range
		// is empty when no job lies between the bounds.
		f = f < 0 ? -f - 1: f;
		t = t < 0 ? -t - 2: t;
		List<JobLocator> result = new ArrayList<>();
		for (int idx = f; idx <= t; idx++) {
			result.add(aLocators.get(idx));
		}
		return result;
  }

  @Override
  protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
    ExportParams params = null;
    try {
      params = createExportParams(aRequest);
      deliver(aResponse, params);
    } catch (Exception e) { 
      processException(e, aResponse,"GET"); 
    }
  }
  
  /**
   * "=SUM(A1)" becomes "'=SUM(A1)" and "-5" becomes "'-5"; other strings are unchanged.
   */
  private static String escapeFormula(String aString) {
    return StringUtils.startsWithAny(aString, EXCEL_SEARCH_STRINGS) ? EXCEL_QUOTE + aString : aString;
  }
  
  private static String escapeAndQuote(String value) {
    // Doubles each quote and wraps the result in quotes, so a"b becomes "a""b".
    String s = StringUtil.replace(value, String.valueOf(CSV_QUOTE), String.valueOf(CSV_QUOTE) + String.valueOf(CSV_QUOTE));
    return new StringBuffer(2 + s.length()).append(CSV_QUOTE).append(s).append(CSV_QUOTE).toString();
  }

  public static String escapeCsv(String aValue) {
    String value = escapeFormula(aValue);
    String searchSymbols = getDelimiter() + String.valueOf(CSV_QUOTE) + "\n";
    // The formula guard runs first, and the quoting test looks at the original value. With the ";"
    // delimiter, "=a;b" becomes "'=a;b" wrapped in quotes. A null value passes through as null.
    return StringUtils.containsAny(aValue, searchSymbols) ? escapeAndQuote(value) : value;
  }
  
  /**
   * Holds either an explicit job list or a from/to range; a null jobs field selects range mode.
   */
  protected static class ExportParams {
    
    private final String userName;
    private final String filterId;
    private final JobLocator fromJob;
    private final JobLocator toJob;
    private final List<JobLocator> jobs;
    
    public ExportParams(String aUserName, String aFilterID, JobLocator aFromJob, JobLocator aToJob) {
      this.userName = aUserName;
      this.filterId = aFilterID;
      this.fromJob = aFromJob;
      this.toJob = aToJob;
      this.jobs = null;
    }
    
    public ExportParams(String aUserName, String aFilterID, List<JobLocator> aJobs) {
      this.userName = aUserName;
      this.filterId = aFilterID;
      this.fromJob = null;
      this.toJob = null;
      this.jobs = aJobs;
    }
    
    public String getUserName() {
      return userName;
    }
    
    public String getFilterID() {
      return filterId;
    }
    
    public JobLocator getFromJob() {
      return fromJob;
    }

    public JobLocator getToJob() {
      return toJob;
    }
    
    public String getFileName() {
      // Gives names such as "export-3-jobs.csv", or "100-200.csv" built from the from and to job
      // ids as given, before getRange may swap them.
      return jobs != null ? "export-" + jobs.size() + "-jobs.csv" : String.valueOf(fromJob.getJobID()) + "-" + String.valueOf(toJob.getJobID()) + ".csv";
    }
    
  }
  
  private static String getDelimiter() throws IllegalStateException {
    // The configured value includes its quote characters: a quoted semicolon gives ";", a quoted
    // comma gives ",", and tab gives a tab character. Any other value throws
    // IllegalStateException, which escapeCsv and deliver pass on. The default is the semicolon.
    String delimiter = Config.getProperty("spooler.http-service.csv-export.delimiter", "\";\"").trim();
    switch (delimiter) {
      case "\";\"": return ";";
      case "\",\"": return ",";
      case "tab": return "\t";
      default: throw new IllegalStateException("Incorrect parameter for '' property, valid values are: (\";\"|\",\"|tab)"); 
    }
  }
}
