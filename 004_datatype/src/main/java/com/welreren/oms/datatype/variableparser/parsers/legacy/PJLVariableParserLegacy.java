package com.welreren.oms.datatype.variableparser.parsers.legacy;

import com.welreren.oms.datatype.DataTypeParserException;
import com.welreren.oms.datatype.spooler.legacy.DataTyp;
import com.welreren.oms.datatype.util.ConverterUtil;
import com.welreren.oms.datatype.util.HeaderHintUtil;
import com.welreren.oms.datatype.variableparser.DataTypeVariableParser;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PJLVariableParserLegacy implements DataTypeVariableParser {

    private static final String PJL_USE_KEY = "PJL_USE";

    private static final String PJL_JOBNAME_KEY = "PJL_JOBNAME";

    static final String ps = "%!PS-Adobe";

    static final String pcl_1 = "\033%-12345X";

    static final String pcl_2 = "\033E";

    static final String pjl = "@PJL";

    /**
     * Extracts whatever it can from the supplied header, returns a map with the data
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

        Map<String, String> varMap = new HashMap<String, String>();

        varMap.put(PJL_USE_KEY, "1");

        String[] parms = getPJLparms(aHeader);

        if (parms != null) {
            // set PJL_JOBNAME_KEY if exists
            if (!parms[0].trim().equals(""))
                varMap.put(PJL_JOBNAME_KEY, parms[0]);
            // find requested data type.
            if (parms[1].equalsIgnoreCase(DataTyp.getTypName(1))) {
                varMap.put("DATATYPE", DataTyp.getTypName(1));
            } else if (parms[1].equalsIgnoreCase(DataTyp.getTypName(3))) {
                varMap.put("DATATYPE", DataTyp.getTypName(3));
            }
        }
        return varMap;
    }

    /**
     * It returns an array of two strings. the first one is the jobname if
     * there is one, otherwise "false". The second is the datatype. (In
     * general only PS and PCL can be detected). If no datatype can be detected
     * "false" is returned.
     */
    public String[] getPJLparms(byte[] aHeader) {
        int lf = 0;
        int start = 0;
        String[] result = {"false", "false"};
        boolean enter = false;
        boolean name = false;

        // create a local buffer, a copy of the data.
        byte[] bb = new byte[aHeader.length];
        for (int i = 0; i < aHeader.length; i++) {
            bb[i] = aHeader[i];
            // treat all whitespace as blanks.
            if (bb[i] == '\t' || bb[i] == '\u000B' || bb[i] == '\u000C')
                bb[i] = ' ';
        }

        String str = ConverterUtil.convert(aHeader, aHeader.length);

        // preamble need not have linebreaks, maybe the whole buffer is one
        // line with no termination.

        while ((lf = str.indexOf("\n", start)) > 0) { // find each linefeed
            String sub = str.substring(start, lf);
            start = lf + 1; // the next one, maybe.

            if (sub.regionMatches(true, 0, "@PJL JOB NAME", 0, 13)) {
                try {
                    result[0] = sub.substring(sub.indexOf("=") + 1).trim();
                    if (result[0].charAt(0) == '"')
                        result[0] = result[0].substring(1, result[0].length() - 1);
                    name = true;
                } catch (Exception e) {
                    result[0] = "false";
                }
            } else if (sub.regionMatches(true, 0, "@PJL ENTER LANGUAGE", 0, 19)) {
                try {
                    result[1] = sub.substring(sub.indexOf("=") + 1).trim();
                    enter = true;
                } catch (Exception e) {
                    result[1] = "false";
                }
            }
            if (enter && name)
                break;
        }

        // check if still nothing. Let's do a serious Scan
        // PS or PCL can follow the @PJL in the preamble, despite still being in PJL land
        if (!enter) {
            for (start = 0; start < aHeader.length; start++) {
                if (str.startsWith("@PJL", start))
                    break;
            }

            while (start < aHeader.length) {
                // search till we find \n
                if (str.charAt(start++) == '\n')
                    break;
            }
            // now what is left starting with start is the job. let's see what it is.

            str = str.substring(start); // this should be our PS or PCL :-)

            while ((lf = str.indexOf("\n")) >= 0) {
                if (str.startsWith(ps)) {
                    result[1] = "POSTSCRIPT";
                    break;
                } else if (str.startsWith(pcl_1) || str.startsWith(pcl_2)) {
                    result[1] = "PCL";
                    break;
                }
                // if we get here, we still don't know what it is and look at the next lines.
                str = str.substring(lf + 1);
            }
        }
        return result;
    }
}
