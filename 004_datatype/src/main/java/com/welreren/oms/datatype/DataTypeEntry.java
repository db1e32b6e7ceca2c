package com.welreren.oms.datatype;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This class contains the necessary information for one DataType-Parser-Part.
 */
public class DataTypeEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Create a new instance.
     *
     * @param aParserInfo info about the parser
     * @param aType       the data type
     * @param aVariables  all variables as Strings
     */
    public static DataTypeEntry createNew(DataTypeParserInfo aParserInfo, String aType, Map<String, String> aVariables) {
        DataTypeEntry entry = new DataTypeEntry();
        entry.parserInfo = aParserInfo;
        entry.type = aType;
        entry.variables = aVariables;
        return entry;
    }

    public String getType() {
        return type;
    }

    public void setType(String aType) {
        type = aType;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, String> aVariables) {
        variables = aVariables;
    }

    public DataTypeParserInfo getParserInfo() {
        return parserInfo;
    }

    public void setParserInfo(DataTypeParserInfo aParserInfo) {
        parserInfo = aParserInfo;
    }

    /**
     * Convert instance to String.
     *
     * @return String for debugging
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (parserInfo != null && !parserInfo.equals("")) {
            sb.append("<" + parserInfo + "> : ");
        } else {
            sb.append("<noParserInfo> : ");
        }

        if (type != null && !type.equals("")) {
            sb.append(type);
        } else {
            sb.append("unknownType");
        }

        if (variables != null && !variables.isEmpty()) {
            List<String> keys = new ArrayList<>(variables.keySet());
            Collections.sort(keys);
            sb.append(" {");
            for (String key : keys) {
                sb.append(key).append("=").append(variables.get(key)).append(" ");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append("}");
        }

        return sb.toString();
    }

    /**
     * Test instance if equal to other instance.
     * <p>
     * Attention: The equality is not based on a unique identifier.
     *
     * @param aObj other instance for testing the equality
     * @return true, if equal
     */
    public boolean equals(Object aObj) {
        boolean result = false;
        if (aObj instanceof DataTypeEntry) {
            DataTypeEntry entry = (DataTypeEntry) aObj;
            if (entry.parserInfo != null &&
                    entry.parserInfo.equals(parserInfo) &&
                    entry.type != null &&
                    entry.type.equals(type) &&
                    entry.variables != null &&
                    entry.variables.equals(variables)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Get the hashCode.
     *
     * @return hash code built from parser info, type and variables
     */
    public int hashCode() {
        final int prime1 = 31;
        final int prime2 = 35;
        final int prime3 = 37;
        return prime1 * (parserInfo == null ? 0 : parserInfo.hashCode()) +
                prime2 * (type == null ? 0 : type.hashCode()) +
                prime3 * (variables == null ? 0 : variables.hashCode());
    }

    private DataTypeParserInfo parserInfo;

    // the dataType
    private String type;

    private Map<String, String> variables;
}
