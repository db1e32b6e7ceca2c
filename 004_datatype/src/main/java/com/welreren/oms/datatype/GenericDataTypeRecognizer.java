/*
 * Names the data type of a header through the inherited process method, producing DataTypeResult
 * items that carry this class's simple name, the matched type and the variable parser id. No
 * variable parsing runs here, so recognition is cheaper than GenericDataTypeParser but yields no
 * variables. Errors surface as DataTypeRecognizerException.
 */
package com.welreren.oms.datatype;

import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericDataTypeRecognizer extends DataTypeAbstractProcessor<DataTypeResult, DataTypeRecognizerException>
        implements DataTypeRecognizer {

    /**
     * GenericDataTypeRecognizer recognizes {@link DataTypeResult}s based on registered Datatype recognizers.
     */
    public GenericDataTypeRecognizer() {
    }

    @Override
    @NotNull
    protected Factory<DataTypeResult, DataTypeRecognizerException> createFactory(byte[] aHeader, @Nullable final URL aURL) {
        return new Factory<DataTypeResult, DataTypeRecognizerException>() {
            @Override
            @NotNull
            public DataTypeResult createItem(@NotNull final String aType, @NotNull final String aVariableParserId) {
                // The simple name stored here is what DataTypeRecognizerDeciderService matches to
                // prefer these results, so renaming the class changes which result is chosen.
                return DataTypeResult.createNew(GenericDataTypeRecognizer.class.getSimpleName(), aType, aVariableParserId);
            }

            @Override
            @NotNull
            public DataTypeRecognizerException createException(@NotNull final String aMessage) {
                return new DataTypeRecognizerException(aMessage);
            }

            @Override
            @NotNull
            public DataTypeRecognizerException createException(@NotNull String aMessage, @NotNull Exception aCause) {
                // The message is used as a format string with the URL as argument, e.g. "cannot
                // read %s" becomes "cannot read file:/a.txt"; a null URL prints "null".
                return new DataTypeRecognizerException(String.format(aMessage, aURL), aCause);
            }
        };
    }

    @Override
    @NotNull
    public List<DataTypeResult> recognize(byte[] aHeader, @Nullable URL aURL) throws DataTypeRecognizerException {
        return process(aHeader, aURL);
    }

}
