/*
 * The contract for issuing and checking signed tokens over string-keyed maps. It also covers
 * producing the signature for a header and its serialized data, and encrypting or decrypting
 * strings as Base64 text.
 */
package com.welreren.oms.invoker.service.security;

import java.util.Map;

public interface SecureSignatureService {

    SignedToken getToken(Map<String, ? extends Object> aData) throws Exception;
    
    SignedToken getToken(Map<String, ? extends Object> aHeader, Map<String, ? extends Object> aData) throws Exception;
    
    boolean verify(Map<String, ? extends Object> aData, String aUrlSafeSignatureWithHeader) throws Exception;
    
    String getSignature(Map<String, ? extends Object> aHeader, String aData) throws Exception;
    
    String encryptToBase64(String aData) throws Exception;
    
    String decryptFromBase64(String aDataString) throws Exception;
    
}
