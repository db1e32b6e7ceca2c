/*
 * Static entry points that hand a byte array to the legacy Converter, which picks an encoding from
 * the leading bytes and decodes them into a String.
 */
package com.welreren.oms.datatype.util;

import com.welreren.oms.datatype.util.legacy.Converter;

public class ConverterUtil {
    public static String convert(byte[] aByteArray, int aByteArrayDataSize)
    {
        return Converter.convert(aByteArray, aByteArrayDataSize);
    }

    public static String convert(byte[] aByteArray, int aByteArrayDataSize, String aH046Encoding) {
        return Converter.convert(aByteArray, aByteArrayDataSize, aH046Encoding);
    }
}
