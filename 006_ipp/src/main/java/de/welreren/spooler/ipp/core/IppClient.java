/*
 * Sends Internet Printing Protocol (IPP) operations to one printer URI over HTTP, using the
 * inherited HttpClient transport and socket. Each operation method builds an IppRequest bound to
 * the shared IppContext, adds operation attributes, and hands it to post. post rewrites the URI
 * scheme, encodes the request, optionally streams document bytes after it, then validates and
 * parses the HTTP reply into an IppResponse. Static state shared by all instances tracks instance
 * ids, the live instance count, clients per printer URI, failed-request file numbering and whether
 * traffic is saved to files. Construction can already send a request when the config names a
 * printer make and model.
 */
package de.welreren.spooler.ipp.core;

import de.welreren.spooler.ipp.http.HttpClient;
import de.welreren.spooler.ipp.http.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IppClient based on the Hypertext Transfer Protocol (HTTP).
 */
public class IppClient extends HttpClient {
	public static final String version = "20170114";
	/**
	 * Sent as the request content type, and also required as a prefix of the response content type
	 * on HTTP 200.
	 */
	public static final String CONTENT_TYPE_IPP = "application/ipp";

	private static final String author = "Alex Sample";
	
	
	/**
	 * logger
	 */
	private static Logger LOGGER = LoggerFactory.getLogger(IppClient.class);
	
	/**
	 * Source of per-instance ids; nextId pre-increments, so the first client gets id 1.
	 */
	private static long idSequence = 0;
	
	/**
	 * Live instance count, changed only under the class lock by the constructor and finalize.
	 */
	private static Long instances = 0L; 
	/**
	 * Number of clients per printer URI; the constructor adds to it and finalize subtracts from
	 * it.
	 */
	private static Map<URI, Long> stats = new HashMap<URI, Long>();

	
	private static synchronized long nextId(){
		idSequence = idSequence + 1;
		return idSequence;
	}
	
	private static synchronized void  incrementInstances() { 
		instances++;
	}	
	private static synchronized void  decrementInstances() { 
		instances--;
	}
	
	/**
	 * Returns the new count for the URI: 1 on its first use, 2 when a second client targets the
	 * same URI.
	 */
	private static synchronized Long updateStatsAdd(URI printerUri){
		Long uriCount = 1L;
		if (stats.containsKey(printerUri)) {
			uriCount = stats.get(printerUri) + 1L;
		}
		stats.put(printerUri, uriCount);
		return uriCount;
	}
	/**
	 * Counterpart of updateStatsAdd, run from finalize for a URI that was counted at construction.
	 */
	private static synchronized Long updateStatsRemove(URI printerUri){
		Long uriCount = stats.get(printerUri) - 1L;
		stats.put(printerUri, uriCount);
		return uriCount;
	}
	

	/**
	 * Shared by all instances; numbers the files written by saveFailedRequestResponse as failed-1,
	 * failed-2 and so on.
	 */
	protected static int failedRequestCounter = 0;
	
	/*
	====================================================================
	IppClient
	====================================================================
	*/
	private final long id = nextId();
	
	/**
	 * save ipp request/response bytes to file
	 */
	public static boolean saveIppCommunication = false;
	
	/**
	 * Per-instance switch checked in both failure paths of post: unparsable responses and IPP
	 * status codes of 256 or more.
	 */
	public boolean saveFailedRequests = true;
	
	/*
	====================================================================
	protected members
	====================================================================
	*/	
	/**
	 * common value for documentFormat
	 */
	protected String defaultDocumentFormat = "application/octet-stream";

	/**
	 * username for all requests
	 */
	protected String userName = "ippclient-20170114";
	
	/**
	 * base printerUri for ipp server/printDevice
	 */
	protected URI printerUri;

	/**
	 * number of sides for printOperation
	 */
	protected Integer sides = null;

	/**
	 * ipp-configuration
	 */
	protected IppContext ippContext;
	/**
	 * Configuration passed to the IppContext at construction; its printerMakeAndModel field
	 * decides whether the constructor queries the printer.
	 */
	protected IppConfig ippConfig;
	
