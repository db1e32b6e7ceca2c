package com.welreren.oms.datatype;

import com.welreren.oms.datatype.util.HeaderHintUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * A composite parser composing several Parsers.
 * <p>
 * The composed parsers are specified by the <code>DataTypeParserProvider</code>.
 * <p>
 * This parser delegates the asked data to each configured
 * Parser and collects all results.
 *
 */
public class DataTypeParserService implements DataTypeParser {

    private static final Log log = LogFactory.getLog("eoms.data-type.parser-service");

    public DataTypeParserService(@NotNull DataTypeParserProvider aProvider) {
        provider = aProvider;

        log.debug("Initialized, version: " + BuildVersion.getVersion());
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.welreren.oms.datatype.DataTypeParser#parse(byte[], URL)
     */
    @Override
    public List<DataTypeEntry> parse(byte[] aHeader, URL aURL) throws DataTypeParserException {
        // if no header has been given the header will be fetched from URL
        if (aHeader == null) {
            aHeader = HeaderHintUtil.getHeaderHint(aURL);
        }

        // ask all configured Parsers for each output(=DataType)
        List<DataTypeEntry> result = new ArrayList<>();
        List<DataTypeParser> parsers = provider.getParsers();
        for (DataTypeParser parser : parsers) {
            result.addAll(parser.parse(aHeader, aURL));
        }

        return result;
    }

    @NotNull
    private final DataTypeParserProvider provider;
}
