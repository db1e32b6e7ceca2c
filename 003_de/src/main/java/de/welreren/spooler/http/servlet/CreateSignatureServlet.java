/*
 * Issues a signature for the request's own parameters. Only GET is served: the caller must be
 * authenticated and pass the "create-signature" access check, after which the signature service
 * builds a token from the parameters and its signature with header is written inside a signature
 * tag. Headers keep the answer out of caches.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.Spooler;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

public class CreateSignatureServlet extends RestServlet {

  private static final long serialVersionUID = 1L;

  private static final String TAG_NAME = "signature";

  @Override
  protected boolean isResourceRequiresSignature() {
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

    UsernamePasswordAuthenticationToken authToken = ServletUtil.getAuthToken(request);
    if (authToken == null) {
      // Missing credentials give 401; a failed access check gives 403 with the security service's
      // message.
      throw new UnauthorizedException("authorization required for this request");
    }

    String userName = authToken.getName();
    try {
      getSpooler().getSecurityService().checkAccessByKey(userName, (String) authToken.getCredentials(), ServletUtil.getClientIPAddr(request), "create-signature");
    } catch (Exception e) {
      throw new ForbiddenException(e.getMessage());
    }

    openTag(writer, TAG_NAME);
    writer.write(Spooler.getSpoolerInstance().getSignatureService().getToken(getParameters(request)).getSignatureWithHeader());
    closeTag(writer, TAG_NAME);
  }

  private Map<String, String> getParameters(HttpServletRequest request) {
    Map<String, String[]> requestParams = request.getParameterMap();
    Map<String, String> result = new HashMap<String, String>();
    for (Map.Entry<String, String[]> entry : requestParams.entrySet()) {
      // A parameter given more than once is joined into one value: a=1&a=2 becomes "1, 2".
      result.put(entry.getKey(), StringUtils.join(entry.getValue(), ", "));
    }
    return result;
  }
}
