package com.welreren.oms.datatype.variableparser.parsers.legacy;

import com.welreren.oms.datatype.DataTypeParserException;
import com.welreren.oms.datatype.util.ConverterUtil;
import com.welreren.oms.datatype.util.HeaderHintUtil;
import com.welreren.oms.datatype.variableparser.DataTypeVariableParser;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is a specific implementation of DataTypeParser.
 * There are the following jetform information retrieved and set in the hashtable:<br>
 * <ul>
 * <li>JFJOBNAME</li>
 * <li>JOBPRINTER</li>
 * <li>JFJOBPARAMETER</li>
 * </ul>
 */
public class JETFORMVariableParserLegacy implements DataTypeVariableParser {

    private static final String JFJOBNAME_KEY = "JFJOBNAME";

    private static final String JOBPRINTER_KEY = "JOBPRINTER";

    private static final String JFJOBPARAMETER_KEY = "JFJOBPARAMETER";

    /**
     * The detection parameters for this data type.
     */
    private static final String[][] parameterdetect = {
            // params
            {"-z", "-afp", "-all", "-aii"},
            // the names
            {"JFPRINTER", "JFFORMSPATH", "JFLOGFILE", "JFINIPATH"}
    };


    /**
     * Extracts all the JetForm data from the supplied header, returns a map with the data
     *
     * @param aHeader      the header, if null a system provided hint will be used.
     * @param aURL the url of the data.
     * @return the respective identification tags.
     */
    @Override
    public Map<String, String> parse(byte[] aHeader, URL aURL) throws DataTypeParserException {
        if (aHeader == null) {
            aHeader = HeaderHintUtil.getHeaderHint(aURL);
            if (aHeader == null)
                throw new DataTypeParserException("no header available and couldn't read from this url -> " + aURL);
        }
        String[] JFparms;
        Map<String, String> varMap = new HashMap<String, String>();

        JFparms = getjfparms(aHeader);

        if (JFparms != null && JFparms.length > 0) {
            // A first token starting with '-' means there is no job name, so the option table is
            // checked from index 0 and JFJOBNAME is stored with a null value.
            if (JFparms[0].startsWith("-")) {
                // the first parameter is no job name:
                // the JFJOBNAME is set to null.
                varMap.put(JFJOBNAME_KEY, null);
                for (int i = 0; i < JFparms.length; i++) {
                    boolean nothingfound = true;
                    for (int j = 0; j < parameterdetect[0].length; j++) {
                        // Options are matched by prefix and the rest of the token becomes the
                        // value, e.g. "-zLP1" sets JFPRINTER to "LP1". A token that matches no
                        // prefix is kept as JFJOBPARAMETER plus its index.
                        if (JFparms[i].startsWith(parameterdetect[0][j])) {
                            varMap.put(parameterdetect[1][j], JFparms[i].substring(parameterdetect[0][j].length(), JFparms[i].length()));
                            nothingfound = false;
                        }
                    }
                    if (nothingfound) {
                        varMap.put(JFJOBPARAMETER_KEY + i, JFparms[i]);
                    }

                }
            } else {
                // Set the JetForm document name.
                varMap.put(JFJOBNAME_KEY, JFparms[0]);
                if (JFparms.length > 1) {
                    for (int i = 1; i < JFparms.length; i++) {
                        boolean nothingfound = true;
                        for (int j = 0; j < parameterdetect[0].length; j++) {
                            // The prefixes are already lower case, so toLowerCase changes nothing
                            // here; matching stays case-sensitive.
                            if (JFparms[i].startsWith(parameterdetect[0][j].toLowerCase())) {
                                varMap.put(parameterdetect[1][j], JFparms[i].substring(parameterdetect[0][j].length(), JFparms[i].length()));
                                // copy the printer to the jobprinter.
                                if (j == 0) {
                                    varMap.put(JOBPRINTER_KEY, JFparms[i].substring(parameterdetect[0][j].length(), JFparms[i].length()));
                                }
                                nothingfound = false;
                            }
                        }
                        if (nothingfound) {
                            // add the unknown parameters to the map
                            varMap.put(JFJOBPARAMETER_KEY + i, JFparms[i]);
                        }
                    }
                }
            }
        } else {
            // no valid jetform header
            varMap.put(JFJOBNAME_KEY, null);
        }

        return varMap;
    }

    /**
     * Splits the first header line after "^JOB" into parameters. Returns null when the text does
     * not start with "^JOB" (any case) or has no space.
     */
    private String[] getjfparms(byte[] aHeader) {
        boolean last = false; /* last char. in set in quotation marks? */
        boolean ws = false; /* last char. is whitespace */
        boolean dobble = false; /* string in quotation marks */
        boolean dobbleset = false; /* check after ending quotation mark */
        int fpIndex = 0;
        int counter = 0;

        int i;
        int space = 0; /* a parameter: JFxxxx-params are separated with " " */

        // The prefix check needs at least four characters; a shorter header simply fails
        // regionMatches and returns null.
        String str = ConverterUtil.convert(aHeader, aHeader.length);
        // check for valid jetform data
        if (!str.regionMatches(true, 0, "^JOB", 0, 4)) {
            return null;
        }
        // forward until separator found
        if ((space = str.indexOf(" ")) < 0) {
            return null;
        }
        // find end of a line
        for (i = space; i < str.length() && !str.startsWith("\r", i) && !str.startsWith("\n", i); i++) {
        }

        // The leading space and the trailing " \n" are sentinels, so buf[i - 1] and buf[i + 1]
        // stay inside the array when the scan reaches either end.
        str = " " + str.substring(space, i) + " \n";
        int strlen = str.length();
        char[] buf = str.toCharArray();
        // fp holds start/end offset pairs, so parameter k spans fp[2k] to fp[2k+1]; strlen entries
        // are always enough.
        int[] fp = new int[strlen];

        // collect start and end positions of each parameter
        for (i = 1; i < strlen; i++) {
            if (buf[i] == '"') {
                if (ws) {
                    dobble = !dobble;
                    dobbleset = true;
                } else {
                    last = !last;
                    if (last) {
                        // A quote that is not inside a blank-delimited word opens or closes a
                        // quoted parameter; the quotes themselves are left out of the substring.
                        fp[fpIndex++] = (i + 1);
                        counter++;
                    } else {
                        fp[fpIndex++] = i;
                    }
                }
            }
            if (!dobble && !last && buf[i] == ' ') {
                if (buf[i - 1] > ' ' && buf[i - 1] != '"') {
                    fp[fpIndex++] = i;
                    ws = !ws;
                }
                if (dobbleset) {
                    dobbleset = false;
                    ws = false;
                    fp[fpIndex++] = i;
                }
                if (buf[i + 1] > ' ' && buf[i + 1] != '"') {
                    fp[fpIndex++] = (i + 1);
                    counter++;
                    ws = !ws;
                }
            }
        }
        String[] result = new String[counter];
        int start = 0;
        int end = 0;
        for (i = 0; i < counter; i++) {
            if ((start = fp[i * 2]) < strlen && (end = fp[i * 2 + 1]) < strlen && start < end) {
                result[i] = str.substring(start, end);
            } else {
                // A pair that is out of range or empty yields this marker text instead of
                // throwing.
                result[i] = "DataTyp.getjfparms: decode error:\n";
            }

        }
        return result;
    }
}
