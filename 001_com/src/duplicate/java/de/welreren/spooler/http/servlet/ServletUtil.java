/*
 * Static helpers that servlets use to read request data: named parameters, the client address,
 * Basic authentication credentials, and a permission check for showing job logs. Several parameter
 * getters come in pairs that read the same key either from the request or from the map built by
 * readRequestProperties, so parameters can be collected once and reused. Configuration lookups
 * supply the PCI mode flag and the CORS allow-origin header.
 */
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

public class ServletUtil {

	/**
	 * getClientIPAddr checks these in this order; the first non-empty value that is not "unknown"
	 * wins.
	 */
	private static final String[] REQUEST_IP_HEADERS = { "X-Forwarded-For",
		      "Proxy-Client-IP",
		      "WL-Proxy-Client-IP",
		      "HTTP_CLIENT_IP",
		      "HTTP_X_FORWARDED_FOR"
		    };

	/**
	 * Asks the security service whether the user may use the show-job-logs key from the request's
	 * address. A denial is logged and gives false; any other exception propagates.
	 */
	public static boolean isShowJobLogs(final SpoolerInt aSpooler, final HttpServletRequest aRequest, final UserDescriptor aUser
    		, final Logger aLog) throws Exception {
    	boolean result=false;
		try {
			aSpooler.getSecurityService().checkAccessByKey(
					LocalCredentialsService.VOID_PASSWORD_HASH_SERVICE, aUser
							.getUserName(), aUser.getPassword(),
							getIPAddress(aRequest), "show-job-logs");
			result = true;
		} catch (OMSSecurityExcepton e) {
			aLog.error("access denied for command-key[show-job-logs]", e);
		}
		return result;
    }
	
	
	/**
	 * Reads spooler.pci-mode.enabled from configuration, with false as the default.
	 */
	public static boolean isPCIModeEnabled(SpoolerInt aSpooler) {
		return Config.getBooleanProperty("spooler.pci-mode.enabled", false);
	}

	/**
	 * Prefers the X-FORWARDED-FOR header over the socket address. Unlike getClientIPAddr it checks
	 * only this header and accepts any non-null value, including an empty one, and a header with
	 * several hops is returned whole.
	 */
	public static String getIPAddress(final HttpServletRequest aRequest) throws Exception {
		String result=aRequest.getHeader("X-FORWARDED-FOR");
		if (result==null) {
			result = aRequest.getRemoteAddr();
		}
		return result;
	}

	/**
	 * getParameter returns only the first value, so later values of a repeated parameter are
	 * dropped.
	 */
	public static Map<String, String> readRequestProperties(final HttpServletRequest aRequest) throws Exception {
		Map<String, String> p=new HashMap<String, String>();
		Enumeration<String> params = aRequest.getParameterNames();
		while (params.hasMoreElements()) {
			String next=params.nextElement();
			p.put(next,aRequest.getParameter(next));
		}
		return p;
	}

	public static JobLocator getJobLocator(final HttpServletRequest aRequest) throws Exception {
		// new Long throws NumberFormatException for a missing or non-numeric value, so both ids
		// must be present and numeric.
		return new JobLocator(new Long(aRequest.getParameter("info-job-id"))
				, new Long(aRequest.getParameter("job-id")));
	}

	public static JobLocator getJobLocator(final Map<String, String> aRequestProperties) throws Exception {
		return new JobLocator(new Long(aRequestProperties.get("info-job-id"))
				, new Long(aRequestProperties.get("job-id")));
	}

	public static String getFileName(final HttpServletRequest aRequest) throws Exception {
		String fileName = aRequest.getParameter("file");
		// URL-decodes the file parameter as UTF-8, so "+" becomes a space; a missing parameter
		// returns null.
		return !(null == fileName) ? URLDecoder.decode(fileName, "UTF-8") : fileName;
	}

