/*
 * Picks the single DataTypeEntry from several parser results with the filter chain of
 * DataTypeAbstractDeciderService. Entries whose parser name contains "RuleDataTypeParser" are kept
 * over others, type names come from the entry, and a result count other than one becomes
 * DataTypeParserDeciderException.
 */
package com.welreren.oms.datatype.decider;

import com.welreren.oms.datatype.DataTypeEntry;

import org.jetbrains.annotations.NotNull;

public class DataTypeParserDeciderService
        extends DataTypeAbstractDeciderService<DataTypeEntry, DataTypeParserDeciderException>
        implements DataTypeParserDecider{

    /**
     * Entries created by a RuleDataTypeParser are preferred.
     */
    @Override
    protected boolean hasPreferredOrigin(@NotNull final DataTypeEntry aItem) {
        // A substring test, so any parser name containing the text counts; when no entry matches,
        // the origin filter leaves the list unchanged.
        return aItem.getParserInfo().getParserName().contains("RuleDataTypeParser");
    }

    @Override
    @NotNull
    protected String typeOf(@NotNull final DataTypeEntry aItem) {
        return aItem.getType();
    }

    @Override
    @NotNull
    protected DataTypeParserDeciderException createException(@NotNull final String aMessage) {
        return new DataTypeParserDeciderException(aMessage);
    }

}
