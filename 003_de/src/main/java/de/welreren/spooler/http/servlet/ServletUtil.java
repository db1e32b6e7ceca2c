package de.welreren.spooler.http.servlet;

import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.security.LocalCredentialsService;
import de.welreren.spooler.security.OMSSecurityExcepton;
import de.welreren.user.UserDescriptor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * Servlet tools.
 */
public class ServletUtil {
  /** HTTP headers with the original client IP address. */
  private static final String[] REQUEST_IP_HEADERS = new String[] {
      "X-Forwarded-For",
      "Proxy-Client-IP",
      "WL-Proxy-Client-IP",
      "HTTP_CLIENT_IP",
      "HTTP_X_FORWARDED_FOR"
    };


  /**
   * Check access to show-job-logs command.
   *
   * @param  aSpooler Spooler interface
   * @param  aRequest Request object
   * @param  aUser    User descriptor
   * @param  aLog     Logger
   * @return <code>true</code> if access allowed
   * @throws Exception in case of any error
   */
  public static boolean isShowJobLogs(SpoolerInt aSpooler, HttpServletRequest aRequest,
      UserDescriptor aUser, final Logger aLog) throws Exception {
    // Access is granted only when checkAccessByKey returns normally. An OMSSecurityExcepton is
    // logged and yields false, while any other exception reaches the caller.
    boolean result = false;
    try {
      // The user's name, password and client address are checked against the "show-job-logs"
      // command key using the void-password-hash service.
      aSpooler.getSecurityService().checkAccessByKey(LocalCredentialsService.VOID_PASSWORD_HASH_SERVICE,
          aUser.getUserName(), aUser.getPassword(), ServletUtil.getIPAddress(aRequest), "show-job-logs");
      result = true;
    } catch (OMSSecurityExcepton e) {
      aLog.error("access denied for command-key[show-job-logs]", e);
    }
    return result;
  }


  /**
   * Check if PCI security mode is turned on.
   *
   * @param  aSpooler Spooler interface
   * @return <code>true</code> if PCI security mode is turned on
   */
  public static boolean isPCIModeEnabled(SpoolerInt aSpooler) {
    // The spooler argument is not consulted. The flag comes only from "spooler.pci-mode.enabled"
    // and is false when unset.
    return Config.getBooleanProperty("spooler.pci-mode.enabled", false);
  }


  /**
   * Get IP-address of request.
   *
   * @param  aRequest Request
   * @return IP-address (from proxy if available)
   * @throws Exception in case of any error
   */
  public static String getIPAddress(HttpServletRequest aRequest) throws Exception {
    String result = null;
    // Servlet header lookup ignores case, so this also matches "X-Forwarded-For". The header value
    // is returned unchanged, without splitting or trimming.
    result = aRequest.getHeader("X-FORWARDED-FOR");
    if (result == null) result = aRequest.getRemoteAddr();
    return result;
  }


  /**
   * Read request properties from request (parameters).
   *
   * @param  aRequest Request object
   * @return Map of properties
   * @throws Exception in case of any error
   */
  @SuppressWarnings("rawtypes")
  public static Map<String, String> readRequestProperties(HttpServletRequest aRequest) throws Exception {
    // For a parameter sent more than once, getParameter gives only its first value, so later
    // values are lost.
    Map<String, String> properties = new HashMap<String, String>();
    Enumeration e = aRequest.getParameterNames();
    while (e.hasMoreElements()) {
      String next = (String)e.nextElement();
      properties.put(next, aRequest.getParameter(next));
    }
    return properties;
  }


  /**
   * Get job locator from request.
   *
   * @param  aRequest Request object
   * @return Job locator
   * @throws Exception in case of any error
   */
  public static JobLocator getJobLocator(HttpServletRequest aRequest) throws Exception {
    // Both parameters are required. A missing or non-numeric value makes the Long constructor
    // throw NumberFormatException.
    return new JobLocator(new Long(aRequest.getParameter("info-job-id")),
        new Long(aRequest.getParameter("job-id")));
  }


