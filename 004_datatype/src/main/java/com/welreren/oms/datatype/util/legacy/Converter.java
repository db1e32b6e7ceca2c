/*
 * Chooses a character encoding for a byte array by comparing its first bytes with a table of known
 * signatures, then decodes the array into a String. The arrays format, enc, jfcpLen and jfcpOffset
 * are parallel and indexed by format number. jfcp holds every signature back to back. An instance
 * keeps scan state in fields, so the order is: supply the data (through a constructor or setData),
 * optionally call setEncoder, call getString, then query getEncoder, getFormat, getSuccess or
 * getError.
 */
package com.welreren.oms.datatype.util.legacy;

public class Converter {
    final String[] format = {
            "JetForm RDI BOM Unicode BE" //0
            ,"JetForm RDI BOM Unicode LE" //1
            ,"JetForm RDI Unicode BE" //2
            ,"JetForm RDI Unicode_LE" //3
            ,"JetForm RDI BOM UTF8"
            ,"JetForm RDI latin1" //5
            ,"JetForm RDI utf8"
            ,"JetForm Latin1"
            ,"JetForm UTF8"
            ,"JetForm BOM Unicode BE" //9
            ,"JetForm BOM Unicode LE"
            ,"JetForm BOM UTF8"
            ,"JetForm Unicode BE"
            ,"JetForm Unicode LE"
            ,"JetForm US-ASCII"
            ,"DefaultEncoder"
    };

    /**
     * These are charset names passed to new String. The array belongs to each instance, so
     * setEncoder changes only this object's table.
     */
    String enc[] = {
            "UTF-16" //0
            ,"Unicode"
            ,"UTF-16BE"
            ,"UTF-16LE"
            ,"UTF-8"
            ,"Latin1" //5
            ,"UTF8"
            ,"Latin1"
            ,"UTF8"
            ,"UTF-16" //9
            ,"Unicode"
            ,"UTF-8"
            ,"UTF-16BE"
            ,"UTF-16LE"
            ,"US-ASCII"
            ,""     // to be overwritten in setEncoder
    };

    /**
     * Entries are unsigned byte values. Several formats share identical signatures, and because
     * the scan stops at the first match, the lower format index wins.
     */
    final short jfcp[] = {  // signature bytes of each format, in format order
            //"JetForm RDI BOM Unicode BE"
            254, 255, 0, 72, 0, 48, 0, 52, 0, 54
            //"JetForm RDI BOM Unicode LE"
            ,255, 254, 72, 0, 48, 0, 52, 0, 54, 0
            //"JetForm RDI Unicode BE"
            ,0, 72, 0, 48, 0, 52, 0, 54
            //"JetForm RDI Unicode LE"
            ,72, 0, 48, 0, 52, 0, 54, 0
            //"JetForm RDI BOM UTF8"
            ,239, 187, 191, 72, 48, 52, 54
            //"JetForm RDI latin1"
            ,72, 48, 52, 54
            //"JetForm RDI utf8"
            ,72, 48, 52, 54
            //"JetForm Latin1"
            ,94, 106, 111, 98
            //"JetForm UTF8"
            ,94, 106, 111, 98
            //"JetForm BOM Unicode *"
            ,254, 255, 255, 254
            //"JetForm BOM UTF8"
            ,239, 187, 191
            //"JetForm Unicode *"
            ,0, 94, 94, 0
            //"JetForm US-ASCII"
            ,94, 106, 111, 98
            //DefaultEncoder
            ,94, 106, 111, 98
    };

    /**
     * A format's start in jfcp is the sum of the lengths before it. For example, format 2 starts
     * at 10 + 10 = 20.
     */
    final byte jfcpLen[] = {
            10 //"JetForm RDI BOM Unicode *"
            ,10
            //"JetForm RDI Unicode *"
            ,8
            ,8
            //"JetForm RDI BOM UTF8"
            ,7
            //"JetForm RDI latin1"
            ,4
            //"JetForm RDI utf8"
            ,4
            //"JetForm Latin1"
            ,4
            //"JetForm UTF8"
            ,4
            //"JetForm BOM Unicode *"
            ,2
            ,2
            //"JetForm BOM UTF8"
            ,3
            //"JetForm Unicode *"
            ,2
            ,2
            //"JetForm US-ASCII"
            ,4
            //DefaultEncoder
            ,4
    };

    /**
     * This is the number of input bytes skipped before decoding a match. Formats 4 and 11 drop
     * their first three bytes, and every other format decodes from byte 0.
     */
    final byte[] jfcpOffset = {
            0,0,0,0,3,0,0,0,0,0,0,3,0,0,0,0
    };

    final int encLength = enc.length;

    /**
     * This must cover the longest entry in jfcpLen, because only this many input bytes are copied
     * into val for comparison.
     */
    final int maxCompareLen = 10;

