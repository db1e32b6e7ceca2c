/*
 * String constants for HTTP(S) servlet paths and query URIs. They cover context paths, protocol
 * names, the separators used to assemble a query, and parameter key names. For example, QUERY +
 * JOB_ID + IS + "42" + AND + FORMAT + IS + "pdf" yields "?job-id=42&fmt=pdf".
 */
package de.welreren.spooler.http;

public class HTTPConstants {

  // -- Servlet context section -------------------------------------------------------------------

  // prefix for all http(s) contexts
  public static final String SERVLET_CONTEXT = "/oms";

  // spooler description context for provisioning
  public static final String SPOOLER_INFO_CONTEXT = "/spooler-info";
  public static final String OMS2OMS_CONTEXT = "/oms2oms";
  /**
   * Built from a copy of SERVLET_CONTEXT's literal rather than a reference to it, so any change to
   * that prefix has to be repeated here.
   */
  public static final String WEBSOCKET_CONTEXT = "/oms" + "/websocket"; // SERVLET_CONTEXT + ...
  public static final String WEBSOCKET_SERVLET_CONTEXT = "/websocket" + "/*";

  public static final String HTTP_PROTOCOL = "http";
  public static final String HTTPS_PROTOCOL = "https";

  // -- URI construction --------------------------------------------------------------------------

  public static final String QUERY = "?";
  public static final String IS = "=";
  public static final String AND = "&";
  /**
   * Charset name in the form java.net.URLEncoder.encode takes as its encoding argument.
   */
  public static final String UTF8_ENCODING = "UTF-8";

  // -- URI parameter keys ------------------------------------------------------------------------

  public static final String TRUE = "true";
  public static final String LIMIT = "limit";
  public static final String FROM = "from";
  public static final String TO = "to";
  public static final String LOCATORS = "locators";
  public static final String FORMAT = "fmt";
  public static final String INFO_JOB_ID = "info-job-id";
  public static final String JOB_ID = "job-id";
  public static final String FILTER = "filter";
  public static final String VOL_FILE = "vol";
  public static final String FILE = "file";
  public static final String FOLDER = "folder";
  public static final String ACTION = "action";
  public static final String TOKEN = "token";
  public static final String USER = "user";
  public static final String USER_ID = "user-id";
  public static final String PASSWORD = "password";
  public static final String EXPIRED = "expired";
  public static final String COMPRESSED = "compressed";
  public static final String MESSAGE = "message";
  public static final String SESSION_ID = "session-id";
  public static final String SIGNATURE = "signature";

}
