/*
 * Bundles the per-session objects of the IPP layer: the configuration plus slots for the client,
 * HTTP client, request and response. These slots start null and are filled through the protected
 * setters or by direct field access from this package or subclasses. Other classes such as IppJob
 * read their settings through the context, so one configuration is shared by every object built on
 * the same context.
 */
package de.welreren.spooler.ipp.core;

import de.welreren.spooler.ipp.http.HttpClient;

public class IppContext
{
    protected IppConfig ippConfig;
    protected IppClient ippClient;
    protected HttpClient httpClient;
    protected IppRequest ippRequest;
    protected IppResponse ippResponse;

    public Long jobMonitoringLoop;

    /**
     * Falls back to an IppConfig with its field defaults, which is not read from any file and has
     * no configFilename.
     */
    protected IppContext() {
        this(new IppConfig());
    }

    public IppContext(final IppConfig ippConfig) {
        this.ippConfig = ippConfig;
    }

    public IppConfig getIppConfig() {
        return ippConfig;
    }
    protected void setIppConfig(final IppConfig ippConfig) {
        this.ippConfig = ippConfig;
    }

    public IppClient getIppClient() {
        return ippClient;
    }
    protected void setIppClient(final IppClient ippClient) {
        this.ippClient = ippClient;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }
    protected void setHttpClient(final HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public IppRequest getIppRequest() {
        return ippRequest;
    }
    protected void setIppRequest(final IppRequest ippRequest) {
        this.ippRequest = ippRequest;
    }

    public IppResponse getIppResponse() {
        return ippResponse;
    }
    protected void setIppResponse(final IppResponse ippResponse) {
        this.ippResponse = ippResponse;
    }
}
