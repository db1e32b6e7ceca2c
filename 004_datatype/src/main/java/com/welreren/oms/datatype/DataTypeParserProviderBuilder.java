/*
 * Builds a provider with two parsers and one recognizer. The parsers are a spooler parser for the
 * given encoding and a generic parser using the shared variable-parser service. The recognizer is
 * a single generic one. Each createProvider call creates new instances.
 */
package com.welreren.oms.datatype;

import com.welreren.oms.datatype.spooler.SpoolerDataTypeParser;
import com.welreren.oms.datatype.variableparser.DataTypeVariableParserService;

import java.util.Arrays;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class DataTypeParserProviderBuilder {

    @NotNull
    private final String h046Encoding;
    @NotNull
    private final DataTypeVariableParserService parserService;

    /**
     * The constructor is package-private, so only code in this package can create a builder.
     */
    DataTypeParserProviderBuilder(@NotNull String aH046Encoding, @NotNull DataTypeVariableParserService aParserService) {
        h046Encoding = aH046Encoding;
        parserService = aParserService;
    }

    @NotNull
    public DataTypeParserProvider createProvider() {
        // The list order is the order in which DataTypeParserService queries the parsers and
        // concatenates their results.
        DataTypeParserProviderImpl returnProvider = new DataTypeParserProviderImpl();

        // the parsers used by the provider
        returnProvider.setParsers(Arrays.asList(
                new SpoolerDataTypeParser(h046Encoding),
                new GenericDataTypeParser(parserService)
        ));

        // a single generic recognizer
        returnProvider.setRecognizers(Collections.singletonList(new GenericDataTypeRecognizer()));

        return returnProvider;
    }
}
