/*
 * Signs token data with an HMAC keyed by a shared secret, and encrypts strings with AES under a
 * key derived from the same secret. getToken stamps this service's algorithm into a copy of the
 * header and passes it to SignedToken.create, which serializes both maps and calls back into
 * getSignature. verify rebuilds a token from the data plus a received header-and-signature string.
 * Every call reads the secret and algorithm fields, so the setters should run before any tokens
 * are issued or checked.
 */
package com.welreren.oms.invoker.service.security;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class HmacSignatureService implements SecureSignatureService {
    private static final String HEADER_KEY_ALGORITHM = "algorithm";
    
    private String hmacAlgorithm = "HmacSHA256";
    /**
     * The secret is used in two ways: as raw HMAC key bytes, and through MD5 as the AES key.
     * Changing it invalidates earlier signatures and ciphertexts.
     */
    private String tokenKey = "TOKEN_KEY_PLACEHOLDER";
    
    public void setTokenKey(String aTokenKey) {
        tokenKey = aTokenKey;
    }
    
    public void setAlgorithm(String aHmacAlgorithm) {
        hmacAlgorithm = aHmacAlgorithm;
    }

    @Override
    public SignedToken getToken(Map<String, ? extends Object> aHeader, Map<String, ? extends Object> aData) throws Exception {
        String algorithm = (String)aHeader.get(HEADER_KEY_ALGORITHM);
        
        if (algorithm != null) {
            // A header may leave out the algorithm, but a header that names a different one is
            // rejected rather than overridden.
            if (!algorithm.equals(hmacAlgorithm)) {
                throw new IllegalArgumentException("header contains encryption algorithm["+algorithm +"]"
                        + ", header should contain no algorithm or this service algorithm[" + hmacAlgorithm + "]");
            }
        }
        // Copying the header leaves the caller's map untouched while the algorithm entry is added.
        Map<String, Object> header = new HashMap<String, Object>(aHeader);
        header.put(HEADER_KEY_ALGORITHM, hmacAlgorithm);
        return SignedToken.create(header, aData, this);
    }

    @Override
    public SignedToken getToken(Map<String, ? extends Object> aData) throws Exception {
        return getToken(new HashMap(), aData);
    }

    @Override
    public boolean verify(Map<String, ? extends Object> aData, String aUrlSafeSignatureWithHeader) {
        SignedToken token = null;
        // Any failure, from a malformed string to a mismatched signature, is reported as false
        // instead of being thrown.
        try {
            token = SignedToken.create(aData, aUrlSafeSignatureWithHeader, this);
        } catch (Exception e) {
            
        }
        return token != null;
    }

    @Override
    public String encryptToBase64(String aData) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // MD5 output is always 16 bytes, which gives an AES-128 key; decryptFromBase64 derives the
        // key the same way.
        byte[] keyBytes = md.digest(tokenKey.getBytes("UTF-8"));
        SecretKeySpec aesKey = new SecretKeySpec(keyBytes, "AES");
        
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey); 
        byte[] encrypted = cipher.doFinal(aData.getBytes("UTF-8"));
        return new String(Base64.encodeBase64(encrypted));
    }

    @Override
    public String decryptFromBase64(String aDataString) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] keyBytes = md.digest(tokenKey.getBytes("UTF-8"));
        SecretKeySpec aesKey = new SecretKeySpec(keyBytes, "AES");
        
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, aesKey);
        return new String(cipher.doFinal(Base64.decodeBase64(aDataString.getBytes())));
    }
    
    @Override
    public String getSignature(Map<String, ? extends Object> aHeader, String aData) throws Exception {
        String algorithm = (String)aHeader.get(HEADER_KEY_ALGORITHM);
        if (algorithm == null) {
            throw new IllegalArgumentException("header should contain encryption algorithm");
        }
        // The algorithm comes from the header, so re-signing a decoded header reproduces the
        // algorithm the token was issued with.
        SecretKeySpec secretKey = new SecretKeySpec(tokenKey.getBytes("UTF-8"), algorithm);
        Mac mac = Mac.getInstance(algorithm);
        mac.init(secretKey);
        byte[] hmacData = mac.doFinal(aData.getBytes("UTF-8"));
        // The result is standard Base64 and may contain +, / or =; SignedToken maps these to
        // URL-safe characters.
        return new String(Base64.encodeBase64(hmacData));
    }
}
