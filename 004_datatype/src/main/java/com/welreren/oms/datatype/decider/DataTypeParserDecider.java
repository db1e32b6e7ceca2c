package com.welreren.oms.datatype.decider;

import com.welreren.oms.datatype.DataTypeEntry;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Picks the single DataTypeEntry to use out of all entries produced by the registered parsers.
 */
public interface DataTypeParserDecider {

	/**
	 * Decide which {@link DataTypeEntry} is the correct one of a list of their occurrences.
	 * Only one matching result is allowed as result.
	 *
	 * @param aResultList the list of {@link DataTypeEntry}s, must not be <code>null</code>
	 * @return the matching {@link DataTypeEntry}, never <code>null</code>.
	 * @throws DataTypeParserDeciderException in case of not exact one result
	 */
	@NotNull
	DataTypeEntry decide(@NotNull final List<DataTypeEntry> aResultList) throws DataTypeParserDeciderException;

}
