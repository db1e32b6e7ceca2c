package de.welreren.spooler.http.servlet;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;

import java.io.Closeable;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Base servlet for the spooler: every HTTP method first checks PCI mode, then the spooler status
 * and signature, and only then reaches a serve method; all failures become HTTP error responses.
 */
@SuppressWarnings("serial")
public abstract class AbstractHttpServlet extends HttpServlet {
	
  private static final long serialVersionUID = 1L;

  private static final Logger log = Logger.getLogger("spooler.http.servlet");

  /**
   * SimpleDateFormat is not thread-safe, so calls that share this static instance from concurrent
   * requests need their own synchronization.
   */
  public static final SimpleDateFormat ZIP_FILENAME_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
  
  /**
   * Signals if the resource requires a signed request.
   * @return true if the resource requires a signature.
   */
  protected abstract boolean isResourceRequiresSignature();
  
  
  /**
   * Signals if the resource must be secured in PCI mode.
   * @return true if the resource must be secured in PCI mode.
   */
  protected abstract boolean isResourceHiddenInPCIMode();
  
  
  @Override
  public final void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException {
    try {
      if (isResourceHiddenInPCIMode() && isPCIModeEnabled()) {
        log.info("redirecting resource");
        aResponse.sendRedirect("/oms");
      } else {
        verifyRequestIfRequired(aRequest);
        servePostRequest(aRequest, aResponse);
      }
    } catch (Exception e) {
      processException(e, aResponse, "POST");
    }
  } // doPost
  
  
  @Override
  public final void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException {
    try {
      if (isResourceHiddenInPCIMode() && isPCIModeEnabled()) {
        aResponse.sendRedirect("/oms");
      } else {
        verifyRequestIfRequired(aRequest);
        serveGetRequest(aRequest, aResponse);
      }
    } catch (Exception e) {
      processException(e, aResponse, "GET");
    }
  } // doGet
  
  
  @Override
  public final void doPut(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException {
    try {
      if (isResourceHiddenInPCIMode() && isPCIModeEnabled()) {
        aResponse.sendRedirect("/oms");
      } else {
        verifyRequestIfRequired(aRequest);
        servePutRequest(aRequest, aResponse);
      }
    } catch (Exception e) {
      processException(e, aResponse, "PUT");
    }
  } // doPut
  
  
  @Override
  public final void doDelete(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException {
    try {
      if (isResourceHiddenInPCIMode() && isPCIModeEnabled()) {
        aResponse.sendRedirect("/oms");
      } else {
        verifyRequestIfRequired(aRequest);
        serveDeleteRequest(aRequest, aResponse);
      }
    } catch (Exception e) {
      processException(e, aResponse, "DELETE");
    }
  } // doDelete
  
  
  /**
   * The default for each method answers with a bad request; a subclass overrides only the methods
   * it supports.
   */
  protected void servePostRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
    throw new BadRequestException("HTTP method POST is not supported by this URL");
  }
  
  
  protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
    throw new BadRequestException("HTTP method GET is not supported by this URL");
  }
  
  
  protected void servePutRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
    throw new BadRequestException("HTTP method PUT is not supported by this URL");
  }
  
  
  protected void serveDeleteRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
    throw new BadRequestException("HTTP method DELETE is not supported by this URL");
  }
  
  
  protected void processException(Exception aException, HttpServletResponse aResponse, String aHttpRequestType) throws ServletException {
    // Any exception that is not already an HttpStatusException is reported as an internal server
    // error.
    HttpStatusException exception = aException instanceof HttpStatusException ? (HttpStatusException)aException : 
                                                                                new InternalServerErrorException(aException);
    try {
      // Once the response is committed, status and headers can no longer change, so the error only
      // goes to the log.
      if (!aResponse.isCommitted()) {
        // Drops any partly buffered body and headers so the error response is not mixed with
        // output written before the failure.
        resetResponseBufferSilently(aResponse);
        ServletUtil.setAccessControlAllowOriginHeader(aResponse);
        aResponse.addHeader("Access-Control-Allow-Methods", aHttpRequestType);
        exception.processResponse(aResponse);
        String rawData = exception.getRawData();
        // Raw data is written as the body with the exception's status code; without it the
        // container builds the error page from the message.
        if (rawData != null) {
          aResponse.setStatus(exception.getHttpCode());
          aResponse.getWriter().write(rawData);
        } else {
          aResponse.sendError(exception.getHttpCode(), exception.getMessage());
        }
      } else {
        log.error("can't send back error in response (already committed) -> just writing to log");
      }
      Level logLevel = exception.getLogLevel();
      log.log(exception.getLogLevel(),
              logLevel == Level.ERROR || logLevel == Level.FATAL ? exception : exception.getMessage());
    } catch (Exception e) {
      throw new ServletException(e);
    }
  } // processException
  

  /**
   * Checks if the given request contains the provided header with the specified value.
   * @param aRequest is a HttpServletRequest.
   * @param aHeader is the header name.
   * @param aValue is the value to be compared.
   * @return true if the request contains the header with the same specified value.
   */
  protected final boolean checkIfContainsHeader(HttpServletRequest aRequest, String aHeader, String aValue) {
    Enumeration<String> headers = aRequest.getHeaders(aHeader);
    while (headers.hasMoreElements()) {
      // Matches by substring, so a header value "gzip, deflate" matches the value "gzip".
      if (headers.nextElement().contains(aValue)) {
        return true;
      }
    } // while
    return false;
  } // checkIfContainsHeader
  
  
  /**
   * Fills all caching related headers in the given HttpServletResponse.
   * @param aResponse is a HttpServletResponse.
   */
  protected final void addNoCacheHeaders(HttpServletResponse aResponse) {
    aResponse.setHeader("Cache-Control", "no-store");
    aResponse.setHeader("Pragma", "no-cache");
    // 0 is the epoch, so the response counts as expired at once.
    aResponse.setDateHeader("Expires", 0);
  } // addNoCacheHeaders
  
  
  /**
   * Fills all zip-related (content-type, etc) headers.
   * @param aResponse is a HttpServletResponse.
   * @param aFileName is a filename to be shown to user on save in DOWNLOAD dialog.
   */
  protected final void addZipHeaders(HttpServletResponse aResponse, String aFileName) {
    aResponse.setContentType("application/octet-stream");
    aResponse.setHeader("Pragma", "public");
    aResponse.setHeader("Expires", "0");
    aResponse.setHeader("Cache-Control","must-revalidate, post-check=0, pre-check=0");
    aResponse.setHeader("Content-Transfer-Encoding", "binary");
    aResponse.setHeader("Content-Disposition","attachment; filename=\"" + aFileName + "\"");
  } // addZipHeaders
  
  
  /**
   * Fills all zip-related (content-type, etc) headers.
   * @param aResponse is a HttpServletResponse.
   * @param aFileName is a filename to be shown to user on save in DOWNLOAD dialog.
   * @param aFilesize is the file size of the zip.
   */
  protected final void addZipHeaders(HttpServletResponse aResponse, String aFileName, long aFilesize) {
    addZipHeaders(aResponse, aFileName);
    aResponse.setHeader("Content-Length", String.valueOf(aFilesize));
  } // addZipHeaders
  
  
  /**
   * Verifies the request if resource signing is required.
   * @param aRequest is a HttpServletRequest.
   * @throws HttpStatusException in case of failed verification.
   */
  protected void verifyRequestIfRequired(HttpServletRequest aRequest) throws HttpStatusException {

    // check spooler
    if (getSpooler().getStatus() != Spooler.SpoolerStatus.STARTED) {
      throw new ServiceNotAvailableException("spooler is not running");
    }

    // verify request if required
    if (isResourceRequiresSignature() && !Config.getBooleanProperty("spooler.http-service.accept-unsigned-request")) {
      boolean verified = false;
      try {
        Map<String, String> properties = ServletUtil.readRequestProperties(aRequest);
        // The signature is taken out of the map before verification, so only the other properties
        // are checked against it.
        String signature = properties.remove("signature");
        verified = getSpooler().getSignatureService().verify(properties, signature);
      } catch (Exception e) {
        // A failure while reading or verifying counts as a server error, not as an invalid
        // signature.
        throw new InternalServerErrorException(e);
      }
      if (!verified) {
        throw new BadRequestException("invalid signature in request");
      }
    } // if
  } // verifyRequestIfRequired
  
  
  /**
   * Gets params from the request token.
   * @param aRequest is a HttpServletRequest.
   * @return a Map of params.
   * @throws BadRequestException if token is invalid.
   */
  protected final Map<String, ? extends Object> getParamsFromRequestToken(HttpServletRequest aRequest) throws Exception {
    String tokenStr = ServletUtil.getToken(aRequest);
    if (tokenStr == null) {
      throw new BadRequestException("there's no token in request");
    }
    try {
      return Spooler.getSpoolerInstance().getTokenService().tokenToParams(tokenStr);
    } catch (Exception e) {
      // Any failure from the token service, including a malformed token, becomes a bad request
      // carrying the cause's message.
      throw new BadRequestException(e.getMessage());
    }
  } // getParamsFromRequestToken
  
  
  /**
   * Checks if the link is expired.
   * @param aParams is a Map contains params from a request (i.e. token or headers).
   * @throws BadRequestException if link has been invalidated.
   */
  protected final void checkLinkExpiration(Map<String, ? extends Object> aParams) throws BadRequestException {
    // "expired" is read as epoch milliseconds; if it is missing, the link never expires.
    String expiredStr = (String)aParams.get("expired");
    if (expiredStr != null) {
      try {
        // A link is still valid in the exact millisecond it expires; only later times are
        // rejected.
        if (new Date().getTime() > Long.parseLong(expiredStr)) {
          throw new BadRequestException("link has been expired");
        }
      } catch (NumberFormatException e) {
        throw new BadRequestException("invalid expiration date");
      }
    }
  } // checkLinkExpiration
  
  
  /**
   * Additional method for safe closing.
   * @param aCloseable a Closeable.
   */
  protected static final void closeSilently(Closeable aCloseable) {
    if (aCloseable != null) {
      try {aCloseable.close();} catch (Throwable e) {}
    }
  }


  /**
   * Additional method for buffer resets.
   * @param aResponse is a HttpServletResponse.
   */
  protected static final void resetResponseBufferSilently(HttpServletResponse aResponse) {
    if (aResponse != null) {
      try {aResponse.reset();} catch (Throwable e) {}
    }
  }
  
  
  /**
   * Returns the current mode.
   * @return true if we run in PCI mode.
   */
  protected static final boolean isPCIModeEnabled() {
    return ServletUtil.isPCIModeEnabled(Spooler.getSpoolerInstance());
  }
  
  
  
  /**
   * Retrieves a SpoolerInt instance.
   * @return a SpoolerInt instance.
   */
  protected static final SpoolerInt getSpooler() {
    return Spooler.getSpoolerInstance();
  }
  
  
  /**
   * Resolves API Key.
   * @return API Key.
   */
  protected final String getAPIKey() {
    // "oms" is returned when the property is not set.
    return Config.getProperty("spooler.api-key", "oms");
  }


  /**
   * Converts a byte array to hex string
   *
   * @param aBytes is a byte array.
   * @return hex string that was converted.
   */
  protected String hexString(byte[] aBytes) {
    StringBuilder sb = new StringBuilder();
    for (int i=0;i<aBytes.length;i++) {
      // Leading zeros are not padded, so the byte 0x0A becomes "a" rather than "0a"; different
      // byte arrays can give the same string.
      sb.append(Integer.toHexString(0xFF & aBytes[i]));
    }
    return sb.toString();
  }


  /**
   * Retrieves the md5 message digester.
   *
   * @return the md5 message digester.
   */
  protected MessageDigest getMD5MessageDigest() {
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (Throwable t) {
        log.warn("can't find message digest for MD5 algorithm");
    }
    // Returns null when MD5 is not available, so callers must check for null.
    return md;
  }

  
}
