package com.welreren.oms.datatype.variableparser;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Skips a UTF-8 byte order mark (EF BB BF) at the start of a stream, so an xml parser sees the
 * xml declaration first. Any other start is handed on unchanged (UTF-16 marks are left to the
 * parser, which needs them to detect the encoding).
 */
public class BOMCheck {

	private static final int[] UTF8_BOM = { 0xEF, 0xBB, 0xBF };

	private BOMCheck() {
	}

	public static InputStream getInputStream(InputStream aIn) throws IOException {
		// The pushback buffer holds exactly three bytes, enough to return a short or non-BOM
		// start.
		PushbackInputStream in = new PushbackInputStream(aIn, UTF8_BOM.length);
		byte[] start = new byte[UTF8_BOM.length];
		int read = 0;
		int n;
		// Loops because one read may return fewer bytes than asked; it stops after three bytes or
		// at end of stream.
		while (read < start.length && (n = in.read(start, read, start.length - read)) > 0) {
			read += n;
		}
		boolean bom = read == UTF8_BOM.length;
		for (int i = 0; bom && i < UTF8_BOM.length; i++) {
			bom = (start[i] & 0xFF) == UTF8_BOM[i];
		}
		// Bytes that are not a BOM are pushed back, so the caller reads from the first byte; a BOM
		// stays consumed.
		if (!bom && read > 0) {
			in.unread(start, 0, read);
		}
		return in;
	}
}
