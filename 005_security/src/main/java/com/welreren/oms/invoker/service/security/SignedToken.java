/*
 * Holds a token made of a Base64 JSON header, a Base64 JSON data part and an HMAC signature over
 * both. Creating a token serializes the maps and has the signature service sign the header and
 * data strings joined with no separator. Parsing or checking splits a received string on dots and
 * recomputes the signature for comparison. Verification depends on Base64MapUtil producing
 * identical bytes when a decoded map is re-encoded.
 */
package com.welreren.oms.invoker.service.security;

import java.util.Map;

public class SignedToken {
    private static final String ENCODING = "UTF-8";
    private final String header;
    private final String data;
    private final String signature;
    private final Map<String, ? extends Object> headerMap;
    private final Map<String, ? extends Object> dataMap;
    
    private SignedToken(Map<String, ? extends Object> aHeaderMap, String aHeader, Map<String, ? extends Object> aDataMap, String aData, String aSignature) {
        header = aHeader;
        headerMap = aHeaderMap;
        data = aData;
        dataMap = aDataMap;
        signature = aSignature;
    }
    
    public String getSignatureWithHeader() {
        // Standard Base64 never contains a dot, so the dot reliably separates the parts both
        // before and after the URL-safe mapping.
        return toUrlSafeBase64(new StringBuilder(header).append(".").append(signature).toString());
    }
    
    @Override
    public String toString() {
        return toUrlSafeBase64(new StringBuilder(header).append(".").append(data).append(".").append(signature).toString());
    }
    
    public Map<String, ? extends Object> getHeaderAsMap() {
        return headerMap;
    }
    
    public Map<String, ? extends Object> getDataAsMap() {
        return dataMap;
    }
    
    public static SignedToken create(Map<String, ? extends Object> aHeaderMap, Map<String, ? extends Object> aDataMap, SecureSignatureService aSignatureService) throws Exception {
        String headerStr = new String(Base64MapUtil.mapToBase64(aHeaderMap));
        String dataStr = new String(Base64MapUtil.mapToBase64(aDataMap));
        String stringToSign = headerStr + dataStr;
        // The service reads the algorithm from this header map, so the header must already carry
        // it.
        String signature = aSignatureService.getSignature(aHeaderMap, stringToSign);
        return new SignedToken(aHeaderMap, headerStr, aDataMap, dataStr, signature);
    }

    public static SignedToken create(Map<String, ? extends Object> aDataMap, String aSignatureWithHeader, SecureSignatureService aSignatureService) throws Exception {
        // The expected form is header.signature; the caller supplies the data, which the string
        // does not carry.
        String[] parts = fromUrlSafeBase64(aSignatureWithHeader).split("\\.");
        if (parts.length != 2) {
            throw new IllegalArgumentException("incorrect signature with header");
        }
        Map<String, ? extends Object> headerMap = Base64MapUtil.base64ToMap(parts[0].getBytes(ENCODING));
        SignedToken token = create(headerMap, aDataMap, aSignatureService);
        // The comparison uses the URL-safe form, so the input must match byte for byte, including
        // the $ padding.
        if (!token.getSignatureWithHeader().equals(aSignatureWithHeader)) {
            throw new IllegalArgumentException("incorrect signature");
        }
        return token;
    }
    
    public static SignedToken parse(String aTokenString, SecureSignatureService aSignatureService) throws Exception {
        // The expected form is header.data.signature; both map parts are decoded and then signed
        // again.
        String[] parts = fromUrlSafeBase64(aTokenString).split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("token must have header, data and signature parts");
        }
        Map<String, ? extends Object> headerMap = Base64MapUtil.base64ToMap(parts[0].getBytes(ENCODING));
        Map<String, ? extends Object> dataMap = Base64MapUtil.base64ToMap(parts[1].getBytes(ENCODING));
        String signature = parts[2];
       
        //re-create to verify signature
        SignedToken token = create(headerMap, dataMap, aSignatureService);
        
        // The comparison uses standard Base64, because the whole input was mapped back before
        // splitting.
        if (!token.signature.equals(signature)) {
            throw new IllegalArgumentException("incorrect signature in token");
        }
        return token;        
    }
    
    private static String toUrlSafeBase64(String aUrlNonSafeBase64String) {
        // + becomes -, / becomes _ and = becomes $; fromUrlSafeBase64 reverses each mapping.
        return aUrlNonSafeBase64String.replace("+", "-")
                .replace("/", "_")
                .replace("=", "$");
    }
    
    private static String fromUrlSafeBase64(String aUrlSafeBase64String) {
        return aUrlSafeBase64String.replace("-", "+")
                .replace("_", "/")
                .replace("$", "=");
    }
}