  /**
   * Get job locator from HTTP parameters.
   *
   * @param  aRequestProperties HTTP request parameters map
   * @return Job locator
   * @throws IllegalArgumentException in case of incorrect parameter value
   */
  @Nullable
  public static JobLocator getJobLocator(@Nonnull Map<String, String> aRequestProperties) {
    // An absent key and an empty value are treated alike.
    String infoJobId = aRequestProperties.getOrDefault("info-job-id", "");
    String jobId = aRequestProperties.getOrDefault("job-id", "");
    // When neither id is given, no locator is requested, and this is not an error.
    if (infoJobId.isEmpty() && jobId.isEmpty()) {
      return null;
    }

    // When only one id is given, the request is rejected. The message names the missing parameter,
    // e.g. "job-id is missing".
    if (infoJobId.isEmpty() || jobId.isEmpty()) {
      throw new IllegalArgumentException(String.format("%s is missing", jobId.isEmpty() ? "job-id" : "info-job-id"));
    }

    // Values are parsed without trimming, so " 12" fails here just as "abc" does.
    long infoJobIdValue;
    try {
      infoJobIdValue = Long.parseLong(infoJobId);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(String.format("%s is not a number (%s)", "info-job-id", infoJobId));
    }

    long jobIdValue;
    try {
      jobIdValue = Long.parseLong(jobId);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(String.format("%s is not a number (%s)", "job-id", jobId));
    }

    return new JobLocator(infoJobIdValue, jobIdValue);
  }


  /**
   * Get 'file' parameter from HTTP request.
   *
   * @param  aRequest Request object
   * @return Parameter value
   */
  @Nullable
  public static String getFileName(@Nonnull HttpServletRequest aRequest) {
    final String fileName = aRequest.getParameter("file");
    try {
      // This decodes again on top of the container's own decoding. For example, "%2520" arrives as
      // "%20" and is returned as a space, and "+" also becomes a space. A malformed escape throws
      // IllegalArgumentException, and null stays null.
      return fileName != null ? URLDecoder.decode(fileName, "UTF-8") : null;
    } catch (UnsupportedEncodingException e) {
      // never raised as UTF-8 must be supported by JVM implementation
      throw new IllegalStateException(e);
    }
  }


  /**
   * Get 'file' parameter from HTTP parameters.
   *
   * @param  aRequestProperties HTTP request parameters map
   * @return Parameter value
   */
  public static String getFileName(@Nonnull Map<String, String> aRequestProperties) {
    // Uses the same extra URL decoding as the request-based variant.
    return getEncodedProperty("file", aRequestProperties);
  }


  /**
   * Decode and return parameter.
   *
   * @param  aPropertyName Parameter name
   * @param  aRequestProperties HTTP request parameters map
   * @return Parameter value
   */
  public static String getEncodedProperty(@Nonnull String aPropertyName, @Nonnull Map<String, String> aRequestProperties) {
    // An absent key yields null. "+" and %-escapes are decoded, and a malformed escape throws
    // IllegalArgumentException.
    final String value = aRequestProperties.get(aPropertyName);
    try {
      return value != null ? URLDecoder.decode(value, "UTF-8") : null;
    } catch (UnsupportedEncodingException e) {
      // never raised as UTF-8 must be supported by JVM implementation
      throw new IllegalStateException(e);
    }
  }


  /**
   * Get action name from request.
   *
   * @param  aRequest Request object
   * @return Action name
   * @throws Exception in case of any error
   */
  public static String getAction(HttpServletRequest aRequest) throws Exception {
    return aRequest.getParameter("action");
  }


  /**
   * Get action name from HTTP parameters.
   *
   * @param  aRequestProperties HTTP request parameters map
   * @return Action name
   * @throws Exception in case of any error
   */
  public static String getAction(Map<String, String> aRequestProperties) throws Exception {
    return aRequestProperties.get("action");
  }


  /**
   * Get token from HTTP request.
   *
   * @param  aRequest Request object
   * @return Token value
   * @throws Exception in case of any error
   */
  public static String getToken(HttpServletRequest aRequest) throws Exception {
    return aRequest.getParameter("token");
  }


  /**
   * Get token from HTTP parameters.
   *
   * @param  aRequestProperties HTTP request parameters map
   * @return Token value
   * @throws Exception in case of any error
   */
  public static String getToken(Map<String, String> aRequestProperties) throws Exception {
    return aRequestProperties.get("token");
  }


  /**
   * Get target folder from HTTP parameters.
   *
   * @param  aRequestProperties HTTP request parameters map
   * @return Folder name
   */
  @Nullable
  public static String getFolderName(@Nonnull Map<String, String> aRequestProperties) {
    // With no default, an absent "folder" key yields null.
    return getFolderName(aRequestProperties, null);
  }