	public static String getFileName(final Map<String, String> aRequestProperties) throws Exception {
		String fileName = aRequestProperties.get("file");
		return !(null == fileName) ? URLDecoder.decode(fileName, "UTF-8") : fileName;
	}

	public static String getAction(final HttpServletRequest aRequest) throws Exception {
		return aRequest.getParameter("action");
	}

	public static String getAction(final Map<String, String> aRequestProperties) throws Exception {
		return aRequestProperties.get("action");
	}

	public static String getToken(final HttpServletRequest aRequest) throws Exception {
		return aRequest.getParameter("token");
	}

	public static String getToken(final Map<String, String> aRequestProperties) throws Exception {
		return aRequestProperties.get("token");
	}

	public static String getFolderName(final HttpServletRequest aRequest) throws Exception {
		return aRequest.getParameter("folder");
	}

	public static String getFolderName(final Map<String, String> aRequestProperties) throws Exception {
		return aRequestProperties.get("folder");
	}

	public static String getVolFileName(final HttpServletRequest aRequest) throws Exception {
		return aRequest.getParameter("vol");
	}

	public static boolean isCompressed(final HttpServletRequest aRequest) throws Exception {
		// True only for "true" in any letter case; an absent or other value gives false.
		return Boolean.TRUE.toString().equalsIgnoreCase(aRequest.getParameter("compressed"));
	}
	
	/**
	 * Returns -1 when limit is absent or blank. Spaces are trimmed, so " 500 " gives 500, and a
	 * non-numeric value throws NumberFormatException.
	 */
	public static long getJobDataLimit(final HttpServletRequest aRequest) throws Exception {
		long result = -1;
		String limit = aRequest.getParameter("limit");
		if (limit != null) {
			limit = limit.trim();
			if (limit.length() > 0) {
				result = Long.parseLong(limit);
			}
		}
		return result;
	}
	
    /**
	 * extracts auth token from request
	 * 
	 * @param aRequest
	 *            Http request
	 * @return token
	 */
	public static UsernamePasswordAuthenticationToken getAuthToken(final HttpServletRequest aRequest) {
		final String authHeader = aRequest.getHeader("Authorization");

		if (authHeader == null) {
			return null;
		}

		// Scans every whitespace-separated token for the Basic scheme, in any case, and takes the
		// token after it. If Basic appears twice the last one wins, and Basic as the final token
		// makes nextToken throw NoSuchElementException.
		final StringTokenizer st = new StringTokenizer(authHeader);
		byte[] tokenBytes = null;
		while (st.hasMoreTokens()) {
			final String basic = st.nextToken();
			if (basic.equalsIgnoreCase("Basic")) {
				tokenBytes = st.nextToken().getBytes();
			}
		}
		
		if (tokenBytes == null) {
			return null;
		}

		String credentials;
		try {
			credentials = new String(Base64.decodeBase64(tokenBytes), "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			return null;
		}
		// Splits at the first colon so the password may contain colons; both parts are trimmed,
		// e.g. "bob : a:b" gives user "bob" and password "a:b". Credentials without a colon give
		// null.
		final int p = credentials.indexOf(":");
		if (p == -1) {
			return null;
		}

		return new UsernamePasswordAuthenticationToken(credentials.substring(0,
				p).trim(), credentials.substring(p + 1).trim());
	}

	
	public static String getClientIPAddr(final HttpServletRequest aRequest) {
		    String ip;
		    for (final String header : REQUEST_IP_HEADERS) {
		      ip = aRequest.getHeader(header);
		      if (ip != null && ip.length() > 0 && !"unknown".equalsIgnoreCase(ip)) {
		        return ip;
		      }
		    }
		    return aRequest.getRemoteAddr();
	}

	public static HttpServletResponse setAccessControlAllowOriginHeader(final HttpServletResponse aResponse) {
		// "*" is passed as the default when the property is unset.
		aResponse.setHeader("Access-Control-Allow-Origin", Config.getProperty("spooler.http-service.cors.access-control-allow-origin", "*"));
		return aResponse;
	}
}
