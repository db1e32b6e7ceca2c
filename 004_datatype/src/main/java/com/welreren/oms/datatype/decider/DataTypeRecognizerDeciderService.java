/*
 * Picks the single DataTypeResult from several recognizer results with the filter chain of
 * DataTypeAbstractDeciderService. Results whose recognizer contains "GenericDataTypeRecognizer"
 * win over others, the type comes from the result, and failures become
 * DataTypeRecognizerDeciderException.
 */
package com.welreren.oms.datatype.decider;

import com.welreren.oms.datatype.DataTypeResult;

import org.jetbrains.annotations.NotNull;

public class DataTypeRecognizerDeciderService
        extends DataTypeAbstractDeciderService<DataTypeResult, DataTypeRecognizerDeciderException>
        implements DataTypeRecognizerDecider {

    /**
     * Results created by a GenericDataTypeRecognizer are preferred.
     */
    @Override
    protected boolean hasPreferredOrigin(@NotNull final DataTypeResult aItem) {
        // Example: a Generic "PDF" result and another recognizer's "PDF" result leave only the
        // Generic one; with no Generic result every item is kept.
        return aItem.getRecognizer().contains("GenericDataTypeRecognizer");
    }

    @Override
    @NotNull
    protected String typeOf(@NotNull final DataTypeResult aItem) {
        return aItem.getType();
    }

    @Override
    @NotNull
    protected DataTypeRecognizerDeciderException createException(@NotNull final String aMessage) {
        return new DataTypeRecognizerDeciderException(aMessage);
    }

}
