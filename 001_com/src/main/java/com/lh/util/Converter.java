/*
 * Finds which of a fixed set of text encodings a byte array uses by comparing its first bytes with
 * stored signatures, then decodes the array with the matching charset name. Input comes from the
 * constructor or setData; getString does the work, and the getters then report the entry it chose
 * or the error. format, enc, jfcpLen and jfcpOffset are parallel arrays indexed by entry number.
 */
package com.lh.util;

public class Converter {

  final String[] format = {
    "JetForm RDI BOM Unicode BE",
    "JetForm RDI BOM Unicode LE",
    "JetForm RDI Unicode BE",
    "JetForm RDI Unicode_LE",
    "JetForm RDI BOM UTF8",
    "JetForm RDI latin1",
    "JetForm RDI utf8",
    "JetForm Latin1",
    "JetForm UTF8",
    "JetForm BOM Unicode BE",
    "JetForm BOM Unicode LE",
    "JetForm BOM UTF8",
    "JetForm Unicode BE",
    "JetForm Unicode LE",
    "JetForm US-ASCII",
    "DefaultEncoder"
  };

  String[] enc = {
    "UTF-16",
    "Unicode",
    "UTF-16BE",
    "UTF-16LE",
    "UTF-8",
    "Latin1",
    "UTF8",
    "Latin1",
    "UTF8",
    "UTF-16",
    "Unicode",
    "UTF-8",
    "UTF-16BE",
    "UTF-16LE",
    "US-ASCII",
    ""
  };

  /**
   * Signatures of all entries laid end to end in entry order; entry i occupies jfcpLen[i] values
   * starting at the sum of the earlier lengths, which getString tracks in start.
   */
  final short[] jfcp = {
    0xfe, 0xff,
    0x00, 0x48, 0x00, 0x30, 0x00, 0x34, 0x00, 0x36,
    0xff, 0xfe,
    0x48, 0x00, 0x30, 0x00, 0x34, 0x00, 0x36, 0x00,
    0x00, 0x48, 0x00, 0x30, 0x00, 0x34, 0x00, 0x36,
    0x48, 0x00, 0x30, 0x00, 0x34, 0x00, 0x36, 0x00,
    0xef, 0xbb, 0xbf,
    0x48, 0x30, 0x34, 0x36, 
    0x48, 0x30, 0x34, 0x36,
    0x48, 0x30, 0x34, 0x36,

    0x5e, 0x6a, 0x6f, 0x62,
    0x5e, 0x6a, 0x6f, 0x62,
    0xfe, 0xff,
    0xff, 0xfe,
    0xef, 0xbb, 0xbf,
    0x00, 0x5e,
    0x5e, 0x00,
    0x5e, 0x6a, 0x6f, 0x62,
    0x5e, 0x6a, 0x6f, 0x62

  };
 

  /**
   * jfcpOffset gives how many leading bytes are left out of decoding for an entry, e.g. entry 4
   * matches 7 bytes but decodes from byte 3.
   */
  final byte[] jfcpLen = {10, 10, 8, 8, 7, 4, 4, 4, 4, 2, 2, 3, 2, 2, 4, 4};
  final byte[] jfcpOffset = {0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0};

  final int encLength = enc.length;
  final int maxCompareLen = 10;

  private byte[] value;
  private short[] val = new short[10];
  private String output;
  private String errorState;

  private int i, j;
  private int start;
  private int len;
  private int index = -1;

  private boolean external;

  public Converter() {
  }

  public Converter(byte[] input) {
    value = input;
    len = value.length;
  }

  public String getString() {
    try {
      // Copies the first 10 bytes as unsigned values 0 to 255; input shorter than 10 bytes throws
      // here and ends in the catch block with output left null.
      for(i = 0; i < maxCompareLen; i++) {
        if((val[i] = (short) value[i]) < 0)
          val[i] += 256;
      }
      outerloop:
      for(i = 0; i < encLength; i++) {
        innerloop:
        for(j = 0; j < jfcpLen[i]; j++) {
          if(val[j] != jfcp[j + start]) {
            // On a mismatch start moves past this entry's signature so the next entry compares
            // against its own slice; start must be 0 on entry, as the field default and setData
            // provide.
            start += jfcpLen[i];
            break innerloop;
          }
        }
        if(j == jfcpLen[i]) {
          output = new String(value, jfcpOffset[i], len - jfcpOffset[i], enc[index = i]);
          break outerloop;
        }
      }
      if (index < 0) {
        // With no signature match, data starting with ^JOB in any case is decoded with entry 14,
        // US-ASCII; otherwise only a prior setEncoder(String) allows decoding with entry 15.
        if(new String(value, 0, 4).equalsIgnoreCase("^JOB")) {
          output = new String(value, enc[index = (encLength - 2)]);
        } else if(!external) { //failure after default encoder
          errorState = "EncoderString NotFound";
        } else {
          output = new String(value, enc[index = (encLength - 1)]); //this is the external encoder
        }
      }
    } catch(Exception e) {
      // index is assigned while arguments are evaluated, before decoding, so the message shows the
      // entry tried; a leading java. is cut, turning java.io.X into io.X.
      errorState = e.toString() + "\r\nInputArrayLength: " +
                   String.valueOf(len) + " Bytes, " +
                   "EncoderIndex: " + String.valueOf(index);
      if(errorState.startsWith("java.")) {
        errorState = errorState.substring(5);
      }
    }
    return output;
  }

  public void setData(byte[] input) {
    value = input;
    len = value.length;
    errorState = null;
    output = null;
    index = -1;
    start = 0;
  }

  public void setEncoder(String encoder) {
    enc[encLength - 1] = encoder;
    external = true;
  }

  public void setEncoder(String encoder, int index) {
  	enc[index] = encoder;
  }

  public String getEncoder() {
    if(index < 0)
      return "Encoder NotFound!";
    return enc[index];
  }

  public int getEncoderIndex() {
    return index;
  }

  public String getFormat() {
    if(index < 0)
      return "Format NotFound!";
    return format[index];
  }

  public boolean getSuccess() {
    if(index < 0)
      return false;
    return true;
  }

  public String getError() {
    return errorState;
  }
}
