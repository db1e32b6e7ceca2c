/*
 * Holds a feature's name and value, read from and written to the attributes of a dom4j element,
 * and renders them as check text between +FEATURE and -FEATURE. As in the other xdevnull types, an
 * empty buffer means "not set", and readXML resets both values with init before reading.
 */
package de.welreren.spooler.xdevnull;

import org.dom4j.Attribute;
import org.dom4j.Element;

/*
 * Ein Feature eines Produkts (Name und Wert) im Lizenzmodell
 */
public class Feature {

	private StringBuffer name = new StringBuffer();
	private StringBuffer value = new StringBuffer();

	public Feature(){
		super();
	}
	void init(){
		this.name = new StringBuffer();
		this.value = new StringBuffer();
	}
	StringBuffer buildCheckString(){
		StringBuffer returnStringBuffer = new StringBuffer();
		// A feature without a name gives an empty buffer, even when it has a value; e.g. name "x"
		// and value "1" give "+FEATURE\nname x\nvalue 1\n-FEATURE\n".
		if ( this.name.length()>0 ){
			returnStringBuffer.append("+FEATURE\n");
			returnStringBuffer.append("name "+this.name+"\n");
			if ( this.value.length()>0 ){returnStringBuffer.append("value "+this.value+"\n");}
			returnStringBuffer.append("-FEATURE\n");
		}
		return returnStringBuffer;
	}
	public void readXML(Element aElement){
		init();
		Attribute attr = aElement.attribute("name");
		if ( attr!=null && attr.getValue()!=null ){
			this.name = new StringBuffer(attr.getValue());
		}
		attr = aElement.attribute("value");
		if ( attr!=null && attr.getValue()!=null ){
			this.value = new StringBuffer(attr.getValue());
		}
	}
	public void writeXML(Element aElement){
		Element featureNode = aElement.addElement("feature");
		if ( this.value.length()>0 ){featureNode.addAttribute("value",this.value.toString());}
		// The name attribute is always written, even when empty; the value attribute only when it
		// is set.
		featureNode.addAttribute("name",this.name.toString());
	}
	@Override
	public Feature clone(){
		Feature feature = new Feature();
		feature.name = new StringBuffer(this.name);
		feature.value = new StringBuffer(this.value);
		return feature;
	}
	public StringBuffer getName() {
		return this.name;
	}
	public void setName(StringBuffer name) {
		this.name = new StringBuffer(name);
	}
	/**
	 * Returns the held buffer itself, not a copy.
	 */
	public StringBuffer getValue() {
		return this.value;
	}
	public void setValue(StringBuffer value) {
		this.value = new StringBuffer(value);
	}
}
