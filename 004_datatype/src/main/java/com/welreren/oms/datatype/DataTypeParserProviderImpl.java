package com.welreren.oms.datatype;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the <code>DataTypeParserProvider</code>.
 *
 */
public class DataTypeParserProviderImpl implements DataTypeParserProvider {
	
	/**
	 * Sets the list of DataTypeParsers to be used by this DataTypeParserProvider.
	 * 
	 * @param aParsers a list of DataTypeParser instances
	 */
	public void setParsers(List<DataTypeParser> aParsers) {
		parsers = aParsers;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welreren.oms.datatype.DataTypeParserProvider#getParsers()
	 */
	@Override
	public List<DataTypeParser> getParsers() {
		return parsers != null ? new ArrayList<>(parsers) : new ArrayList<>();
	}

	/*
	 * (non-Javadoc)
	 * @see com.welreren.oms.datatype.DataTypeParserProvider#getRecognizers()
	 */
    @Override
    public List<DataTypeRecognizer> getRecognizers() {
        return recognizers != null ? new ArrayList<>(recognizers) : new ArrayList<>();
    }
	
	/**
	 * Setter for recognizers. 
	 * 
	 * @param aRecognizers list of DataTypeRecognizers to set
	 */
    public void setRecognizers(List<DataTypeRecognizer> aRecognizers) {
        recognizers = aRecognizers;
    }

	private List<DataTypeParser> parsers;
	private List<DataTypeRecognizer> recognizers;	
}