  /**
   * Get target folder from HTTP parameters.
   *
   * @param  aRequestProperties HTTP request parameters map
   * @param  aDefault Default value
   * @return Folder name
   */
  @Nullable
  public static String getFolderName(@Nonnull Map<String, String> aRequestProperties, @Nullable String aDefault) {
    // The default applies only when the key is absent. A key mapped to null or "" is returned as
    // it is.
    return aRequestProperties.getOrDefault("folder", aDefault);
  }


  /**
   * Get target volume file name.
   *
   * @param  aRequest Request object
   * @return Volume file name
   * @throws Exception in case of any error
   */
  public static String getVolFileName(HttpServletRequest aRequest) throws Exception {
    return aRequest.getParameter("vol");
  }


  /**
   * Check if file requires decompression.
   *
   * @param  aRequest Request object
   * @return <code>true</code> if file is compressed
   * @throws Exception in case of any error
   */
  public static boolean isCompressed(HttpServletRequest aRequest) throws Exception {
    // Only "true" in any letter case counts. An absent parameter or any other value gives false.
    return Boolean.TRUE.toString().equalsIgnoreCase(aRequest.getParameter("compressed"));
  }


  /**
   * Read data restriction parameter.
   *
   * @param  aRequest Request object
   * @return Data restriction limit in bytes (-1 if limit is not set)
   * @throws Exception in case of any error
   */
  public static long getJobDataLimit(HttpServletRequest aRequest) throws Exception {
    // -1 means no limit. It is kept when the parameter is absent, empty or only whitespace.
    long result = -1;
    String limit = aRequest.getParameter("limit");
    if (limit != null) {
      limit = limit.trim();
      if (limit.length() > 0) {
        // A non-numeric value throws NumberFormatException to the caller. Negative numbers are
        // returned unchanged.
        result = Long.parseLong(limit);
      }
    }
    return result;
  }


  /**
   * Get authentication token from HTTP Basic authentication header.
   *
   * @param aRequest Request object
   * @return Authentication token (or <code>null</code>)
   */
  public static UsernamePasswordAuthenticationToken getAuthToken(HttpServletRequest aRequest) {
    String authHeader = aRequest.getHeader("Authorization");
    if (authHeader == null) return null;
    StringTokenizer st = new StringTokenizer(authHeader);
    byte[] token = null;
    // The scheme name is matched without regard to case. If "Basic" occurs more than once, the
    // token after the last one is kept.
    while (st.hasMoreTokens()) {
      String basicFlag = st.nextToken();
      if (basicFlag.equalsIgnoreCase("Basic")) {
        token = st.nextToken().getBytes();
      }
    }
    if (token == null) return null;
    String userInfo;
    try {
      // Example: "dXNlcjpwYXNz" decodes to "user:pass".
      userInfo = new String(Base64.decodeBase64(token), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
    // The split is at the first colon, so the password may contain colons. Both parts are trimmed,
    // e.g. "bob: a:b " gives "bob" and "a:b".
    int p = userInfo.indexOf(":");
    if (p == -1) return null;
    return new UsernamePasswordAuthenticationToken(userInfo.substring(0, p).trim(), userInfo.substring(p+1).trim());
  }


  /**
   * Identify client IP address
   *
   * @param aRequest HTTP request
   * @return IP address
   */
  public static String getClientIPAddr(HttpServletRequest aRequest) {
    // Headers are tried in array order. The first non-empty value that is not "unknown" wins; if
    // none qualifies, the socket's remote address is used.
    for (String header : REQUEST_IP_HEADERS) {
      String ip = aRequest.getHeader(header);
      if (ip != null && ip.length() > 0 && !"unknown".equalsIgnoreCase(ip)) {
        return ip;
      }
    }
    return aRequest.getRemoteAddr();
  }


  /**
   * Add the Access-Control-Allow-Origin header to HTTP response.
   *
   * @param aResponse HTTP response
   * @return Set header in HTTP response
   */
  public static HttpServletResponse setAccessControlAllowOriginHeader(HttpServletResponse aResponse) {
    // The origin comes from configuration and defaults to "*". The response is returned for
    // chaining.
    aResponse.setHeader("Access-Control-Allow-Origin",
        Config.getProperty("spooler.http-service.cors.access-control-allow-origin", "*"));
    return aResponse;
  }

}
