/*
 * Fallback parser that ignores the header and URL and returns one entry of type "UNKNOWN" with an
 * empty variable map and parser info naming this class's full name. The deciders drop UNKNOWN
 * entries whenever any entry of another type is present.
 */
package com.welreren.oms.datatype.parser.example;

import com.welreren.oms.datatype.DataTypeEntry;
import com.welreren.oms.datatype.DataTypeParser;
import com.welreren.oms.datatype.DataTypeParserException;
import com.welreren.oms.datatype.DataTypeParserInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UnknownDataTypeParser implements DataTypeParser {

    /**
     * Must stay equal to the "UNKNOWN" literal the deciders compare types with.
     */
    public static String TYPE = "UNKNOWN";

    @Override
    public List<DataTypeEntry> parse(byte[] aHeader, URL aURL) throws DataTypeParserException {
        List<DataTypeEntry> result = new ArrayList<>();

        final DataTypeEntry entry = DataTypeEntry.createNew(DataTypeParserInfo.createNew(this.getClass().getName(), "", ""),
                TYPE, new HashMap<>());
        result.add(entry);

        return result;
    }
}
