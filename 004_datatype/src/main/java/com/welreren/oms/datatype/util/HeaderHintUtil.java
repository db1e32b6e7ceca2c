/*
 * Fetches the first 2048 bytes of a URL as a header sample, and returns null for a null URL or for
 * any read failure.
 */
package com.welreren.oms.datatype.util;

import java.net.URL;

public class HeaderHintUtil {
    private static final long DEFAULT_HEADER_SIZE = 2048L;

    public static byte[] getHeaderHint(URL aURL) {
        if (aURL == null) return null;
        try {
            return URLUtil.readBytesFromURL(aURL, DEFAULT_HEADER_SIZE);
        } catch (Exception e) {
            return null;
        }
    }
}
