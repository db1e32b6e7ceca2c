/*
 * Contract for turning a header's bytes, together with the URL they came from, into a map of
 * string values.
 */
package com.welreren.oms.datatype.variableparser;

import com.welreren.oms.datatype.DataTypeParserException;

import java.net.URL;
import java.util.Map;

public interface DataTypeVariableParser {
    Map<String, String> parse(byte[] aHeader, URL aURL) throws DataTypeParserException;
}
