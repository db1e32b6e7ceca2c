/*
 * Runs the variable parser chosen by id over a document header. parse treats a missing id, or the
 * id none, as no parsing. Otherwise it resolves the parser through the factory, reads a 2048-byte
 * header hint from the URL when no header bytes are given, and passes both to the parser.
 */
package com.welreren.oms.datatype.variableparser;

import com.welreren.oms.datatype.DataTypeParserException;
import com.welreren.oms.datatype.util.HeaderHintUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * DataType Variable Parser Service
 */
public class DataTypeVariableParserService {
    @NotNull
    private final DataTypeVariableParserFactory variableParserFactory;

    @SuppressWarnings("NullableProblems")
    public DataTypeVariableParserService(@NotNull DataTypeVariableParserFactory aVariableParserFactory) {
        variableParserFactory = aVariableParserFactory;
    }

    public DataTypeVariableParserService(@NotNull String aH046Encoding) {
        this(new DataTypeVariableParserFactory(aH046Encoding));
    }

    public Map<String, String> parse(String aVariableParserId, byte[] aHeader, URL aURL) throws DataTypeParserException {
        // This returns a new, modifiable empty map. The id none is matched ignoring case.
        if (aVariableParserId == null || aVariableParserId.equals("") || aVariableParserId.equalsIgnoreCase("none")) {
            return new HashMap<>();
        }


        DataTypeVariableParser variableParser = null;

        variableParser = variableParserFactory.getVariableParser(aVariableParserId);

        // An id that is given but not registered is an error, not an empty result.
        if (variableParser == null) {
            throw new DataTypeParserException("Variable Parser not found" + aVariableParserId);
        }

        // The hint is null when the URL is null or cannot be read, so the parser may receive a
        // null header.
        if (aHeader == null) {
            aHeader = HeaderHintUtil.getHeaderHint(aURL);
        }

        return variableParser.parse(aHeader, aURL);
    }
}
