/*
 * Reads a URL's content into memory up to a byte limit, and can decode the bytes into a String
 * through ConverterUtil. The one-argument forms use a 65536-byte limit. The byte reader opens and
 * connects the connection, copies the stream one byte at a time, and closes both streams on every
 * exit path.
 */
package com.welreren.oms.datatype.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class URLUtil {
    private static final long DEFAULT_MAX_SIZE = 65536L;

    public static byte[] readBytesFromURL(URL aURL) throws Exception {
        return readBytesFromURL(aURL, DEFAULT_MAX_SIZE);
    }

    public static byte[] readBytesFromURL(URL aURL, long aMaxSize) throws Exception {
        if (aURL == null) {
            throw new RuntimeException("no Url");
        }
        ByteArrayOutputStream byteArrayOutStream = null;
        InputStream inputStream = null;
        try {
            byteArrayOutStream = new ByteArrayOutputStream();

            URLConnection connection = aURL.openConnection();
            connection.connect();
            inputStream = connection.getInputStream();

            int b;
            long counter = 0L;
            // Each read() call returns one byte, and no buffering layer is added.
            while ((b = inputStream.read()) != -1) {
                // a negative max size means no limit
                if (aMaxSize >= 0L) {
                    // counter is compared before it is incremented, so exactly aMaxSize bytes are
                    // kept. With a limit of 2, the third byte read triggers the break and is
                    // dropped. A limit of 0 returns an empty array.
                    if (aMaxSize <= counter++)
                        break;
                }

                byteArrayOutStream.write(b);
            }
            return byteArrayOutStream.toByteArray();
        } finally {
            // inputStream is still null if opening or connecting failed. The exception that close
            // then throws is swallowed, so the original exception propagates.
            try {
                inputStream.close();
            } catch (Throwable ignore) {
            }

            try {
                byteArrayOutStream.close();
            } catch (Throwable thr) {
            }
        }
    }

    public static String readStringFromURL(URL aURL) throws Exception {
        return readStringFromURL(aURL, DEFAULT_MAX_SIZE);
    }

    public static String readStringFromURL(URL aURL, long aMaxSize) throws Exception {
        byte[] b = readBytesFromURL(aURL, aMaxSize);
        // The converter decodes the whole array, so the result covers at most aMaxSize bytes.
        return ConverterUtil.convert(b, b.length);
    }
}
