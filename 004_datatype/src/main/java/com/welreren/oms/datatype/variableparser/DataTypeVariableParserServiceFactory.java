/*
 * Holds a DataTypeVariableParserFactory passed in at construction, the same registry type that
 * DataTypeVariableParserService uses to look up parsers by id.
 */
package com.welreren.oms.datatype.variableparser;

import org.jetbrains.annotations.NotNull;

/**
 * DataTypeVariableParserService Factory
 */
public class DataTypeVariableParserServiceFactory {

    @NotNull
    private final DataTypeVariableParserFactory variableParserFactory;

    @SuppressWarnings("NullableProblems")
    public DataTypeVariableParserServiceFactory(@NotNull DataTypeVariableParserFactory aVariableParserFactory) {
        variableParserFactory = aVariableParserFactory;
    }
}
