package com.welreren.oms.datatype.variableparser.parsers.legacy;

import com.welreren.oms.datatype.DataTypeParserException;
import com.welreren.oms.datatype.util.ConverterUtil;
import com.welreren.oms.datatype.util.HeaderHintUtil;
import com.welreren.oms.datatype.variableparser.DataTypeVariableParser;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This class is a specific implementation of DataTypeParser. There are the following sapscript RDI parameters
 * retrieved
 * and set in the hashtable:<br>
 * <ul>
 * <li>STXRDI_RDIVERSION</li>
 * <li>STXRDI_MANDT</li>
 * <li>STXRDI_DOCNUM</li>
 * <li>STXRDI_TDSPRAS</li>
 * <li>STXRDI_TDFORM</li>
 * <li>STXRDI_TDDEVICE</li>
 * <li>STXRDI_HOST</li>
 * <li>STXRDI_BATCH</li>
 * <li>STXRDI_TDPAGESLCT</li>
 * <li>STXRDI_TDCOPIES</li>
 * <li>STXRDI_TDDEST</li>
 * <li>STXRDI_TDPRINTER</li>
 * <li>STXRDI_TDPREVIEW</li>
 * <li>STXRDI_TDNOPREV</li>
 * <li>STXRDI_TDNOPRINT</li>
 * <li>STXRDI_TDNEWID</li>
 * <li>STXRDI_TDDATASET</li>
 * <li>STXRDI_TDSUFFIX1</li>
 * <li>STXRDI_TDSUFFIX2</li>
 * <li>STXRDI_TDIMMED</li>
 * <li>STXRDI_TDDELETE</li>
 * <li>STXRDI_TDLIFETIME</li>
 * <li>STXRDI_TDSCHEDULE</li>
 * <li>STXRDI_TDSENDDATE</li>
 * <li>STXRDI_TDSENDTIME</li>
 * <li>STXRDI_TDTELELAND</li>
 * <li>STXRDI_TDTELENUM</li>
 * <li>STXRDI_TDTITLE</li>
 * <li>STXRDI_TDTEST</li>
 * <li>STXRDI_TDPROGRAM</li>
 * <li>STXRDI_TDSCRNPOS</li>
 * <li>STXRDI_TDCOVER</li>
 * <li>STXRDI_TDCOVTITLE</li>
 * <li>STXRDI_TDRECEIVER</li>
 * <li>STXRDI_TDDIVISION</li>
 * <li>STXRDI_TDAUTORITY</li>
 * <li>STXRDI_TDARMOD</li>
 * <li>STXRDI_TDIEXIT</li>
 * <li>STXRDI_TDGETOTF</li>
 * <li>STXRDI_TDFAXUSER</li>
 * </ul>
 */
public class RDIVariableParserLegacy implements DataTypeVariableParser {

    private final String h046Encoding;

    private static final String JOBPRINTER_KEY = "JOBPRINTER";

    /**
     * Widths of the 40 fixed-width fields, in the same order as rdiNames; they add up to 520
     * characters.
     */
    private static final int[] rdilen = {
            // 6 VERSION
            6, 3, 10, 1, 16, 8, 64, 1, 60, 3, 4, 8, 1, 1, 1, 1, 6, 4, 12, 1, 1, 1, 3, 8, 6, 3, 30, 50, 1, 40, 15, 1, 68,
            12, 12, 12, 1, 1, 1, 12};

    // The STXRDI-parameter names, the order is the same as the length array
    private static final String[] rdiNames = {"STXRDI_RDIVERSION", "STXRDI_MANDT", "STXRDI_DOCNUM", "STXRDI_TDSPRAS",
            "STXRDI_TDFORM", "STXRDI_TDDEVICE", "STXRDI_HOST", "STXRDI_BATCH", "STXRDI_TDPAGESLCT", "STXRDI_TDCOPIES",
            "STXRDI_TDDEST", "STXRDI_TDPRINTER", "STXRDI_TDPREVIEW", "STXRDI_TDNOPREV", "STXRDI_TDNOPRINT",
            "STXRDI_TDNEWID", "STXRDI_TDDATASET", "STXRDI_TDSUFFIX1", "STXRDI_TDSUFFIX2", "STXRDI_TDIMMED",
            "STXRDI_TDDELETE", "STXRDI_TDLIFETIME", "STXRDI_TDSCHEDULE", "STXRDI_TDSENDDATE", "STXRDI_TDSENDTIME",
            "STXRDI_TDTELELAND", "STXRDI_TDTELENUM", "STXRDI_TDTITLE", "STXRDI_TDTEST", "STXRDI_TDPROGRAM",
            "STXRDI_TDSCRNPOS", "STXRDI_TDCOVER", "STXRDI_TDCOVTITLE", "STXRDI_TDRECEIVER", "STXRDI_TDDIVISION",
            "STXRDI_TDAUTORITY", "STXRDI_TDARMOD", "STXRDI_TDIEXIT", "STXRDI_TDGETOTF", "STXRDI_TDFAXUSER"};

    public RDIVariableParserLegacy(@NotNull String aH046Encoding) {
        h046Encoding = aH046Encoding;
    }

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
        String[] RDIparms;
        Map<String, String> varMap = new HashMap<String, String>();

        // parse the sapscript RDI params.
        RDIparms = getRDIparms(aHeader);

        if (RDIparms != null) {
            for (int i = 0; i < RDIparms.length; i++) {
                if (!RDIparms[i].trim().equals("")) {
                    varMap.put(getRDIName(i), RDIparms[i].trim());
                    // Index 10 is STXRDI_TDDEST; its value is also copied to JOBPRINTER.
                    if (i == 10)
                        varMap.put(JOBPRINTER_KEY, RDIparms[i].trim());
                }
            }
        }
        return varMap;
    }

    /**
     * Splits the first line of the header into the 40 fixed-width RDI fields.
     * Fields that do not fit completely into the first line are returned as "".
     *
     * @return the corresponding identification parameters.
     */
    private String[] getRDIparms(byte[] aHeader) {
        // convert using the configured SAP encoding.
        String[] result = new String[40];
        int slength;

        // Decoded with the configured SAP encoding rather than the default one, so the field
        // offsets are counted in decoded characters.
        String str = ConverterUtil.convert(aHeader, aHeader.length, h046Encoding);

        // The line end is the first '\r', or else the first '\n'. With neither, slength becomes 0
        // and every field is returned as "".
        slength = str.indexOf("\r");
        if (slength < 0)
            slength = str.indexOf("\n");
        slength += 1;

        // Fields begin at offset 1, so the first character of the line is skipped. A field is
        // taken only if it ends strictly before the line terminator; e.g. the version field is
        // characters 1 to 6.
        for (int i = 0, start = 1, end; i < 40; i++) {
            end = start + rdilen[i];

            if (slength > end) {
                result[i] = str.substring(start, end);
            } else {
                result[i] = "";
            }
            start = end;
        }
        return result;
    }

    private String getRDIName(int index) {
        // Non-short-circuit & is harmless here, because both operands are plain comparisons.
        if (index > -1 & index < rdiNames.length) {
            return rdiNames[index];
        }
        return "unknown";
    }

}
