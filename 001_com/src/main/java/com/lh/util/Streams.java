/*
 * Small stream helpers: closing a stream while swallowing any error, and copying every character
 * from a reader to a writer in 64 KB chunks.
 */
package com.lh.util;

import java.io.Closeable;
import java.io.Reader;
import java.io.Writer;

public class Streams {
	public static int KB_64 = 64 * 1024; // 64 * KB

	public static void closeSilently(Closeable aCloseable) {
		if (aCloseable != null) {
			try {
				aCloseable.close();
			} catch (Throwable e) {
				// Ignore error
			}
		}
	}

	/**
	 * Neither stream is flushed or closed here, so the caller must close both.
	 */
	public static void copy(Reader aReader, Writer aWriter) throws Exception {
		char[] buffer = new char[KB_64];
		int len;
		while ((len = aReader.read(buffer)) >= 0) {
			aWriter.write(buffer, 0, len);
		}
	}

}
