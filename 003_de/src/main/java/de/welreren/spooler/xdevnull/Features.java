/*
 * Holds a product's features as a list; its check text wraps each feature's text in +FEATURES and
 * -FEATURES and is empty for an empty list, and clone copies each feature.
 */
package de.welreren.spooler.xdevnull;

import java.util.ArrayList;

/*
 * Features eines Produkts
 */
public class Features extends ArrayList<Feature> {
	public static final long serialVersionUID = 1L;

	public Features(){
	}
	StringBuffer buildCheckString(){
		StringBuffer returnStringBuffer = new StringBuffer();
		if ( this.size()>0 ){
			returnStringBuffer.append("+FEATURES\n");
			for (int i=0;i<this.size();i++){
				returnStringBuffer.append(this.get(i).buildCheckString());
			}
			returnStringBuffer.append("-FEATURES\n");
		}
		return returnStringBuffer;
	}
	@Override
	public Features clone(){
		Features features = new Features();
		for (int i=0;i<this.size();i++){
			features.add(this.get(i).clone());
		}
		return features;
	}
}