	/**
	 * protected constructor
	 */
	protected IppClient(URI printerUri, IppConfig ippConfig) {
		// The order matters: printerUri and ippContext must be set before
		// checkPrinterMakeAndModel, because that check sends a real request through post, which
		// reads both fields.
		super();
		incrementInstances();
		LOGGER.info(String.format("new IppClient() #%d (%d instances)                                             Version %s", id, instances, IppClient.version));
		this.printerUri = printerUri;
		this.ippConfig = ippConfig;
		LOGGER.info("printerUri: " + printerUri);
		LOGGER.info("ippConfig: " + ippConfig.getClass().getSimpleName());
		ippContext = new IppContext(ippConfig);
		ippContext.setIppClient(this);
		if(ippConfig.printerMakeAndModel != null) {
			checkPrinterMakeAndModel();
		}
		// Reached only when the make-and-model check passed or was skipped, because the check
		// throws on any mismatch.
		Long uriCount = updateStatsAdd(printerUri);
		LOGGER.warn(String.format("printerUri '%s' used by %d IppClients", printerUri, uriCount));		
	}
	
	/**
	 * create a new ipp client.
	 * printer-make-and-model is checked only if the ippConfig defines one.
	 */
	public static IppClient createIppClient(URI printerUri, IppConfig ippConfig) {
		// The only public way to construct a client; the constructor's make-and-model check runs
		// before this returns.
		LOGGER.info(String.format("createIppClient for %s", printerUri));
		return new IppClient(printerUri, ippConfig);
	}
	
	/**
	 * Vendor and version come from the package manifest attributes and are logged as null when the
	 * classes were not loaded with that information.
	 */
	public void showEnvironmentInfo() {
		Package p = IppClient.class.getPackage();
		
		String vendor = p.getImplementationVendor();
		String version = p.getImplementationVersion();
		
		LOGGER.info("package.vendor: " + vendor);
		LOGGER.info("package.version: " + version);
		
		int y = Calendar.getInstance().get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so March is logged as 2; the last value is the day within
		// the year.
		int m = Calendar.getInstance().get(Calendar.MONTH);
		int d = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		int n = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		LOGGER.info(String.format("calendar: %d-%d-%d-%d", y,m,d,n));
	}
	
	/**
	 * The garbage collector runs finalize at an unpredictable time, so the instance count and
	 * per-URI counts can stay high well after a client is no longer used.
	 */
	@Override
	protected void finalize() {
		decrementInstances();
		Long uriCount = updateStatsRemove(printerUri);
		LOGGER.warn(String.format("finalized instance #%d (%d instances) printerUri '%s' used by %d IppClients", id, instances, printerUri, uriCount));
	}	
	
	public URI getPrinterUri() {
		return printerUri;
	}
	private void dont_setPrinterUri(URI printerUri) {
		LOGGER.warn("setPrinterUri " + printerUri);
		this.printerUri = printerUri;
		if (socket != null && socket.isConnected()) {
			LOGGER.warn("socket is connected > close due to new printeruri");
			try {
				socket.close();
			} catch (IOException ioe) {
				LOGGER.error("failed to close socket");
			}
		}
	}

	/**
	 * Only the field changes: the ippContext built in the constructor is not recreated, and
	 * printer-make-and-model is not checked again.
	 */
	public void setIppConfig(IppConfig ippConfig) {
		LOGGER.info("setIppConfig: " + ippConfig.getClass().getSimpleName());
		this.ippConfig = ippConfig;
		ippConfig.info();
	}	
	public IppContext getIppContext() {
		return ippContext;
	}
	/**
	 * check if trial license has expired 
	 */
	private void dont_checkLicense() {
		Package p = IppClient.class.getPackage();
		String vendor = p.getImplementationVendor();
		String version = p.getImplementationVersion();
		boolean copyrightPeriodOk = (version != null && version.indexOf("eval") > 0 && (vendor != null && vendor.indexOf("Alex Sample") > 0));
		int y = Calendar.getInstance().get(Calendar.YEAR);
		int m = Calendar.getInstance().get(Calendar.MONTH);
		boolean trialPeriodOk = y == 2016 && 9 <=m && m <= 10 ? true : false;
		if(!trialPeriodOk) {
			throw new IllegalStateException("evaluate license expired");
		}
	}
	/**
	 * set global logdir for all ipp logger objects
	 */
	public void setLogDir(String logDir) {
		LOGGER.info("set global logDir: " + logDir);
		IppConfig.logDir = logDir;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		LOGGER.info("setUserName " + userName);
		this.userName = userName;
	}	
	
