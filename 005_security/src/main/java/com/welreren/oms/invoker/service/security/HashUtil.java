/*
 * Static helpers that hash text or bytes, or derive a key from text, and return the result as
 * lowercase hex or Base64. The two md5 overloads return different formats: the String form returns
 * Base64 and the byte-array form returns hex.
 */
package com.welreren.oms.invoker.service.security;

import de.rtner.security.auth.spi.PBKDF2Engine;
import de.rtner.security.auth.spi.PBKDF2Parameters;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;

public class HashUtil {
    private static final int PBKDF2_ITERATIONS = 1000;
    private static final byte[] PBKDF2_DEFAULT_SALT = new byte[]{0};
    
    public static String hex (byte[] aArray) {
        // iterate over all bytes in the array
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < aArray.length; ++i) {
            // OR-ing with 0x100 forces three hex digits, so substring(1,3) keeps a leading zero.
            // For example, byte 0x0A becomes 0x10A, giving "10a" and then "0a"; byte -1 masks to
            // 0xFF, giving "1ff" and then "ff".
            sb.append(Integer.toHexString((aArray[i] & 0xFF) | 0x100).toLowerCase().substring(1,3));
        }
        return sb.toString();
    }
    
    public static String base64(byte[] aArray) throws Exception {
        return new String(Base64.encodeBase64(aArray), "UTF-8");
    }
    
    public static String md5(String aString) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(aString.getBytes("UTF-8"));
        return base64(md.digest());
    }
    
    public static String md5(byte[] aData) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(aData);
        return hex(md.digest());
    }
    
    public static String md5Hex(String aString) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(aString.getBytes("UTF-8"));
        return hex(md.digest());
    }
    
    public static String sha(String aString) throws Exception {
        // The JDK resolves "SHA" to SHA-1, so the digest is 20 bytes, which is 28 Base64
        // characters.
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(aString.getBytes("UTF-8"));
        return base64(md.digest());
    }
    
    public static String pbkdf2Hex(String aString, String aSalt, int aKeyLength) throws Exception {
        // With no salt, the derivation uses the single zero byte. The key length is counted in
        // bytes, so a length of 16 yields 32 hex characters.
        PBKDF2Parameters p = new PBKDF2Parameters("HmacSHA1", "UTF-8", aSalt != null ? aSalt.getBytes("UTF-8") : PBKDF2_DEFAULT_SALT, PBKDF2_ITERATIONS);
        PBKDF2Engine e = new PBKDF2Engine(p);
        return hex(e.deriveKey(aString, aKeyLength));
    }
}
