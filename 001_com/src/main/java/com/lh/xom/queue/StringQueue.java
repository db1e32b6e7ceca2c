package com.lh.xom.queue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A byte buffer for the XOM messages and files, one byte a character (ISO-8859-1). getBytes()
 * hands out the buffer itself, so a stream can read straight into it (then setLength). Text is
 * appended (also filled to a width, line by line and as SAP state text) and read back token by
 * token (getNext) or split at a separator.
 */
public class StringQueue {
    private static final String CHARSET = "ISO-8859-1";

    private byte[] buffer;
    private int length;
    /** read position of getNext/hasNext */
    private int next;

    public StringQueue() {
        this(16);
    }

    public StringQueue(int aCapacity) {
        // A negative capacity becomes 0; ensureCapacity still grows to the needed size.
        buffer = new byte[Math.max(aCapacity, 0)];
    }

    public StringQueue(CharSequence aText) {
        this(aText.length() + 16);
        append(aText.toString());
    }

    public void ensureCapacity(int aCapacity) {
        if (aCapacity > buffer.length) {
            // Grows to at least double, so repeated appends copy rarely.
            buffer = Arrays.copyOf(buffer, Math.max(aCapacity, buffer.length * 2));
        }
    }

    public StringQueue append(String aText) {
        // null appends the four characters "null".
        String text = String.valueOf(aText);
        ensureCapacity(length + text.length());
        for (int i = 0; i < text.length(); i++) {
            // The cast keeps only the low byte: a character above 0xFF, such as 0x20AC, is stored
            // as 0xAC.
            buffer[length++] = (byte) text.charAt(i);
        }
        return this;
    }

    public StringQueue append(char aChar) {
        ensureCapacity(length + 1);
        buffer[length++] = (byte) aChar;
        return this;
    }

    public StringQueue append(Object aValue) {
        return append(String.valueOf(aValue));
    }

    /** appends the bytes from aStart up to (not including) aEnd */
    public StringQueue append(byte[] aBytes, int aStart, int aEnd) {
        // aEnd is exclusive, so aEnd - aStart bytes are copied.
        ensureCapacity(length + aEnd - aStart);
        System.arraycopy(aBytes, aStart, buffer, length, aEnd - aStart);
        length += aEnd - aStart;
        return this;
    }

    /** appends the text and a line feed */
    public StringQueue appendLine(String aText) {
        return append(aText).append('\n');
    }

    /** appends the text right-aligned in aWidth characters, filled on the left with aFill */
    public StringQueue appendlfilled(char aFill, int aWidth, String aText) {
        return append(com.lh.xom.util.XOMSUtil.formatLeftFilled(aText, aWidth, aFill));
    }

    /** appends the text left-aligned in aWidth characters, filled on the right with aFill */
    public StringQueue appendrfilled(char aFill, int aWidth, String aText) {
        append(aText);
        // Text longer than aWidth is appended in full, not cut.
        for (int i = aText.length(); i < aWidth; i++) {
            append(aFill);
        }
        return this;
    }

    /** appends a state text as SAP reads it (see XOMSUtil.toSAPEscapedState) */
    public StringQueue appendState(String aState) {
        return append(com.lh.xom.util.XOMSUtil.toSAPEscapedState(aState));
    }

    /** empties the buffer and starts reading from the beginning again */
    public void deleteAll() {
        // Only the counters are reset; the capacity and the old bytes stay.
        length = 0;
        next = 0;
    }

    /** true while getNext has text left to read */
    public boolean hasNext() {
        return next < length;
    }

    /** the text from the read position up to the next aSeparator (or the end); reading goes on after it */
    public String getNext(char aSeparator) {
        int start = Math.min(next, length);
        int end = indexOf(aSeparator, start);
        if (end < 0) {
            end = length;
        }
        // Moves past the separator: for "a;b", getNext(';') gives "a" then "b", after which next
        // is 4 and hasNext is false.
        next = end + 1;
        return substring(start, end);
    }

    /** the parts between the separators; a separator at the end gives no empty last part */
    public String[] split(char aSeparator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int end;
        while ((end = indexOf(aSeparator, start)) >= 0) {
            parts.add(substring(start, end));
            start = end + 1;
        }
        if (start < length) {
            parts.add(substring(start));
        }
        return parts.toArray(new String[parts.size()]);
    }

    /** the buffer itself (its capacity may exceed length()) */
    public byte[] getBytes() {
        // Bytes past length() may be left over from earlier content.
        return buffer;
    }

    public char charAt(int aIndex) {
        checkIndex(aIndex);
        // & 0xff turns the signed byte back into 0..255.
        return (char) (buffer[aIndex] & 0xff);
    }

    public void setCharAt(int aIndex, char aChar) {
        checkIndex(aIndex);
        buffer[aIndex] = (byte) aChar;
    }

    public StringQueue deleteCharAt(int aIndex) {
        return replace(aIndex, aIndex + 1, "");
    }

    public StringQueue insert(int aOffset, String aText) {
        return replace(aOffset, aOffset, aText);
    }

    public StringQueue replace(int aStart, int aEnd, String aText) {
        // The tail is taken before length is cut to aStart, then appended after the new text.
        String tail = substring(Math.min(aEnd, length));
        length = aStart;
        return append(aText).append(tail);
    }

    public int indexOf(String aText) {
        // Works on a fresh String copy of the content.
        return toString().indexOf(aText);
    }

    public int indexOf(String aText, int aFrom) {
        return toString().indexOf(aText, aFrom);
    }

    public int indexOf(char aChar, int aFrom) {
        for (int i = Math.max(aFrom, 0); i < length; i++) {
            if ((char) (buffer[i] & 0xff) == aChar) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(String aText) {
        return toString().lastIndexOf(aText);
    }

    public int lastIndexOf(char aChar) {
        for (int i = length - 1; i >= 0; i--) {
            if ((char) (buffer[i] & 0xff) == aChar) {
                return i;
            }
        }
        return -1;
    }

    public String substring(int aStart) {
        return substring(aStart, length);
    }

    public String substring(int aStart, int aEnd) {
        if (aStart < 0 || aEnd > length || aStart > aEnd) {
            throw new StringIndexOutOfBoundsException("begin " + aStart + ", end " + aEnd + ", length " + length);
        }
        try {
            // ISO-8859-1 maps each byte to the character of the same value, matching append for
            // characters up to 0xFF.
            return new String(buffer, aStart, aEnd - aStart, CHARSET);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public int length() {
        return length;
    }

    /**
     * sets the length; a longer length takes the bytes that stand in the buffer (what a stream
     * read into getBytes()), beyond the capacity they are 0
     */
    public void setLength(int aLength) {
        // Bytes beyond the old capacity are 0 in the grown array.
        ensureCapacity(aLength);
        length = aLength;
        // Keeps the read position within the new length.
        next = Math.min(next, length);
    }

    /** takes what was read into getBytes(): the length up to the first 0 byte, else the whole buffer */
    public void setLength() {
        int i = 0;
        // Without a 0 byte the whole capacity counts, stale bytes included.
        while (i < buffer.length && buffer[i] != 0) {
            i++;
        }
        length = i;
        // The read position starts at the beginning again.
        next = 0;
    }

    public String toString() {
        return substring(0, length);
    }

    private void checkIndex(int aIndex) {
        if (aIndex < 0 || aIndex >= length) {
            throw new StringIndexOutOfBoundsException("index " + aIndex + ", length " + length);
        }
    }
}