	public String getDefaultDocumentFormat() {
		return defaultDocumentFormat;
	}

	public void setDefaultDocumentFormat(String documentFormat) {
		if(this.defaultDocumentFormat != null) {
			this.defaultDocumentFormat = documentFormat;
		}
	}

	public void setSides(Integer sides) {
		this.sides = sides;
	}	

	/**
	 * With force, an open inherited socket is closed first so that connect opens a new one;
	 * without force, connectIfNecessary decides whether a connection is needed.
	 */
	public void connect(boolean force) throws IOException {
		if(force) {
			LOGGER.info("connect forced");
			if(socket != null && socket.isConnected()) {
				LOGGER.info("socket was connected");
				socket.close();
			}
			connect(printerUri);
		} else {
			connectIfNecessary(printerUri);
		}
	}


	/**
	 * check that ipp server and ipp config match at least printer-make-and-model
	 */
	public void checkPrinterMakeAndModel() {
		LOGGER.info("checkPrinterMakeAndModel()");
		if(ippConfig.printerMakeAndModel == null) {
			return;
		}
		IppResponse ippResponse;
		try {
			ippResponse = getPrinterAttributesOperation(IppPrinterAttributeName.PRINTER_MAKE_AND_MODEL);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (ippResponse.isSuccessfulOk()) {
			String makeAndModel = ippResponse.getPrinterAttributesGroup().findStringValue(IppPrinterAttributeName.PRINTER_MAKE_AND_MODEL);
			LOGGER.info("makeAndModel: " + makeAndModel);
			if(makeAndModel == null) {
				throw new RuntimeException(String.format("printer does not support attribute '%s'", IppPrinterAttributeName.PRINTER_MAKE_AND_MODEL.attributeName));
			}
			if(!makeAndModel.equals(ippConfig.printerMakeAndModel)) {
				throw new RuntimeException(String.format("printer '%s' is not supported by ippConfig '%s'", makeAndModel, ippConfig.getClass().getSimpleName()));
			}
		} else {
			throw new RuntimeException("getPrinterAttributesOperation failed for printer-make-and-model: " + ippResponse);
		}
	}
	
	/*
	====================================================================
	IppRequest
	====================================================================
	*/	
	public IppResponse post(IppRequest ippRequest) throws Exception {
		// Sends no document data: the null stream selects the plain byte-array branch in the
		// three-argument post.
		try {
			return post(ippRequest, 0, null);
		} catch (InterruptedException i) {
			throw new RuntimeException("unexpected interrupted exception", i);
		}
	}
	/**
	 * POST ipp request to ipp server.
	 */
	public IppResponse post(IppRequest ippRequest, byte[] data) throws Exception {
		// data must be non-null; its length becomes the declared size of the streamed document.
		return post(ippRequest, data.length, new ByteArrayInputStream(data));
	}
	/**
	 * POST ipp request to ipp server.
	 */
	public IppResponse post(IppRequest ippRequest, long dataStreamSize,  InputStream dataStream) throws Exception {
		// Always targets this client's printerUri, whatever URI the request itself was built with.
		URI uri = printerUri;
		if(uri == null) {
			throw new IllegalArgumentException("required printerUri is null");
		}
		LOGGER.info("post ipp request to " + uri);
		
		// The shared context holds the current request while it is posted; the new response is
		// stored in it further down.
		ippContext.setIppRequest(ippRequest);
		
		if("ipp".equals(uri.getScheme())) {
			try {
				uri  = new URI("http:" + uri.getRawSchemeSpecificPart());
			} catch (URISyntaxException e) {
				LOGGER.error("failed to rewrite URI to http-scheme: " + e.getMessage());
			}
		} else if("http".equals(uri.getScheme())) {
			LOGGER.debug("uri uses http scheme: " + uri);
		} else {
			throw new IppSpecViolationException("unsupported uri scheme: " + uri);
		}
		
		byte[] encodedIppRequest = ippRequest.encode();
		
		HttpResponse httpResponse = null;
		// Without a document, the encoded request alone is the body; with one, a
		// SequenceInputStream sends the IPP header bytes and then reads the document stream.
		if(dataStream == null) {
			httpResponse = post(uri, CONTENT_TYPE_IPP, encodedIppRequest);
		} else {
			LOGGER.info(String.format("datastream: %d bytes, %s", dataStreamSize, dataStream.getClass().getName()));
			InputStream encodedIppRequestStream = new ByteArrayInputStream(encodedIppRequest);
			// The declared length must cover both parts, for example a 120-byte header plus a
			// 5000-byte document gives 5120.
			long contentLength = encodedIppRequest.length + dataStreamSize;
			LOGGER.info("total content length: " + contentLength);
			InputStream contentStream = new SequenceInputStream(encodedIppRequestStream, dataStream);
			try {
				httpResponse = post(uri, CONTENT_TYPE_IPP, contentLength , contentStream);
			} catch(SocketTimeoutException ste) {
				LOGGER.warn(String.format("connectTimeout: %d ms", connectTimeout));
				LOGGER.warn(String.format("timeout: %d ms", timeout));
				// The inherited socket is closed before the timeout is rethrown to the caller.
				socket.close();
				throw ste;
			}			
		}
		
		// create ipp response object
		IppResponse ippResponse = new IppResponse(ippContext);
		ippContext.ippResponse = ippResponse;
		
		// check remote http-server
		String serverName = httpResponse.getServer();
		if(serverName != null) {
			LOGGER.info("remote ipp server is: " + serverName);
			ippResponse.serverName = serverName;
		}
		
		// check returned http contentType
		String responseContentType = httpResponse.getContentType();
		// Content checks and parsing apply only to HTTP 200; any other HTTP status becomes a
		// synthetic IPP failure in the else branch.
		if(httpResponse.getStatusCode() == 200) {
			if(responseContentType == null) {
				throw new IppSpecViolationException("http-header without content-type: expected 'application/ipp'");
			}
			// A prefix check, so a header such as application/ipp with extra parameters is still
			// accepted.
			if(!responseContentType.startsWith(CONTENT_TYPE_IPP)) {
				String message = String.format("expected content-type 'application/ipp' but found '%s'", responseContentType);
				LOGGER.error(message);
				LOGGER.error("Content is: " + httpResponse.getContent());
				throw new IppSpecViolationException(message);
			}
			
			byte[] ippData = httpResponse.getContent();
			if(ippData == null) {
				throw new IppSpecViolationException("http-response without content (ipp bytes)");
			}
			
			// ipp-response: length >= 9			
			// A minimum response would contain:
			//    version-number = 2 bytes
			//    status-code = tag + 2 bytes
			//    requestId = 4 bytes
			//    end-of-attributes-tag = tag
			int ippDataLength = ippData.length;
			// Responses shorter than 9 bytes are rejected here, before they reach the parser.
			if (ippDataLength < 9) {
				throw new IppSpecViolationException("found invalid ipp-response (too short): length = " + ippDataLength);
			}
			
			LOGGER.info(String.format("parse ipp response: %d bytes", ippDataLength));
			// A parse error is logged with a hex dump, optionally saved to files, and then
			// rethrown to the caller.
			try {
				ippResponse.parse(ippData);
			} catch(Exception e) {
				LOGGER.error("failed to parse ippResponse: " + e.getMessage());
				ippResponse.hexDump();
				if (saveFailedRequests) {
					saveFailedRequestResponse(ippRequest, ippResponse);
				}
				throw e;
			}
		} else {
			// http post failed
			LOGGER.error("http post failed: " + httpResponse.getStatusMessage());
			// 0x8000 is at least 256, so this response takes the failure branch below and is
			// logged and saved like an IPP error status.
			ippResponse.ippStatusCode = 0x8000;
			ippResponse.ippStatusMessage = String.format("HTTP-Server says: %s", httpResponse.getStatusMessage());
		}
		int ippStatusCode = ippResponse.getStatusCode();		
		String ippStatusMessage = ippResponse.getStatusMessage();

		// IPP status codes from 0x0000 to 0x00FF are in the successful range; only for those is
		// the request id checked.
		if (ippStatusCode < 256) {
			LOGGER.info(String.format("ippStatusCode: %04X {%s}", ippStatusCode, IppStatusCode.getStatusCodeDescription(ippStatusCode)));
			if(ippStatusMessage != null) {
				LOGGER.info(String.format("ippStatusMessage: %s", ippStatusMessage));
			}
			// A response whose request id differs from the sent one is rejected, so a reply to an
			// earlier request on the same connection is never returned to the caller.
			if(ippResponse.getRequestId() != ippRequest.getRequestId()) {
				String message = String.format("expected response for request #%d but received response for request #%d", 
							ippRequest.getRequestId(), ippResponse
							.getRequestId());
				throw new IppSpecViolationException(message);
			}
		} else {
			LOGGER.warn(String.format("ipp request failed: %04X {%s} %s",
					ippStatusCode,
					IppStatusCode.getStatusCodeDescription(ippStatusCode),
					ippStatusMessage == null ? "" : ippStatusMessage));

			ippResponse.hexDump();
			if (saveFailedRequests) {
				saveFailedRequestResponse(ippRequest, ippResponse);
			}
		}
		return ippResponse;
	}

	/**
	 * Any Throwable raised while saving is logged and swallowed, so saving cannot replace the
	 * original result or exception of post.
	 */
	protected void saveFailedRequestResponse(IppRequest ippRequest, IppResponse ippResponse) {
		try {
			LOGGER.warn("save failed request and response");
			failedRequestCounter++;
			String filename = String.format("failed-%d", failedRequestCounter);
			ippRequest.saveTextAndBytes(filename);
			ippResponse.saveTextAndBytes(filename);
		} catch (Throwable t) {
			LOGGER.error("failed to save request", t);
		}
	}

	/*
	====================================================================
	getPrinterAttributes()-Operation
	====================================================================
	*/
	/**
	 * IPP getPrinterAttributes-Operation to query for printer capabilities
	 */
	public IppResponse getPrinterAttributesOperation(IppPrinterAttributeName... requestedAttributeNames) throws Exception {
		LOGGER.info("-------------------------------------------------------------------");
		LOGGER.info("getPrinterAttributesOperation");
		IppRequest ippRequest = new IppRequest(ippContext, IppOperationCode.GET_PRINTER_ATTRIBUTES, printerUri);

		// add requested attributes
		ippRequest.addRequestedAttributes(requestedAttributeNames);

		// The path loses every slash, then every occurrence of "printers", and then spaces become
		// underscores: /printers/Office Laser turns into Office_Laser, and the file name becomes
		// printer-Office_Laser.
		String printername = printerUri.getPath().replace("/", "").replace("printers", "").replace(" ", "_");
		String filename = String.format("printer-%s", printername);
		if (IppClient.saveIppCommunication) {
			ippRequest.saveTextAndBytes(filename);
		}

		IppResponse ippResponse = post(ippRequest);
		if (IppClient.saveIppCommunication) {
			ippResponse.saveTextAndBytes(filename);
		}
		return ippResponse;
	}

	/*
	====================================================================
	printJob()-Operation for various data sources
	====================================================================
	*/
	/**
	 * print a pdf-file with specialized convenient parameters for a pdf-file
	 */
	public IppResponse printPDF(File pdfFile) throws Exception {
		// Sends the file with document-format application/pdf and uses the file name as the job
		// name.
		return printJobOperation(pdfFile, pdfFile.getName(), "application/pdf");
	}
	
	/**
	 * print a file 
	 */
	public IppResponse printJobOperation(File file) throws Exception {
		return printJobOperation(file, file.getName());		

	}
	
	/**
	 * print a file with specified ipp job-name
	 */
	public IppResponse printJobOperation(File file, String jobName) throws Exception {
		// A null format makes the stream variant fall back to defaultDocumentFormat.
		return printJobOperation(file, jobName, null);
	}

	/**
	 * print a file with specified ipp job-name and optional ipp document-format-string
	 */
	public IppResponse printJobOperation(File file, String jobName, String optionaldocumentFormat) throws Exception {
		// The finally block closes the file even when the request fails; file.length() is used as
		// the declared data size in the content length.
		FileInputStream fileInputStream = null;
		IppResponse ippResponse ;
		try {
			fileInputStream = new FileInputStream(file);
			LOGGER.info("file path:   " + file.getAbsolutePath());
			LOGGER.info("file size:   " + file.length());
			LOGGER.info("job name:    " + jobName);
			ippResponse = printJobOperation(fileInputStream, file.length(), optionaldocumentFormat, jobName);
		} finally {
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}
		return ippResponse;
	}

	/**
	 * print ipp raw data
	 */
	public IppResponse printJobOperation(byte[] data) throws Exception {
		// No job-name attribute is sent, and the document format falls back to the default.
		return printJobOperation(new ByteArrayInputStream(data), data.length, null, null);
	}
	
	/**
	 * print a job with an optional ipp document-format-string and an optional ipp job-name. 
	 * 
	 * @param dataInputStream bytestream with data-length
	 * @param optionaldocumentFormat defaultDocumentFormat is used if null
	 * @param optionalJobName
	 * @return ipp-response
	 */
	public IppResponse printJobOperation(InputStream dataInputStream, long dataStreamLength, String optionaldocumentFormat, String optionalJobName) throws Exception {
		LOGGER.info("-------------------------------------------------------------------");
		LOGGER.info("printJobOperation " + dataInputStream.getClass());
		
		IppRequest ippRequest = new IppRequest(ippContext, IppOperationCode.PRINT_JOB, printerUri);
		// A format passed by the caller wins; otherwise defaultDocumentFormat is used, and if that
		// is null no document-format attribute is sent.
		if(optionaldocumentFormat == null) {
			if(defaultDocumentFormat == null) {
				LOGGER.warn("no default documentFormat configured");
			} else {
				optionaldocumentFormat = defaultDocumentFormat;
			}
		}
		if (optionaldocumentFormat != null) {
			LOGGER.info("document-format: " + optionaldocumentFormat);
			ippRequest.addOperationAttribute(IppValueType.MIMEMEDIATYPE, IppJobAttributeName.DOCUMENT_FORMAT, optionaldocumentFormat);
		}

		if (optionalJobName != null) {
			LOGGER.info("job-name: " + optionalJobName);
			ippRequest.addOperationAttribute(IppValueType.NAMEWITHOUTLANGUAGE, IppJobAttributeName.JOB_NAME, optionalJobName);
		}
		// Only the value 2 adds the sides attribute as two-sided-long-edge; any other value adds
		// nothing.
		if(sides != null && sides.equals(2)) {
			ippRequest.addOperationAttribute(IppValueType.KEYWORD.tag, "sides", "two-sided-long-edge");
		}
	
		// add Requesting-User-Name
		if (userName != null) {
			ippRequest.addRequestingUserName(userName);
		}

		// send print job to printer
		IppResponse ippResponse = post(ippRequest, dataStreamLength, dataInputStream);
		if(ippResponse.isSuccessfulOk()) {
			LOGGER.info("print job operation successfulOk");
		} else {
			LOGGER.warn("print job operation failed");
		}		
		
		// Files are written to job-<jobId>/<requestId>, with the job id read from the response;
		// any exception during saving is only logged, and the response is still returned.
		if (saveIppCommunication) {
			try { 
				IppJob ippJob = new IppJob(ippResponse);
				String jobDirectory = String.format("job-%d", ippJob.getJobId());
				String filename = String.format("%d", ippRequest.getRequestId());
				ippRequest.saveTextAndBytes(jobDirectory, filename);
				ippResponse.saveTextAndBytes(jobDirectory, filename);
			} catch (Exception e) {
				LOGGER.error(e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}
		return ippResponse;
	}	
	
	/*
	====================================================================
	getJobAttributes-Operation
	====================================================================
	*/
	/**
	 * get ipp-bytestream for attributes of jobId
	 */
	public IppResponse getJobAttributesOperation(int jobId, IppJobAttributeName... requestedAttributeNames) throws Exception {
		LOGGER.info("-------------------------------------------------------------------");
		LOGGER.info("getJobAttributesOperation for jobId " + jobId);
		// An empty array only changes the log message; it is then passed unchanged to
		// addRequestedAttributes.
		if (requestedAttributeNames.length == 0) {
			LOGGER.info("get all job attributes");
		} else {
			LOGGER.info(String.format("requesting %d attributes", requestedAttributeNames.length));
		}

		IppRequest ippRequest = new IppRequest(ippContext, IppOperationCode.GET_JOB_ATTRIBUTES, printerUri);

		// job-id
		ippRequest.addOperationAttribute(IppValueType.INTEGER_, IppJobAttributeName.JOB_ID, jobId);

		// requested attributes
		ippRequest.addRequestedAttributes(requestedAttributeNames);

		// requesting-user-name
		ippRequest.addRequestingUserName(userName);

		// Names are built before sending because the request and response files share the
		// job-<jobId> directory and the request id as the file name.
		String jobDirectory = String.format("job-%d", jobId);
		String filename = String.format("%d", ippRequest.getRequestId());
		if (IppClient.saveIppCommunication) {
			ippRequest.saveTextAndBytes(jobDirectory, filename);
		}
		
		IppResponse ippResponse = post(ippRequest);
		
		if (IppClient.saveIppCommunication) {
			ippResponse.saveTextAndBytes(jobDirectory, filename);
		}
		
		if(!ippResponse.isSuccessfulOk()) {
			LOGGER.error("get job attributes operation failed for jobid #" + jobId);
		}
		return ippResponse;
	}	
	
	/*
	====================================================================
	cancelJob-Operation
	====================================================================
	*/
	/**
	 * cancel job. returns StatusCode 0x0000 'successful-ok' if job has been canceled
	 */
	public IppResponse cancelJobOperation(int jobId) throws Exception {
		LOGGER.info("-------------------------------------------------------------------");
		LOGGER.info("cancelJobOperation");
		
		// The job id and user name are added as operation attributes; the target printer is always
		// this client's printerUri.
		IppRequest ippRequest = new IppRequest(ippContext, IppOperationCode.CANCEL_JOB, printerUri);
		ippRequest.addOperationAttributeJobId(jobId);
		ippRequest.addRequestingUserName(userName);
		
		// Request and response are saved under the same cancel-job-<jobId> name when saving is
		// enabled.
		String filename = String.format("cancel-job-%d", jobId);
		if (IppClient.saveIppCommunication) {
			ippRequest.saveTextAndBytes(filename);
		}
		
		IppResponse ippResponse = post(ippRequest);
		
		if (IppClient.saveIppCommunication) {			
			ippResponse.saveTextAndBytes(filename);
		}
		
		// Only the outcome is logged; the caller reads the status from the returned response,
		// because a failed cancel throws nothing here.
		if(ippResponse.isSuccessfulOk()) {
			LOGGER.info(String.format("job #%d canceled", jobId));
		} else {
			LOGGER.error("failed to cancel job " + jobId);
		}
		return ippResponse;
	}
}
