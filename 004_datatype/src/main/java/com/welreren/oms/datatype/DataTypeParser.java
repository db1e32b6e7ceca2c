package com.welreren.oms.datatype;

import java.net.URL;
import java.util.List;

/**
 * Interface for a DataTypeParser
 *
 */
public interface DataTypeParser {

    /**
     * Parses the beginning of data and returns a list which can contains more than one entry.
     *
     * Each entry has the nessecary information for one DataTypeParser in its complex DataType.
     *
     * @param aHeader Bytearray containing a dataheader
     * @param aUrl Url to data (to be able to process the entire file if more data is needed)
     * @return list of one or more DataTypeEntries
     * @throws DataTypeParserException in case of exceptions
     */
    List<DataTypeEntry> parse(byte[] aHeader, URL aUrl) throws DataTypeParserException;
}
