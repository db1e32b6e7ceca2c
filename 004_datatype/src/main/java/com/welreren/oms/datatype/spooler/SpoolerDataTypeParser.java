/*
 * Builds one DataTypeEntry from the legacy DataTyp recognizer: it names the type, a matching
 * legacy variable parser for JETFORM, RDI, PJL or XML adds variables, and the recognizer's own
 * variables are merged last. Parser info records this class's full name and a label saying which
 * legacy source identified the type. Any Throwable is rethrown as DataTypeParserException with the
 * original as cause.
 */
package com.welreren.oms.datatype.spooler;

import com.welreren.oms.datatype.DataTypeEntry;
import com.welreren.oms.datatype.DataTypeParser;
import com.welreren.oms.datatype.DataTypeParserException;
import com.welreren.oms.datatype.DataTypeParserInfo;
import com.welreren.oms.datatype.spooler.legacy.DataTyp;
import com.welreren.oms.datatype.util.HeaderHintUtil;
import com.welreren.oms.datatype.variableparser.DataTypeVariableParser;
import com.welreren.oms.datatype.variableparser.parsers.legacy.JETFORMVariableParserLegacy;
import com.welreren.oms.datatype.variableparser.parsers.legacy.PJLVariableParserLegacy;
import com.welreren.oms.datatype.variableparser.parsers.legacy.RDIVariableParserLegacy;
import com.welreren.oms.datatype.variableparser.parsers.legacy.XMLVariableParserLegacy;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SpoolerDataTypeParser implements DataTypeParser {

    public static final String DATA_TYPE_KEY = "DATATYPE";
    private static final String PJL_USE_KEY = "PJL_USE";
    /**
     * Passed only to the RDI variable parser.
     */
    private final String h046Encoding;

    /**
     * SpoolerDataTypeParser parses entries based on Spooler DATATYPE.
     *
     * @param aH046Encoding encoding used by the RDI variable parser
     */
    public SpoolerDataTypeParser(@NotNull String aH046Encoding) {
        h046Encoding = aH046Encoding;
    }

    @Override
    public List<DataTypeEntry> parse(byte[] aHeader, URL aURL) throws DataTypeParserException {
        List<DataTypeEntry> result = new ArrayList<>();
        try {
            // Without a header, bytes are read via HeaderHintUtil from the URL, and that header
            // then feeds both recognition and variable parsing.
            if (aHeader == null) {
                aHeader = HeaderHintUtil.getHeaderHint(aURL);
            }

            // A new DataTyp per call; the same instance is queried after recognize for its
            // variables and recognizer name.
            DataTyp legacyParser = new DataTyp();
            String typeName = legacyParser.recognize(aHeader, aURL);
            Map<String, String> varMap = new HashMap<String, String>();

            // Defaults that later putAll calls can overwrite.
            varMap.put(DATA_TYPE_KEY, typeName);
            varMap.put(PJL_USE_KEY, "0");

            DataTypeVariableParser varParser = null;
            // A null typeName makes the String switch throw NullPointerException, which the catch
            // wraps; names outside the four cases get no variable parser.
            switch (typeName) {
                case "JETFORM":
                    varParser = new JETFORMVariableParserLegacy();
                    break;
                case "RDI":
                    varParser = new RDIVariableParserLegacy(h046Encoding);
                    break;
                case "PJL":
                    varParser = new PJLVariableParserLegacy();
                    break;
                case "XML":
                    varParser = new XMLVariableParserLegacy();
                    break;
                default:
                    break;
            }
            if (varParser != null) {
                // Overwrite order is defaults, then variable parser, then legacy variables, e.g. a
                // PJL parser setting PJL_USE to "1" replaces the seeded "0".
                varMap.putAll(varParser.parse(aHeader, aURL));
            }
            varMap.putAll(legacyParser.getVariables());
            String legacyParserName;
            // Example labels: recognizer name "Foo" gives "SpoolerLegacy-Foo"; no name but type
            // RDI gives "SpoolerLegacy-RDI-Parser"; neither gives "".
            if (legacyParser.getGenericDataTypeRecognizerName() != null) {
                legacyParserName = "SpoolerLegacy-" + legacyParser.getGenericDataTypeRecognizerName();
            } else if (varParser != null) {
                legacyParserName = "SpoolerLegacy-" + typeName + "-Parser";
            } else {
                legacyParserName = "";
            }

            // The type is read back from the map, so a DATATYPE value supplied by either variable
            // source overrides typeName.
            final DataTypeEntry entry = DataTypeEntry.createNew(DataTypeParserInfo.createNew(this.getClass().getName(), "", legacyParserName),
                    varMap.get(DATA_TYPE_KEY), varMap);
            result.add(entry);
        } catch (Throwable e) {
            // The message may be null, e.g. for a NullPointerException, while the cause keeps the
            // detail.
            throw new DataTypeParserException(e.getMessage(), e);
        }
        return result;
    }
}
