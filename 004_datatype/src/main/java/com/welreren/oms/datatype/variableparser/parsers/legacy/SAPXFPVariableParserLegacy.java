package com.welreren.oms.datatype.variableparser.parsers.legacy;

import com.welreren.oms.datatype.DataTypeParserException;
import com.welreren.oms.datatype.spooler.legacy.sapxfp.SAPXFPDataTypeRecognizer;
import com.welreren.oms.datatype.util.ConverterUtil;
import com.welreren.oms.datatype.util.HeaderHintUtil;
import com.welreren.oms.datatype.variableparser.DataTypeVariableParser;

import java.net.URL;
import java.util.Map;

/**
 * Delegates to SAPXFPDataTypeRecognizer. A missing header with no hint is not an error: the
 * recognizer then gets only the URL.
 */
public class SAPXFPVariableParserLegacy implements DataTypeVariableParser {

    /**
     * parses the given header and url to get the identification tags of an information file.
     *
     * @param aHeader      the header of initial data
     *                     you are parsing, if no header will be provided the
     *                     header hint from class <code>HeaderHintUtil</code> will be used
     * @param aURL the url of the data
     * @return map the hashMap including all identification tags
     */
    @Override
    public Map<String, String> parse(byte[] aHeader, URL aURL) throws DataTypeParserException {
        if (aHeader == null) {
            aHeader = HeaderHintUtil.getHeaderHint(aURL);
        }
        SAPXFPDataTypeRecognizer recognizer = new SAPXFPDataTypeRecognizer();
        if (aHeader != null) {
            recognizer.setDataPart(ConverterUtil.convert(aHeader, aHeader.length));
        }
        recognizer.setUrl(aURL);
        try {
            return recognizer.getVariables();
        } catch (Exception e) {
            // Any recognizer failure is wrapped, so callers only ever see DataTypeParserException.
            throw new DataTypeParserException(e);
        }
    }
}
