package com.welreren.oms.datatype;

import java.util.List;

/**
 * Interface for the DataTypeParserProvider which is responsible for the decisions
 * to use the concrete DataTypeParsers for each datatype.
 */
public interface DataTypeParserProvider {
	
	/**
	 * Returns the DataTypeParsers this implementation will use for the
	 * compution of the concrete DataTypeEntries for every content.
	 * Each DataTypeParser provides the interface <code>DataTypeParser</code>.
	 * 
	 * @return the list of the registered DataTypeParsers
	 */
	List<DataTypeParser> getParsers();

	/**
	 * Returns the DataTypeRecognizers this implementation will use for the
	 * compution of the DataTypeResults for every entry.
	 * 
	 * @return the list of the registered DataTypeRecognizers
	 */
	List<DataTypeRecognizer> getRecognizers();
}
