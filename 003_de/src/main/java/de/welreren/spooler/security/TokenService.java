/*
 * Creates and reads signed tokens that carry a string map of parameters, with an optional
 * expiration time in the token header. Tokens are signed and parsed through a
 * SecureSignatureService, which is HMAC-based by default and can be replaced through the setter.
 * The same service instance must be used for both creating and parsing a token.
 */
package de.welreren.spooler.security;

import com.welreren.oms.invoker.service.security.HmacSignatureService;
import com.welreren.oms.invoker.service.security.SecureSignatureService;
import com.welreren.oms.invoker.service.security.SignedToken;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TokenService {

    public static final long DEFAULT_EXPIRATION = 3600; // seconds, 3600 = 1 hour

    private static final String HEADER_KEY_EXPIRATION = "EXPIRATION";

    /**
     * Stored in milliseconds. The default of 3600 seconds becomes 3,600,000 ms.
     */
    private long expirationTimeout = DEFAULT_EXPIRATION * 1000L; // to milliseconds

    private SecureSignatureService signatureService;

    public TokenService() {
        signatureService = new HmacSignatureService();
    }

    /**
     * The argument is in seconds and is converted to milliseconds here, so passing 60 sets a
     * one-minute lifetime.
     */
    public void setExpirationTimeout(long aExpirationTimeout) {
        expirationTimeout = aExpirationTimeout * 1000L;
    }

    public void setSignatureService(SecureSignatureService aSignatureService) {
        signatureService = aSignatureService;
    }

    /**
     * The header is left empty, so the token carries no EXPIRATION entry.
     */
    public String paramsToNonExpirableToken(Map<String, String> aParams) throws Exception {
        return createToken(new HashMap<>(), aParams);
    }
    
    public String paramsToToken(Map<String, String> aParams) throws Exception {
        Map<String, String> header = new HashMap<>();
        // The header stores an absolute deadline in epoch milliseconds, computed as the current
        // time plus the timeout. With the default, a token issued at time T expires at T +
        // 3,600,000.
        header.put(HEADER_KEY_EXPIRATION, String.valueOf(new Date().getTime() + expirationTimeout));
        return createToken(header, aParams);
    }

    private String createToken(Map<String, String> aHeader, Map<String, ? extends Object> aParams) throws Exception {
        return signatureService.getToken(aHeader, aParams).toString();
    }

    /**
     * Parsing uses the current signature service, so a token signed by a service that has since
     * been replaced may not parse.
     */
    public Map<String, ? extends Object> tokenToParams(String aTokenString) throws Exception {
        SignedToken token = SignedToken.parse(aTokenString, signatureService);
        return token.getDataAsMap();
    }

}
