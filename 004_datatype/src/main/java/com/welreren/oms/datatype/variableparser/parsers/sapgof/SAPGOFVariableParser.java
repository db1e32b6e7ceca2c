package com.welreren.oms.datatype.variableparser.parsers.sapgof;

import java.util.HashMap;
import java.util.Map;

//std:off
public class SAPGOFVariableParser {

	/**
	 * parse data part and extract variables
	 * 
	 * @param aDataPart data part to parse
	 * @param aLineStartKey key at begin of each line
	 * @param aKeyEndString separator between key and value
	 * @param aPropertyPrefix prefix for map key of variables
	 * @param aRecognitionKeyWord keyword to recognize an SAP GOF data-part
	 */
	public VariableParserResult parseVariables(String aDataPart,String aLineStartKey, String aKeyEndString, String aPropertyPrefix, String aRecognitionKeyWord) throws Throwable{
		// init variable
		Map<String, String> variables = new HashMap<String, String>();
		// The default is true, and it stays true when the data part ends without a non-key line.
		boolean dataPartTooSmall = true;
			// read in sap jcl tags
			if(aDataPart.trim().indexOf(aRecognitionKeyWord)==0){
				// Character 0x15 is treated as a line break as well.
				aDataPart = aDataPart.replace('\u0015', '\n');
				String[] lines = aDataPart.split("\\n");
				int lineCount;
				for (lineCount = 0; lineCount < lines.length; lineCount++) {
					int keyStart = lines[lineCount].trim().indexOf(aLineStartKey);
					// The first line that does not begin with the key, or has no separator, ends
					// the variable block.
					if(keyStart !=0) {
						break;
					}
					int keyEnd = lines[lineCount].trim().indexOf(aKeyEndString);
					if(keyEnd == -1){
						break;
					}
					String line = lines[lineCount].trim();
					// An empty key or an empty value is skipped silently.
					if(keyStart + 1 < keyEnd){
						String propertyKey = line.substring(keyStart + 1, keyEnd);
						if(keyEnd + 1 < line.length()){
							String propertyValue = line.substring(keyEnd + 1, line.length());
							variables.put(aPropertyPrefix + propertyKey, propertyValue);
						}
					}
				}
				// The data is too small unless the block ended on a line that does not begin with
				// the key. In that case the variables are thrown away.
				dataPartTooSmall = !((lineCount < lines.length) && ((lines[lineCount].trim().indexOf(aLineStartKey))!=0));
			} else {
				dataPartTooSmall =false;
			}

		VariableParserResult vpr = new VariableParserResult();
		if(dataPartTooSmall) variables = new HashMap<String, String>();
		vpr.setDataPartTooSmall(dataPartTooSmall);
		vpr.setVariables(variables);

		return vpr;
	}
}
