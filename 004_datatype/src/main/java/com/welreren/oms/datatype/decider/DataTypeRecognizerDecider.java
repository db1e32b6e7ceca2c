package com.welreren.oms.datatype.decider;

import com.welreren.oms.datatype.DataTypeResult;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Picks the single DataTypeResult to use out of all results produced by the registered
 * recognizers.
 */
public interface DataTypeRecognizerDecider {

	/**
	 * Decide which {@link DataTypeResult} is the correct one of a list of their occurrences.
	 * Only one matching result is allowed as result.
	 *
	 * @param aResultList the list of {@link DataTypeResult}s, must not be <code>null</code>
	 * @return the matching {@link DataTypeResult}, never <code>null</code>.
	 * @throws DataTypeRecognizerDeciderException in case of not exact one result
	 */
	@NotNull
	DataTypeResult decide(@NotNull final List<DataTypeResult> aResultList) throws DataTypeRecognizerDeciderException;

}