    private byte[] value;
    private short[] val = new short[maxCompareLen];
    private String output;
    private String errorState;
    /**
     * The loop counters and the running jfcp offset are fields. start must be 0 before each scan,
     * and only setData resets it.
     */
    private int i;
    private int j;
    private int start;
    private int len;
    private int index = -1;
    private boolean external;
    /**
     * This is read only when format 5 matches. Only the exact value utf8 switches decoding to
     * UTF-8.
     */
    private String h046Encoding = "latin1";

    public Converter() {
    }

    public Converter( byte[] aInput )
    {
        this( aInput, "latin1" );
    }

    public Converter(byte[] aInput, String aH046Encoding)
    {
        value = aInput;
        len = value.length;
        h046Encoding = aH046Encoding;
    }

    public String getString() {
        try {
            // Input shorter than ten bytes throws an index exception here. The catch block then
            // records the error, and output stays null.
            for(i = 0 ; i < maxCompareLen; i++) {
                val[i] = value[i];
                if(val[i] < 0) val[i] +=256;            // Converts Byte to Unsigned Value
            }

            // Formats are tried in index order. On a mismatch, start advances by that format's
            // length, so the next format is compared against its own slice of jfcp. A miss on
            // format 0 moves start to 10, and a miss on format 1 moves it to 20.
            for(i = 0; i < encLength; i++) {
                for(j = 0; j < jfcpLen[i]; j++) {
                    if(val[j] != jfcp[j+start]) {
                        start += jfcpLen[i];
                        break;
                    }
                }

                /* found encoding */
                if (j == jfcpLen[i]) {
                    /* H046 data declared as utf8 is read as UTF-8 */
                    String encoder = enc[index=i];
                    if(i == 5) {
                        encoder = (h046Encoding.equals("utf8")) ? "UTF-8" : encoder;
                    }
                    // The decode runs from jfcpOffset[i] to the end of the whole array. For
                    // example, a format 4 match on 100 bytes decodes bytes 3 to 99.
                    output = new String(value, jfcpOffset[i], len-jfcpOffset[i], encoder);
                    break;
                }
            }

            // No signature matched. If the first four bytes read ^JOB, ignoring case, the
            // second-to-last enc entry is used. Otherwise the last entry is used only after
            // setEncoder(String) has been called, and if it has not, an error is recorded and
            // output stays null.
            if(index < 0) {
                if(new String(value,0,4).equalsIgnoreCase("^JOB")) {
                    output = new String(value, enc[index=encLength -2]);
                } else {
                    if(!external) {
                        errorState = "EncoderString NotFound";
                    } else {
                        output = new String(value, enc[index=encLength -1]);
                    }
                }

            }

        }
        catch(Exception e) {
            // The error text also records the array length and the encoder index reached. The
            // index is -1 if the failure happened before any match.
            errorState = e.toString()
                    + "\r\nInputArrayLength: " + len
                    + " Bytes, EncoderIndex: " + index;

            // removing the leading "java." from the exception name
            if(errorState.startsWith("java.")) {
                errorState = errorState.substring(5);
            }
        }
        return output;
    }

    /**
     * This resets all per-scan state so the instance can be reused. Encoder overrides and the
     * external flag are kept.
     */
    public void setData(byte[] input) {
        value = input;
        len = value.length;
        errorState = null;
        output = null;
        index = -1;
        start=0;
    }

    public void setEncoder(String encoder) {
        // The last enc slot is the fallback for unmatched input, and getEncoder reports it in that
        // case.
        enc[encLength-1] = encoder;
        external = true;
    }

    public void setEncoder(String encoder, int index) {
        enc[index] = encoder;
    }

    public String getEncoder() {
        if(index<0) {
            return "Encoder NotFound!";
        } else {
            return enc[index];
        }
    }

    public int getEncoderIndex() {
        return index;
    }

    public String getFormat() {
        if(index<0) {
            return "Format NotFound!";
        } else {
            return format[index];
        }
    }

    /**
     * This can still be true after a decode failure, because index is assigned before new String
     * runs.
     */
    public boolean getSuccess() {
        if(index < 0) {
            return false;
        } else {
            return true;
        }
    }

    public String getError() {
        return errorState;
    }

    private static String convert(byte[] aByteArray, int aByteArrayDataSize, Converter aConverter) {
        // Setting Latin1 as the fallback means a null result here can only come from an exception,
        // such as input shorter than ten bytes.
        aConverter.setEncoder("Latin1");
        String str = aConverter.getString();
        // aByteArrayDataSize is used only on this path, which decodes that many bytes with the
        // platform default charset.
        str = (str == null)
                ? (new String( aByteArray, 0, aByteArrayDataSize ) )
                : str;

        return str;
    }

    public static String convert(byte[] aByteArray, int aByteArrayDataSize) {
        return convert(aByteArray, aByteArrayDataSize, new Converter(aByteArray));
    }

    /**
     * The encoding passed here decides how input matching format 5 is decoded.
     */
    public static String convert(byte[] aByteArray, int aByteArrayDataSize, String aH046Encoding) {
        return convert(aByteArray, aByteArrayDataSize, new Converter(aByteArray, aH046Encoding));
    }
}
