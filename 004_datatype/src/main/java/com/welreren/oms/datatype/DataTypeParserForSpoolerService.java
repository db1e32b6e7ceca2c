/*
 * Implements DataTypeParser for the spooler. Every recognizer from the provider runs over the
 * header, the decider picks one DataTypeResult, and that result becomes a single DataTypeEntry.
 * The variables map starts with DATATYPE and PJL_USE set to "0". Values from the variable parser
 * selected by the result's id are then merged on top. The entry's type is read back from the map
 * after that merge.
 */
package com.welreren.oms.datatype;

import com.welreren.oms.datatype.decider.DataTypeRecognizerDecider;
import com.welreren.oms.datatype.util.HeaderHintUtil;
import com.welreren.oms.datatype.variableparser.DataTypeVariableParserService;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of the <code>DataTypeParser</code>-interface for the spooler.
 * <p>
 * After the recognition this returns only one <code>DataTypeEntry</code>.
 *
 */
public class DataTypeParserForSpoolerService implements DataTypeParser {

    private static final Log log = LogFactory.getLog("eoms.data-type.parser-service-for-spooler");

    private static final String DATATYPE_KEY = "DATATYPE";
    private static final String PJL_USE_KEY = "PJL_USE";

    @NotNull
    private final DataTypeParserProvider provider;

    @NotNull
    private final DataTypeRecognizerDecider decider;

    @NotNull
    private final DataTypeVariableParserService variableParserService;

    public DataTypeParserForSpoolerService(@NotNull DataTypeParserProvider aProvider,
                                           @NotNull DataTypeRecognizerDecider aDecider, @NotNull DataTypeVariableParserService aVariableParserService) {
        provider = aProvider;
        decider = aDecider;
        variableParserService = aVariableParserService;

        // Each construction logs the version, and the first one triggers BuildVersion to read its
        // properties resource.
        log.info("Version : " + BuildVersion.getVersion());
    }

    @Override
    @NotNull
    public List<DataTypeEntry> parse(byte[] aHeader, @Nullable URL aURL) throws DataTypeParserException {
        // if no header has been given the header will be fetched from URL
        if (aHeader == null) {
            // Only a missing header is replaced; the original URL is still passed to the
            // recognizers and the variable parser.
            aHeader = HeaderHintUtil.getHeaderHint(aURL);
        }
        List<DataTypeResult> dataTypes = new ArrayList<>();

        // for each DataTypeRecognizer compute the DataTypeResult
        for (DataTypeRecognizer recognizer : provider.getRecognizers()) {
            try {
                // Results from all recognizers are concatenated in provider order before the
                // decider sees them.
                dataTypes.addAll(recognizer.recognize(aHeader, aURL));
            } catch (Exception e) {
                // A failure in any one recognizer aborts the whole parse.
                throw new DataTypeParserException("problem with recognizer", e);
            }
        }

        // decide for a data type result
        DataTypeResult dataType;
        try {
            // If the recognizers returned nothing, the decider receives an empty list.
            dataType = decider.decide(dataTypes);
        } catch (Exception exc) {
            throw new DataTypeParserException(exc);
        }
        if (dataType == null) {
            // A null decision is turned into a checked exception, so callers never get an empty
            // result list.
            throw new DataTypeParserException("no result");
        }

        // initialize the variables map
        Map<String, String> variables = new HashMap<>();
        variables.put(DATATYPE_KEY, dataType.getType());
        variables.put(PJL_USE_KEY, "0");
        // putAll runs after the defaults, so a variable parser that returns DATATYPE or PJL_USE
        // replaces the preset values.
        variables.putAll(variableParserService.parse(dataType.getVariableParserId(), aHeader, aURL));

        // finally create the DataTypeEntry with the specific DataTypeParserInfo
        List<DataTypeEntry> resultListWithOneEntry = new ArrayList<>();
        // The parser name stays empty. The type comes from the map, so a DATATYPE value set by the
        // variable parser becomes the entry type.
        resultListWithOneEntry.add(DataTypeEntry.createNew(
                DataTypeParserInfo.createNew("", dataType.getRecognizer(), dataType.getVariableParserId()),
                variables.get(DATATYPE_KEY),
                variables
        ));
        return resultListWithOneEntry;
    }
}
