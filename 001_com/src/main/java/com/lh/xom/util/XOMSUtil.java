package com.lh.xom.util;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

import de.welreren.util.SleepUtil;

/**
 * Helpers of the XOM server: sleeping, SAP names and state texts, fixed-width numbers and the
 * encoding of passwords and values kept in the XOM configuration.
 */
public class XOMSUtil {

    /** the result of dec: the decoded text and whether the stored value was invalid */
    public static class DecodeResult {
        public final String result;
        public final boolean invalid;

        public DecodeResult(String aResult, boolean aInvalid) {
            result = aResult;
            invalid = aInvalid;
        }
    }

    /** @return true if the controller interrupted the sleep of aSeconds seconds */
    public static boolean sleep(int aSeconds, InterruptController aInterruptController) {
        return SleepUtil.sleep(aSeconds, aInterruptController);
    }

    /** @return true if the controller interrupted the sleep of aCount times aSleepUnit ms */
    public static boolean sleep(int aCount, int aSleepUnit, InterruptController aInterruptController) {
        return SleepUtil.sleep(aCount, aSleepUnit, aInterruptController);
    }

    /** waits in steps of aSleepUnit ms until the controller says so */
    public static void wait(int aSleepUnit, InterruptController aInterruptController, boolean aExitOnSleepException) {
        SleepUtil.wait(aSleepUnit, aInterruptController, aExitOnSleepException);
    }

    /**
     * Counts the entries equal to aValue. Null entries are skipped, and an empty collection gives
     * 0.
     */
    public static int getOccurrences(Collection<Integer> aValues, int aValue) {
        int count = 0;
        for (Integer next : aValues) {
            if (next != null && next.intValue() == aValue) {
                count++;
            }
        }
        return count;
    }

    /**
     * Splits a SAP name <host>_<SID>_<sysno>[_<client>], or a line of sap_server.cfg
     * <SID> <host>_<sysno> M_<client> (as XOMSConnectionStorage stores it), into
     * { <host>_<sysno>, <SID>, <client or ""> }.
     */
    public static String[] parseSapName(String aSapName) throws Exception {
        String[] words = aSapName.trim().split("\\s+");
        // The sap_server.cfg line form is tried first. It needs three blank-separated words, a
        // second word with '_' after its first character and a third word starting with "M_".
        // Example: "ABC host_00 M_100" gives { host_00, ABC, 100 }.
        if (words.length == 3 && words[1].indexOf('_') > 0 && words[2].startsWith("M_")) {
            return new String[] { words[1], words[0], words[2].substring(2) };
        }
        // The limit of 4 keeps any further underscores inside the client: "host_ABC_00_1_2" gives
        // { host_00, ABC, 1_2 }.
        String[] parts = aSapName.trim().split("_", 4);
        if (parts.length < 3 || parts[0].length() == 0 || parts[1].length() == 0 || parts[2].length() == 0) {
            throw new Exception("invalid SAP name [" + aSapName + "], expected <host>_<SID>_<sysno>[_<client>]");
        }
        return new String[] { parts[0] + "_" + parts[2], parts[1], parts.length > 3 ? parts[3] : "" };
    }

    /**
     * a state text as SAP reads it: one field of the answer line, its blanks escaped with a
     * backslash, ended by a line feed (the line of a state text with several lines is its last one)
     */
    public static String toSAPEscapedState(String aState) {
        // Only the text after the last line feed is kept and carriage returns are dropped, so
        // "a\r\nb c" becomes "b\ c" followed by a line feed.
        String state = aState.substring(aState.lastIndexOf('\n') + 1).replace("\r", "");
        return state.replace(" ", "\\ ") + "\n";
    }

    public static char booleanToChar(boolean aValue) {
        return aValue ? 'X' : '-';
    }

    public static String formatLeftFilled(String aText, int aWidth, char aFill) {
        StringBuilder sb = new StringBuilder(aWidth);
        // A text as long as aWidth or longer comes back unchanged and is never cut: ("7", 3, '0')
        // gives "007".
        for (int i = aText.length(); i < aWidth; i++) {
            sb.append(aFill);
        }
        return sb.append(aText).toString();
    }

    /** drops the characters XML 1.0 does not allow */
    public static String filterInvalidXMLChars(String aText) {
        StringBuilder sb = new StringBuilder(aText.length());
        for (int i = 0; i < aText.length(); i++) {
            char c = aText.charAt(i);
            if (com.lh.util.XmlDocument.isXmlChar(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** encodes a value for the XOM configuration file (hex of its UTF-8 bytes) */
    public static String enc(String aValue) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to 0..255, so a negative byte still prints as two digits: "é"
            // gives "c3a9".
            for (byte b : aValue.getBytes("UTF-8")) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes a value written by enc. A value that is no such encoding is invalid: it is then taken
     * as it stands where aPlainAllowed, else as "".
     */
    public static DecodeResult dec(String aEncoded, boolean aPlainAllowed, boolean aInvalid) {
        // Any even number of hex digits in either case counts as an encoding, so a plain value
        // that happens to look like one, such as "cafe", is decoded too.
        if (aEncoded.length() % 2 == 0 && aEncoded.matches("[0-9a-fA-F]*")) {
            byte[] bytes = new byte[aEncoded.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(aEncoded.substring(2 * i, 2 * i + 2), 16);
            }
            try {
                // aInvalid passes through unchanged, so a successful decode never clears a flag
                // the caller already set.
                return new DecodeResult(new String(bytes, "UTF-8"), aInvalid);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        // Here the result is always marked invalid, whatever aInvalid says.
        return new DecodeResult(aPlainAllowed ? aEncoded : "", true);
    }
}
