/*
 * Builds the URLs that clients use to reach the spooler's embedded HTTP endpoints for job data,
 * previews, logs, history, exports, imports and callbacks; subclasses supply start and stop. Each
 * builder fills a parameter map. Several of them also put the user id and an optional expiry into
 * a second map, which the spooler's token service turns into one 'token' query value. createPath
 * then optionally adds a signature over the final map and renders '/oms' plus a context path and a
 * query string. Public URLs use the public protocol, host and port, each falling back to the bound
 * value, while the job data and data builders take an explicit address.
 */
package de.welreren.spooler.http;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import de.welreren.spooler.ObjectLocator;
import de.welreren.user.UserDescriptor;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractHTTPService implements HTTPService {

    /**
     * Context paths that createPath appends after the '/oms' prefix; JOB_REMOTE_CONTEXT is the
     * only one visible outside the class.
     */
    private static final String JOB_DATA_CONTEXT = "/job-data";

    private static final String JOB_LOG_CONTEXT = "/job-log";

    private static final String JOB_VARIABLES_CONTEXT = "/job-variables";

    private static final String JOB_PREVIEW_CONTEXT = "/job-preview";

    private static final String JOBS_EXPORT_CONTEXT = "/jobs-export";

    private static final String JOB_HISTORY_CONTEXT = "/job-history";

    private static final String JOB_DATA_COMPRESSED_CONTEXT = "/job-data-compressed";

    private static final String JOB_PREVIEW_COMPRESSED_CONTEXT = "/job-preview-compressed";

    private static final String PRINTERS_EXPORT_CONTEXT = "/printers-export";

    private static final String PRINTERS_IMPORT_CONTEXT = "/printers-import";

    private static final String SERVER_DEBUG_DATA_CONTEXT = "/get-debug-data";

    private static final String PROCESS_TERMINATE_CALLBACK_CONTEXT = "/eoms/terminate-process";

    public static final String JOB_REMOTE_CONTEXT = "/job-remote";

    /**
     * Address the service is bound with; the constructor rejects a null host but not a null
     * protocol.
     */
    private final String protocol;

    private final String host;

    private final int port;

    /**
     * Optional overrides for the address written into generated URLs; null means the matching
     * bound value is used, see getPublicProtocol and its siblings.
     */
    private String publicProtocol;

    private String publicHost;

    private Integer publicPort;

    /**
     * When set, createPath adds a 'signature' parameter computed over the other query parameters;
     * when null, the URLs carry no signature.
     */
    private SecureSignatureService signatureService;

    public AbstractHTTPService(final String aProtocol, final String aHost, final int aPort) {

        if (aHost == null) {
            throw new IllegalArgumentException("host can't be NULL");
        }

        protocol = aProtocol;

        host = aHost;

        port = aPort;
    }

    public abstract void start() throws Exception;

    public abstract void stop();

    public void setSignatureService(final SecureSignatureService aSignatureService) {
        signatureService = aSignatureService;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getPublicProtocol() {

        return publicProtocol != null ? publicProtocol : getProtocol();
    }

    @Override
    public String getPublicHost() {

        return publicHost != null ? publicHost : getHost();
    }

    @Override
    public int getPublicPort() {

        // publicPort is a boxed Integer so that null can mean unset; setPublicPort(null) restores
        // the bound port.
        return publicPort != null ? publicPort.intValue() : getPort();
    }

    public void setPublicProtocol(final String aPublicProtocol) {

        publicProtocol = aPublicProtocol;
    }

    public void setPublicHost(final String aPublicHost) {

        publicHost = aPublicHost;
    }

    public void setPublicPort(final Integer aPublicPort) {

        publicPort = aPublicPort;
    }

    @Override
    public URL getJobPreviewCompressedURL(final UserDescriptor aDescriptor, final JobLocator aJobLocator, final long aLimit, final int aExpirationTimeout)
            throws Exception {

        return getJobPreviewURL(aDescriptor, aJobLocator, aLimit, aExpirationTimeout, true);
    }

    @Override
    public URL getJobPreviewURL(final UserDescriptor aDescriptor, final JobLocator aJobLocator, final long aLimit, final int aExpirationTimeout)
            throws Exception {

        return getJobPreviewURL(aDescriptor, aJobLocator, aLimit, aExpirationTimeout, false);
    }

    /**
     * Token parameters shared by both CSV job export variants: the fixed format csv, an optional
     * user id and filter, and an optional expiry. A negative timeout leaves out 'expired';
     * otherwise the timeout is added to the current epoch milliseconds, e.g. now 1000000 and
     * timeout 60000 give 1060000, and a timeout of 0 gives the current time.
     */
    private Map<String, String> getJobsExportCSVParamsForToken(final UserDescriptor aDescriptor, final String aFilterID, final int aExpirationTimeout) {
        final Map<String, String> paramsForToken = new HashMap<>();

        paramsForToken.put("fmt", "csv");

        putUserId(paramsForToken, aDescriptor);

        if (aFilterID != null) {
            paramsForToken.put("filter", aFilterID);
        }

        if (aExpirationTimeout >= 0) {
            paramsForToken.put("expired", String.valueOf((new Date()).getTime() + aExpirationTimeout));
        }

        return paramsForToken;
    }

    /**
     * Renders a locator as infoJobID:jobID, e.g. 7 and 42 become '7:42'; the exports use it for
     * range bounds and locator lists.
     */
    private static String stringifyJobLocator(final JobLocator aLocator) {
        return aLocator.getInfoJobID() + ":" + aLocator.getJobID();
    }

    @Override
    public URL getJobsExportCSVURL(final UserDescriptor aDescriptor,
                                   final String aFilterID,
                                   final JobLocator aFrom,
                                   final JobLocator aTo,
                                   final int aExpirationTimeout) throws Exception {
        final Map<String, String> paramsForToken = getJobsExportCSVParamsForToken(aDescriptor, aFilterID, aExpirationTimeout);
        // from and to go into the token map, so the query string carries only the token, plus a
        // signature when one is configured.
        paramsForToken.put("from", stringifyJobLocator(aFrom));
        paramsForToken.put("to", stringifyJobLocator(aTo));
        final Map<String, String> params = new HashMap<>();
        params.put("token", Spooler.getSpoolerInstance().getTokenService().paramsToToken(paramsForToken));

        return new URL(getPublicProtocol(), getPublicHost(), getPublicPort(), createPath(JOBS_EXPORT_CONTEXT, params));
    }

    @Override
    public URL getJobsExportCSVURL(final UserDescriptor aDescriptor,
                                   final String aFilterID,
                                   final List<JobLocator> aJobLocators,
                                   final int aExpirationTimeout) throws Exception {

        final Map<String, String> paramsForToken = getJobsExportCSVParamsForToken(aDescriptor, aFilterID, aExpirationTimeout);
        // Locators are joined with commas, e.g. two locators give '7:42,7:43'; an empty list
        // yields an empty string.
        paramsForToken.put("locators", StringUtils.join(aJobLocators.stream().map(AbstractHTTPService::stringifyJobLocator).collect(Collectors.toList()), ","));
        final Map<String, String> params = new HashMap<>();
        params.put("token", Spooler.getSpoolerInstance().getTokenService().paramsToToken(paramsForToken));

        return new URL(getPublicProtocol(), getPublicHost(), getPublicPort(), createPath(JOBS_EXPORT_CONTEXT, params));
    }

    @Override
    public URL getPrintersExportURL(final UserDescriptor aDescriptor, final String aFormat, final int aExpirationTimeout) throws Exception {
        final Map<String, String> paramsForToken = new HashMap<>();

        // The format comes from the caller here, unlike the fixed csv of the job exports.
        paramsForToken.put("fmt", aFormat);

        putUserId(paramsForToken, aDescriptor);

        if (aExpirationTimeout >= 0) {
            paramsForToken.put("expired", String.valueOf((new Date()).getTime() + aExpirationTimeout));
        }

        final Map<String, String> params = new HashMap<>();

        params.put("token", Spooler.getSpoolerInstance().getTokenService().paramsToToken(paramsForToken));

        return new URL(getPublicProtocol(), getPublicHost(), getPublicPort(), createPath(PRINTERS_EXPORT_CONTEXT, params));
    }

    @Override
    public URL getPrintersImportURL(final UserDescriptor aDescriptor, final int aExpirationTimeout) throws Exception {
        final Map<String, String> paramsForToken = new HashMap<>();

        // The import token holds only the user id and the optional expiry.
        putUserId(paramsForToken, aDescriptor);

        if (aExpirationTimeout >= 0) {
            paramsForToken.put("expired", String.valueOf((new Date()).getTime() + aExpirationTimeout));
        }

        final Map<String, String> params = new HashMap<>();

        params.put("token", Spooler.getSpoolerInstance().getTokenService().paramsToToken(paramsForToken));

        return new URL(getPublicProtocol(), getPublicHost(), getPublicPort(), createPath(PRINTERS_IMPORT_CONTEXT, params));
    }

    /**
     * Shared by the plain and compressed preview getters; the flag only selects the context path.
     * Job ids, user and expiry go into the token, while limit is a separate visible query
     * parameter that is added only when positive, so 0 or a negative limit adds no limit
     * parameter.
     */
    private URL getJobPreviewURL(final UserDescriptor aDescriptor,
                                 final JobLocator aJobLocator,
                                 final long aLimit,
                                 final int aExpirationTimeout,
                                 final boolean aCompressed) throws Exception {

        final Map<String, String> paramsForToken = new HashMap<>();

        // String.valueOf is used for the ids here, so a null id is written as 'null', whereas the
        // other builders call toString on them.
        paramsForToken.put("info-job-id", String.valueOf(aJobLocator.getInfoJobID()));
        paramsForToken.put("job-id", String.valueOf(aJobLocator.getJobID()));

        putUserId(paramsForToken, aDescriptor);

        if (aExpirationTimeout >= 0) {
            paramsForToken.put("expired", String.valueOf((new Date()).getTime() + aExpirationTimeout));
        }

        final Map<String, String> params = new HashMap<>();

        params.put("token", Spooler.getSpoolerInstance().getTokenService().paramsToToken(paramsForToken));

        if(aLimit > 0) {
            params.put("limit", String.valueOf(aLimit));
        }

        return new URL(getPublicProtocol(), getPublicHost(), getPublicPort(),
                createPath(aCompressed ? JOB_PREVIEW_COMPRESSED_CONTEXT : JOB_PREVIEW_CONTEXT, params));
    }

    /**
     * Job ids and the compressed flag are plain query parameters and only the user id goes into
     * the token; with a null user the token is built from an empty map.
     */
    @Override
    public URL getJobHistoryURL(final JobLocator aJobLocator, final boolean aCompressed, final UserDescriptor aUser) throws Exception {

        final Map<String, String> params = new HashMap<>();

        params.put("info-job-id", aJobLocator.getInfoJobID().toString());

        params.put("job-id", aJobLocator.getJobID().toString());

        // 'compressed' is added only when true, so its absence means uncompressed.
        if (aCompressed) {
            params.put("compressed", "true");
        }

        final Map<String, String> paramsForToken = new HashMap<>();

        putUserId(paramsForToken, aUser);

        params.put("token", Spooler.getSpoolerInstance().getTokenService().paramsToToken(paramsForToken));

        return new URL(getPublicProtocol(), getPublicHost(), getPublicPort(), createPath(JOB_HISTORY_CONTEXT, params));
    }

    @Override
    public URL getJobLogURL(final JobLocator aJobLocator, final String aFileName, final ObjectLocator aUserLocator) throws Exception {
        final Map<String, String> params = new HashMap<>();

        params.put("info-job-id", aJobLocator.getInfoJobID().toString());
        params.put("job-id", aJobLocator.getJobID().toString());
        params.put("file", URLEncoder.encode(aFileName, "UTF-8"));

        final Map<String, String> paramsForToken = new HashMap<>();

        // The user id is read from the locator directly, so aUserLocator must be non-null.
        putUserId(paramsForToken, aUserLocator.getID());

        params.put("token", Spooler.getSpoolerInstance().getTokenService().paramsToToken(paramsForToken));

        return new URL(getPublicProtocol(), getPublicHost(), getPublicPort(), createPath(JOB_LOG_CONTEXT, params));
    }

    /**
     * No token is built, so the query holds only the job ids, plus a signature when a signature
     * service is set.
     */
    @Override
    public URL getJobVariablesURL(final JobLocator aJobLocator) throws Exception {

        final Map<String, String> params = new HashMap<>();

        params.put("info-job-id", aJobLocator.getInfoJobID().toString());

        params.put("job-id", aJobLocator.getJobID().toString());

        return new URL(getPublicProtocol(), getPublicHost(), getPublicPort(), createPath(JOB_VARIABLES_CONTEXT, params));
    }

    @Override
    public URL getJobDataURL(final String aProtocol, final String aHost, final int aPort, final JobLocator aJobLocator, final long aLimit) throws Exception {
        return getJobDataURL(aProtocol, aHost, aPort, aJobLocator, aLimit, false);
    }

    @Override
    public URL getJobDataCompressedURL(final String aProtocol, final String aHost, final int aPort, final JobLocator aJobLocator, final long aLimit)
            throws Exception {

        return getJobDataURL(aProtocol, aHost, aPort, aJobLocator, aLimit, true);
    }

    /**
     * Uses the caller's address rather than the public one; limit is added only when positive, and
     * the compressed flag only selects the context path.
     */
    private URL getJobDataURL(final String aProtocol, final String aHost, final int aPort,
                              final JobLocator aJobLocator, final long aLimit, final boolean aCompressed) throws Exception {

        final Map<String, String> params = new HashMap<>();

        params.put("info-job-id", aJobLocator.getInfoJobID().toString());
        params.put("job-id", aJobLocator.getJobID().toString());

        if(aLimit > 0) {
            params.put("limit", String.valueOf(aLimit));
        }

        return new URL(aProtocol, aHost, aPort, createPath(aCompressed ? JOB_DATA_COMPRESSED_CONTEXT : JOB_DATA_CONTEXT, params));
    }

    @Override
    public URL getDataURL(final String aProtocol, final String aHost, final int aPort,
                          final JobLocator aJobLocator, final String aFileName, final long aLimit) throws Exception {
        return getDataURL(aProtocol, aHost, aPort, aJobLocator, aFileName, aLimit, false);
    }

    @Override
    public URL getDataCompressedURL(final String aProtocol, final String aHost, final int aPort,
                                    final JobLocator aJobLocator, final String aFileName, final long aLimit) throws Exception {
        return getDataURL(aProtocol, aHost, aPort, aJobLocator, aFileName, aLimit, true);
    }

    /**
     * Same as getJobDataURL with an extra 'file' parameter, sent to the same job-data context
     * paths.
     */
    private URL getDataURL(final String aProtocol, final String aHost, final int aPort,
                           final JobLocator aJobLocator, final String aFileName, final long aLimit, final boolean aCompressed)
            throws Exception {

        final Map<String, String> params = new HashMap<>();

        params.put("info-job-id", aJobLocator.getInfoJobID().toString());
        params.put("job-id", aJobLocator.getJobID().toString());
        params.put("file", URLEncoder.encode(aFileName, "UTF-8"));

        if(aLimit > 0) {
            params.put("limit", String.valueOf(aLimit));
        }

        return new URL(aProtocol, aHost, aPort, createPath(aCompressed ? JOB_DATA_COMPRESSED_CONTEXT : JOB_DATA_CONTEXT, params));
    }

    /**
     * No token is built: the callback URL carries the job ids and the caller's session id and goes
     * to the public address.
     */
    @Override
    public URL getProcessTerminateCallbackUrl(final JobLocator aJobLocator, final String aSessionId) throws Exception {

        final Map<String, String> params = new HashMap<>();

        params.put("info-job-id", aJobLocator.getInfoJobID().toString());
        params.put("job-id", aJobLocator.getJobID().toString());
        params.put("session-id", aSessionId);

        return new URL(getPublicProtocol(), getPublicHost(), getPublicPort(), createPath(PROCESS_TERMINATE_CALLBACK_CONTEXT, params));
    }

    @Override
    public URL getServerDebugDataURL(final UserDescriptor aDescriptor, final int aExpirationTimeout) throws Exception {
        final Map<String, String> paramsForToken = new HashMap<>();

        putUserId(paramsForToken, aDescriptor);

        if (aExpirationTimeout >= 0) {
            paramsForToken.put("expired", String.valueOf((new Date()).getTime() + aExpirationTimeout));
        }

        final Map<String, String> params = new HashMap<>();

        params.put("token", Spooler.getSpoolerInstance().getTokenService().paramsToToken(paramsForToken));

        return new URL(getPublicProtocol(), getPublicHost(), getPublicPort(), createPath(SERVER_DEBUG_DATA_CONTEXT, params));
    }

    @Override
    public URL getJobRemoteUrl(final String aProtocol, final String aHost, final int aPort, final JobLocator aJobLocator) throws Exception {

        final Map<String, String> params = new HashMap<>();

        params.put("info-job-id", aJobLocator.getInfoJobID().toString());

        params.put("job-id", aJobLocator.getJobID().toString());

        return new URL(aProtocol, aHost, aPort, createPath(JOB_REMOTE_CONTEXT, params));
    }

    /**
     * Delegates to the explicit-address overload with the public address; that overload builds its
     * own parameter map.
     */
    @Override
    public URL getJobRemoteUrl(final JobLocator aJobLocator) throws Exception {

        final Map<String, String> params = new HashMap<>();

        params.put("info-job-id", aJobLocator.getInfoJobID().toString());

        params.put("job-id", aJobLocator.getJobID().toString());

        return getJobRemoteUrl(getPublicProtocol(), getPublicHost(), getPublicPort(), aJobLocator);
    }

    /**
     * The file name is put as is, and mapToUrl URL-encodes it along with every other value.
     */
    @Override
    public URL getJobRemoteFileUrl(final JobLocator aJobLocator, final String aFileName) throws Exception {

        final Map<String, String> params = new HashMap<>();

        params.put("info-job-id", aJobLocator.getInfoJobID().toString());

        params.put("job-id", aJobLocator.getJobID().toString());

        params.put("file", aFileName);

        return new URL(getPublicProtocol(), getPublicHost(), getPublicPort(), createPath(JOB_REMOTE_CONTEXT, params));
    }

    /**
     * A null descriptor adds no user-id entry at all; otherwise the locator's ID is used.
     */
    private static void putUserId(final Map<String, String> aParams, final UserDescriptor aDescriptor) {
        if (aDescriptor != null) {
            putUserId(aParams, aDescriptor.getLocator().getID());
        }
    }

    /**
     * String.valueOf writes a Long as its decimal digits and a null id as the text 'null'.
     */
    private static void putUserId(final Map<String, String> aParams, final Long aLocatorId) {
        aParams.put("user-id", String.valueOf(aLocatorId));
    }

    /**
     * Joins the entries as key=value separated by '&', URL-encoding both sides in UTF-8; e.g.
     * {job-id=42, file=a b} gives 'job-id=42&file=a+b', in whatever order the HashMap iterates.
     * The flag f only prevents a leading '&', and an empty map yields an empty string.
     */
    private static String mapToUrl(final Map<String, String> aMap) throws UnsupportedEncodingException {
        final StringBuilder sb = new StringBuilder();
        boolean f = true;
        for(Map.Entry<String, String> entry : aMap.entrySet()) {
            if(f) {
                f = false;
            } else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * The signature is computed over the map as it stands and then added to that same map, so
     * every other parameter must be put before this call, and the caller's map is changed. The
     * result is '/oms' + context + '?' + query, e.g. '/oms/job-variables?info-job-id=7&job-id=42'.
     */
    private String createPath(final String aHttpContext, final Map<String, String> aParams) throws Exception {

        if (signatureService != null) {
            aParams.put("signature", signatureService.getToken(aParams).getSignatureWithHeader());
        }

        return new StringBuffer("/oms").append(aHttpContext).append("?").append(mapToUrl(aParams)).toString();
    }
}
