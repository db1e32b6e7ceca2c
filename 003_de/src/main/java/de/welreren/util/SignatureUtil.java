/*
 * Computes an MD5 hex signature over a map's entries plus a key string, and checks a given
 * signature against it.
 */
package de.welreren.util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 	Hilfsmittel zum Erzeugen und Prüfen von MD5-Signaturen über Properties und einen Schlüssel
 */
public class SignatureUtil
{
	public static String sign(Map<String, String> aProperties, String aKey) throws Exception
	{
		if ( aProperties == null )
			throw new Exception("illegal null-properties");
		
		List<String> keys = new ArrayList<String>(aProperties.keySet());
		// Sorting the keys makes the result independent of the map's iteration order.
		Collections.sort(keys);
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (String key : keys) 
		{
			// Each key's bytes are fed directly followed by its value's bytes. A null value throws
			// NullPointerException.
			md.update(key.getBytes("UTF-8"));
			md.update((aProperties.get(key)).getBytes("UTF-8"));
		}
		md.update(aKey.getBytes("UTF-8"));
		
		return HashUtil.hex(md.digest());
	}
	
	public static void verify(Map<String, String> aProperties, String aKey, String aSignature) throws Exception
	{
		if ( aProperties == null )
			throw new Exception("illegal null-properties");
		
		// Recomputes the signature and throws on any mismatch rather than returning a flag.
		if (!sign(aProperties, aKey).equals(aSignature))
			throw new Exception("invalid signature["+aSignature+"]");
	}
}
