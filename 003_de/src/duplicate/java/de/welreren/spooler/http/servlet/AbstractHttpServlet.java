/*
 * Base for the spooler's HTTP servlets. Each of the four HTTP entry points is final and runs the
 * same steps: redirect to /oms when the resource is hidden and PCI mode is on, then verify the
 * request, then call the matching serve method that subclasses override. Verification needs a
 * STARTED spooler and, where the resource asks for it, a valid signature, unless configuration
 * accepts unsigned requests. Every exception from these steps goes to processException, which maps
 * it to an HTTP status. The remaining helpers build headers, read request tokens, check link
 * expiry and close resources quietly.
 */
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

public abstract class AbstractHttpServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger log = Logger.getLogger("spooler.http.servlet");

  public static final SimpleDateFormat ZIP_FILENAME_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm");

  protected abstract boolean isResourceRequiresSignature();

  protected abstract boolean isResourceHiddenInPCIMode();

  @Override
  public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
    try {
      // The PCI redirect comes before verification, so a hidden resource redirects even while the
      // spooler is stopped or the signature is bad.
      if (isResourceHiddenInPCIMode() && isPCIModeEnabled()) {
        log.info("redirecting resource");
        response.sendRedirect("/oms");
        return;
      }

      // Throws an HttpStatusException that the catch below turns into a 503, 400 or 500 response
      // before any serve method runs.
      verifyRequestIfRequired(request);

      servePostRequest(request, response);
    } catch (Exception e) {
      processException(e, response, "POST");
    }
  }

  @Override
  public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
    try {
      if (isResourceHiddenInPCIMode() && isPCIModeEnabled()) {
        response.sendRedirect("/oms");
        return;
      }

      verifyRequestIfRequired(request);

      serveGetRequest(request, response);
    } catch (Exception e) {
      processException(e, response, "GET");
    }
  }

  @Override
  public final void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException {
    try {
      if (isResourceHiddenInPCIMode() && isPCIModeEnabled()) {
        response.sendRedirect("/oms");
        return;
      }

      verifyRequestIfRequired(request);

      servePutRequest(request, response);
    } catch (Exception e) {
      processException(e, response, "PUT");
    }
  }

  @Override
  public final void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException {
    try {
      if (isResourceHiddenInPCIMode() && isPCIModeEnabled()) {
        response.sendRedirect("/oms");
        return;
      }

      verifyRequestIfRequired(request);

      serveDeleteRequest(request, response);
    } catch (Exception e) {
      processException(e, response, "DELETE");
    }
  }

  /**
   * Subclasses override only the methods they support; the others throw, and processException
   * answers with status 400 and this message.
   */
  protected void servePostRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    throw new BadRequestException("HTTP method POST is not supported by this URL");
  }

  protected void serveGetRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    throw new BadRequestException("HTTP method GET is not supported by this URL");
  }

  protected void servePutRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    throw new BadRequestException("HTTP method PUT is not supported by this URL");
  }

  protected void serveDeleteRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    throw new BadRequestException("HTTP method DELETE is not supported by this URL");
  }

  protected void processException(Exception e, HttpServletResponse response, String httpRequestType) throws ServletException {
    // Exceptions that carry no HTTP status of their own become an InternalServerErrorException and
    // so take that class's status and log level.
    HttpStatusException he = (e instanceof HttpStatusException) ? (HttpStatusException) e : new InternalServerErrorException(e);
    try {
      if (!response.isCommitted()) {
        // Clears any partial body and headers written by the serve method, so the error response
        // starts empty.
        resetResponseBufferSilently(response);
        ServletUtil.setAccessControlAllowOriginHeader(response);
        // Names only the method of the failed request, for example "DELETE" for a failed doDelete
        // call.
        response.addHeader("Access-Control-Allow-Methods", httpRequestType);
        he.processResponse(response);
        String rawData = he.getRawData();
        // An exception with raw data sends it as the body with its status code; otherwise the
        // container's error page for the code is used.
        if (rawData != null) {
          response.setStatus(he.getHttpCode());
          response.getWriter().write(rawData);
        } else {
          response.sendError(he.getHttpCode(), he.getMessage());
        }
      } else {
        log.error("can't send back error in response (already committed) -> just writing to log");
      }
      // Logging happens whether or not the response was committed; ERROR and FATAL levels log the
      // stack trace with a fixed message, and lower levels log the exception object alone.
      Level logLevel = he.getLogLevel();
      if (logLevel == Level.ERROR || logLevel == Level.FATAL) {
        log.log(logLevel, "Unexpected exception", he);
      } else {
        log.log(logLevel, he);
      }
    } catch (Exception ex) {
      // A failure while writing the error response is wrapped so the container sees a
      // ServletException.
      throw new ServletException(ex);
    }
  }

  /**
   * @param request - current request.
   * @param headerName - name of header.
   * @param containsString - string contains in header.
   * @return return true if request contains header with entered string occurrence.
   */
  protected final boolean checkIfContainsHeader(HttpServletRequest request, String headerName, String containsString) {
    // Matches by substring across every value of the header: values "text/html" and
    // "application/json" with "json" give true, and an absent header gives false.
    Enumeration<String> headers = request.getHeaders(headerName);
    while (headers.hasMoreElements()) {
      if (headers.nextElement().contains(containsString)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds response headers, that will prevent caching on the client side.
   * 
   * @param response current HttpServletResponse
   */
  protected final void addNoCacheHeaders(HttpServletResponse response) {
    response.setHeader("Cache-Control", "no-store");
    response.setHeader("Pragma", "no-cache");
    // A date header of 0 is the epoch, a time already in the past, so clients treat the response
    // as expired.
    response.setDateHeader("Expires", 0);
  }

  /**
   * Adds response headers for a ZIP file without a content length.
   * 
   * @param response current HttpServletResponse
   * @param fileName filename to download
   */
  protected final void addZipHeaders(HttpServletResponse response, String fileName) {
    response.setContentType("application/octet-stream");
    response.setHeader("Pragma", "public");
    response.setHeader("Expires", "0");
    response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
    response.setHeader("Content-Transfer-Encoding", "binary");
    response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
  }

  /**
   * Adds response headers for a ZIP file with a content length.
   * 
   * @param response current HttpServletResponse
   * @param fileName filename to download
   * @param filesize the size of the ZIP file
   */
  protected final void addZipHeaders(HttpServletResponse response, String fileName, long filesize) {
    // Sets the common ZIP headers first, then adds the length on top.
    addZipHeaders(response, fileName);
    response.setHeader("Content-Length", String.valueOf(filesize));
  }

  /**
   * @param request - current request.
   * @throws HttpStatusException if the spooler is not running or the request contains an incorrect signature
   */
  protected void verifyRequestIfRequired(HttpServletRequest request) throws HttpStatusException {
    // Runs for every resource, even those that need no signature, so no request is served while
    // the spooler is not STARTED.
    if (getSpooler().getStatus() != Spooler.SpoolerStatus.STARTED) {
      throw new ServiceNotAvailableException("spooler is not running");
    }
    // The configuration flag overrides the resource's own demand for a signature;
    // AcceptUnsignedRequestControlServlet changes this flag at run time.
    if (!isResourceRequiresSignature() || Config.getBooleanProperty("spooler.http-service.accept-unsigned-request")) {
      return;
    }
    boolean verified;
    try {
      Map<String, String> props = ServletUtil.readRequestProperties(request);
      // The signature is taken out of the map so that only the other request properties are
      // checked against it.
      String sign = props.remove("signature");
      verified = getSpooler().getSignatureService().verify(props, sign);
    } catch (Exception e) {
      // Any failure to read or check the properties gives a 500, while a signature that simply
      // does not match gives a 400 below.
      throw new InternalServerErrorException(e);
    }
    if (!verified) {
      throw new BadRequestException("invalid signature in request");
    }
  }

  /**
   * @param request current http servlet request
   * @return Map<String, ?> describing parameters from request token
   * @throws Exception if could not read or parse request, or if request has no token
   */
  protected final Map<String, ?> getParamsFromRequestToken(HttpServletRequest request) throws Exception {

    String tokenStr = ServletUtil.getToken(request);

    if (tokenStr == null) {
      throw new BadRequestException("there's no token in request");
    }

    Map<String, ?> params;
    try {
      params = Spooler.getSpoolerInstance().getTokenService().tokenToParams(tokenStr);
    } catch (Exception e) {
      // Any failure to turn the token into parameters is reported as a client error carrying the
      // cause's message.
      throw new BadRequestException(e.getMessage());
    }

    return params;
  }

  /**
   * @param params parameters from token
   * @throws BadRequestException if parameters appear to be expired
   */
  protected final void checkLinkExpiration(Map<String, ?> params) throws BadRequestException {
    // The value is read as milliseconds since the epoch; a missing entry means the link never
    // expires.
    String expiredStr = (String) params.get("expired");
    if (expiredStr != null) {
      try {
        // With expired "1000" and a current time later than that, the link is rejected; the
        // BadRequestException thrown here passes through, since the catch below only handles
        // NumberFormatException.
        if (new Date().getTime() > Long.parseLong(expiredStr)) {
          throw new BadRequestException("link has been expired");
        }
      } catch (NumberFormatException e) {
        throw new BadRequestException("invalid expiration date");
      }
    }
  }

  /**
   * Ignores a null resource and swallows anything that close throws.
   */
  protected static void closeSilently(Closeable resource) {
    if (resource != null) {
      try {
        resource.close();
      } catch (Throwable e) {
      }
    }
  }

  protected static void resetResponseBufferSilently(HttpServletResponse response) {
    if (response != null) {
      try {
        // Throws IllegalStateException once the response is committed; that and any other
        // Throwable is swallowed here.
        response.reset();
      } catch (Throwable e) {
      }
    }
  }

  /**
   * @return PCI mode flag for spooler
   */
  protected static boolean isPCIModeEnabled() {
    return ServletUtil.isPCIModeEnabled(getSpooler());
  }

  protected static SpoolerInt getSpooler() {
    return Spooler.getSpoolerInstance();
  }

  protected String hexString(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte aB : b) {
      sb.append(Integer.toHexString(0xFF & aB));
    }
    return sb.toString();
  }

  protected MessageDigest getMD5MessageDigest() {
    MessageDigest md = null;
    try {
      // Returns null when MD5 cannot be obtained, so callers must check the result.
      md = MessageDigest.getInstance("MD5");
    } catch (Throwable npsae) {
      log.warn("can't find message digest for MD5 algorithm");
    }
    return md;
  }
}
