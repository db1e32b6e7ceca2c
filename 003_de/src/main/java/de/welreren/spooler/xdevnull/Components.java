/*
 * Holds a product's components as a list; its check text wraps each component's text in
 * +COMPONENTS and -COMPONENTS and is empty for an empty list, and clone gives a list of copied
 * components.
 */
package de.welreren.spooler.xdevnull;

import java.util.ArrayList;

/*
 * Komponenten eines Produkts
 */
public class Components extends ArrayList<Component> {
	public static final long serialVersionUID = 1L;

	public Components(){
	}
	StringBuffer buildCheckString(){
		StringBuffer returnStringBuffer = new StringBuffer();
		if ( this.size()>0 ){
			returnStringBuffer.append("+COMPONENTS\n");
			for (int i=0;i<this.size();i++){
				returnStringBuffer.append(this.get(i).buildCheckString());
			}
			returnStringBuffer.append("-COMPONENTS\n");
		}
		return returnStringBuffer;
	}
	@Override
	public Components clone(){
		Components components = new Components();
		for (int i=0;i<this.size();i++){
			components.add(this.get(i).clone());
		}
		return components;
	}
}
