/*
 * Builds a registry of variable parsers and looks them up by id, ignoring case. The constructor
 * registers seven parsers under fixed ids and passes the given encoding only to
 * RDIVariableParserLegacy. addParser upper-cases each key and rejects duplicates, and
 * getVariableParser upper-cases the requested id the same way before the lookup.
 */
package com.welreren.oms.datatype.variableparser;

import com.welreren.oms.datatype.variableparser.parsers.XMLVariableParser;
import com.welreren.oms.datatype.variableparser.parsers.legacy.JETFORMVariableParserLegacy;
import com.welreren.oms.datatype.variableparser.parsers.legacy.PJLVariableParserLegacy;
import com.welreren.oms.datatype.variableparser.parsers.legacy.RDIVariableParserLegacy;
import com.welreren.oms.datatype.variableparser.parsers.legacy.SAPGOFVariableParserLegacy;
import com.welreren.oms.datatype.variableparser.parsers.legacy.SAPXFPVariableParserLegacy;
import com.welreren.oms.datatype.variableparser.parsers.legacy.XMLVariableParserLegacy;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Variable parser registry, looked up by case-insensitive id
 */
public class DataTypeVariableParserFactory {

    /**
     * Keys are always stored upper-cased, so every lookup must upper-case its id as well.
     */
    private final Map<String, DataTypeVariableParser> parsers = new HashMap<String, DataTypeVariableParser>();

    public DataTypeVariableParserFactory(@NotNull String aH046Encoding) {

        // These ids must all differ when case is ignored, or construction fails with
        // IllegalStateException.
        addParser("jetformVariableParser",new JETFORMVariableParserLegacy());
        addParser("rdiVariableParser", new RDIVariableParserLegacy(aH046Encoding));
        addParser("xmlVariableParser", new XMLVariableParser());
        addParser("xmlVariableParserLegacy", new XMLVariableParserLegacy());
        addParser("pjlVariableParser", new PJLVariableParserLegacy());
        addParser("sapgofVariableParser", new SAPGOFVariableParserLegacy());
        addParser("sapxfpVariableParser", new SAPXFPVariableParserLegacy());
    }

    private void addParser(@NotNull String aParserKey, @NotNull DataTypeVariableParser aParser) {
        String key = aParserKey.toUpperCase();
        DataTypeVariableParser existingParser = parsers.get(key);
        // A duplicate key is rejected rather than replaced, so a parser that is already registered
        // cannot be overwritten.
        if(existingParser != null) {
            throw new IllegalStateException(
                    "can't add parser '" + aParser + "' by key '" + key + "': there is already parser with this key: '" + existingParser + "'"
            );
        }
        parsers.put(aParserKey.toUpperCase(), aParser);
    }

    public DataTypeVariableParser getVariableParser(String aVariableParserID) {
        // This returns null for an unknown id. A null id throws NullPointerException from
        // toUpperCase.
        return parsers.get(aVariableParserID.toUpperCase());
    }
}
