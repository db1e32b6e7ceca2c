/*
 * Wires the parsing components for one encoding. It creates a variable-parser service, a provider
 * of parsers and recognizers built from that service, two deciders, a general parser and a spooler
 * parser. Both parsers share the same provider. The spooler parser also shares the recognizer
 * decider and the variable-parser service. getDefault uses the "latin1" constant. Every call to
 * getDefault or getDefaultWithEncoding builds a new Configurator with fresh components.
 */
package com.welreren.oms.datatype;

import com.welreren.oms.datatype.decider.DataTypeParserDecider;
import com.welreren.oms.datatype.decider.DataTypeParserDeciderService;
import com.welreren.oms.datatype.decider.DataTypeRecognizerDecider;
import com.welreren.oms.datatype.decider.DataTypeRecognizerDeciderService;
import com.welreren.oms.datatype.variableparser.DataTypeVariableParserService;

import org.jetbrains.annotations.NotNull;

/**
 * Class to configure the <code>DataTypeParser</code>.
 *
 */
public class Configurator {

    /**
     * LATIN1
     */
    public final static String DATATYPE_SPOOLER_RDI_LATIN1 = "latin1";
    /**
     * UTF-8
     */
    public final static String DATATYPE_SPOOLER_RDI_UTF8 = "utf8";

    public static Configurator getDefault() {
        return getDefaultWithEncoding(DATATYPE_SPOOLER_RDI_LATIN1);
    }

    public static Configurator getDefaultWithEncoding(@NotNull String aH046Encoding) {
        return new Configurator(aH046Encoding);
    }

    @NotNull
    private final DataTypeParserDecider parserDecider;
    @NotNull
    private final DataTypeRecognizerDecider recognizerDecider;
    @NotNull
    private final DataTypeParser parser;
    @NotNull
    private final DataTypeParser parserForSpooler;

    /**
     * The same encoding reaches both the variable-parser service and the provider builder, so both
     * parsers work with one encoding.
     */
    public Configurator(@NotNull String aH046Encoding) {
        DataTypeVariableParserService variableParserService = new DataTypeVariableParserService(aH046Encoding);
        DataTypeParserProvider dataTypeParserProvider = new DataTypeParserProviderBuilder(aH046Encoding, variableParserService).createProvider();
        // The parser decider is only returned by getParserDecider; neither parser built here
        // receives it.
        parserDecider = new DataTypeParserDeciderService();
        recognizerDecider = new DataTypeRecognizerDeciderService();
        parser = new DataTypeParserService(dataTypeParserProvider);
        // The recognizer decider passed here is the same object returned by getRecognizerDecider.
        parserForSpooler = new DataTypeParserForSpoolerService(dataTypeParserProvider, recognizerDecider, variableParserService);
    }

    @NotNull
    public DataTypeParserDecider getParserDecider() {
        return parserDecider;
    }

    @NotNull
    public DataTypeRecognizerDecider getRecognizerDecider() {
        return recognizerDecider;
    }

    /**
     *
     * @return the general parser collecting the results of all configured parsers
     */
    @NotNull
    public DataTypeParser getParser() {
        return parser;
    }

    /**
     *
     * @return the parser for the spooler
     */
    @NotNull
    public DataTypeParser getParserForSpooler() {
        return parserForSpooler;
    }
}
