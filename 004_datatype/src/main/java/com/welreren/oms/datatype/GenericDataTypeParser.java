/*
 * Turns a header, given as bytes plus an optional URL, into DataTypeEntry items by handing both to
 * the inherited process method. The factory from createFactory captures that same header and URL,
 * so each matched type and variable parser id is turned into an entry whose variables come from
 * running the shared variable parser service on them. Failures are expressed as
 * DataTypeParserException through the factory's createException methods.
 */
package com.welreren.oms.datatype;

import com.welreren.oms.datatype.variableparser.DataTypeVariableParserService;

import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericDataTypeParser extends DataTypeAbstractProcessor<DataTypeEntry, DataTypeParserException> implements DataTypeParser {

    /**
     * Shared by every factory this parser creates; it supplies the variable map for each entry.
     */
    @NotNull
    private final DataTypeVariableParserService variableParserService;

    /**
     * GenericDataTypeParser builds {@link DataTypeEntry}s based on registered Datatype parsers.
     *
     * @param aParserService datatype variable parser service
     */
    public GenericDataTypeParser(@NotNull final DataTypeVariableParserService aParserService) {
        variableParserService = aParserService;
    }

    @Override
    @NotNull
    protected Factory<DataTypeEntry, DataTypeParserException> createFactory(final byte[] aHeader, @Nullable final URL aURL) {
        return new Factory<DataTypeEntry, DataTypeParserException>() {
            @Override
            @NotNull
            public DataTypeEntry createItem(@NotNull final String aType, @NotNull final String aVariableParserId) throws DataTypeParserException {
                // Parser info carries this class's simple name, an empty second field and the
                // variable parser id; the service call runs per item, so each match parses the
                // header again.
                return DataTypeEntry.createNew(
                        DataTypeParserInfo.createNew(GenericDataTypeParser.class.getSimpleName(), "", aVariableParserId), aType,
                        variableParserService.parse(aVariableParserId, aHeader, aURL));
            }

            @Override
            @NotNull
            public DataTypeParserException createException(@NotNull String aMessage) {
                return new DataTypeParserException(aMessage);
            }

            @Override
            @NotNull
            public DataTypeParserException createException(@NotNull String aMessage, @NotNull Exception aCause) {
                return new DataTypeParserException(aMessage, aCause);
            }
        };
    }

    @Override
    public List<DataTypeEntry> parse(byte[] aHeader, URL aURL) throws DataTypeParserException {
        return process(aHeader, aURL);
    }
}
