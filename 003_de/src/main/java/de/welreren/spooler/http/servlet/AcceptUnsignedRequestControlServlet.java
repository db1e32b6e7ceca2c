/*
 * Lets callers read and change the configuration flag that makes AbstractHttpServlet accept
 * requests without a signature. GET takes no parameters and returns the current flag inside an
 * accept-unsigned-request tag. POST needs an authenticated user with the matching access key,
 * writes the new value into the shared configuration properties, logs the change with the user's
 * name and returns the value now in effect. The change applies at once to every servlet that
 * checks the flag.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.Config;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

public class AcceptUnsignedRequestControlServlet extends RestServlet {

  private static final long serialVersionUID = 1L;

  private static final String CONFIG_PROPERTY = "spooler.http-service.accept-unsigned-request";

  private static final String TAG_NAME = "accept-unsigned-request";

  private final Logger log = Logger.getLogger("spooler.http.accept-unsigned-request-servlet");

  @Override
  protected boolean isResourceRequiresSignature() {
    // This resource itself never needs a signature, so it can still be reached while signed
    // requests are enforced.
    return false;
  }

  @Override
  protected boolean isResourceHiddenInPCIMode() {
    return false;
  }

  @Override
  protected void serveGetRequest(PrintWriter writer, HttpServletRequest request, HttpServletResponse response) throws Exception {
    response.setHeader("Cache-Control", "no-store");
    response.setHeader("Pragma", "no-cache");
    response.setDateHeader("Expires", 0);

    List<String> params = getCommands(request);
    // Any parameter on a GET is rejected; only a POST can change the value.
    if (params.size() != 0) {
      throw new BadRequestException("this request requires no parameters");
    }

    writeProperty(writer);
  }

  @Override
  protected void servePostRequest(PrintWriter writer, HttpServletRequest request, HttpServletResponse response) throws Exception {
    UsernamePasswordAuthenticationToken authToken = ServletUtil.getAuthToken(request);
    // No credentials gives 401; credentials without the required access give 403 below.
    if (authToken == null) {
      throw new UnauthorizedException("authorization required for this request");
    }

    String userName = authToken.getName();
    try {
      getSpooler().getSecurityService().checkAccessByKey(userName, (String) authToken.getCredentials(), ServletUtil.getClientIPAddr(request), "control-accept-unsigned-request");
    } catch (Exception e) {
      throw new ForbiddenException(e.getMessage());
    }

    boolean oldValue = Config.getBooleanProperty(CONFIG_PROPERTY);
    // Stores the validated string "true" or "false" in the shared properties; the log line reads
    // the value back after the change.
    Config.getProperties().put(CONFIG_PROPERTY, getPropertyValue(request));
    StringBuilder sb = new StringBuilder("property[").append(CONFIG_PROPERTY).append("] has been changed by").append(" user[").append(userName).append("]: [").append(oldValue).append(" -> ").append(Config.getBooleanProperty(CONFIG_PROPERTY)).append("]");

    log.info(sb.toString());

    writeProperty(writer);
  }

  /**
   * @param request current request
   * @return String boolean value (actually can be 'true' or 'false', typed as String)
   * @throws BadRequestException if there's unsuitable value in http request
   */
  private String getPropertyValue(HttpServletRequest request) throws BadRequestException {
    List<String> params = getCommands(request);
    if (params.size() != 1) {
      throw new BadRequestException("this request requires exactly one parameter");
    }
    // Lower-casing accepts "TRUE" or "False" and stores the canonical form; values such as "yes"
    // or "1" give a 400.
    String value = params.get(0).toLowerCase();
    if (!"true".equals(value) && !"false".equals(value)) {
      throw new BadRequestException("this request requires parameter" + " value to be 'true' or 'false'");
    }
    return value;
  }

  private static void writeProperty(PrintWriter writer) {
    openTag(writer, TAG_NAME);
    writer.write(String.valueOf(Config.getBooleanProperty(CONFIG_PROPERTY)));
    closeTag(writer, TAG_NAME);
  }
}
