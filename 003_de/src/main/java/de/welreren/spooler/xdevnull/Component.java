/*
 * Holds a component's name, id and expiry date, read from and written to the attributes of a dom4j
 * element, and renders them as line-based check text between +COMPONENT and -COMPONENT. An empty
 * buffer and the epoch date both mean "not set". readXML first resets all three with init, so an
 * attribute the element lacks stays unset. Both buildCheckString and writeXML skip unset values.
 * Dates are read and written as yyyy-MM-dd text through the shared SDF.
 */
package de.welreren.spooler.xdevnull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.dom4j.Attribute;
import org.dom4j.Element;

/*
 * Eine Komponente eines Produkts (Name, Id, Gültigkeit) im Lizenzmodell
 */
public class Component {
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");

	private StringBuffer name = new StringBuffer();
	private StringBuffer id = new StringBuffer();
	/**
	 * The epoch date means "no expiry"; every check against new Date(0) uses it to leave the date
	 * out.
	 */
	private Date dateOfExpiry = new Date(0);

	public Component(){
		super();
	}
	/**
	 * Called by readXML so that a reused component does not keep values from the element it read
	 * before.
	 */
	void init(){
		this.name = new StringBuffer();
		this.id = new StringBuffer();
		this.dateOfExpiry = new Date(0);
	}
	StringBuffer buildCheckString(){
		StringBuffer returnStringBuffer = new StringBuffer();
		// A component with neither name nor id gives an empty buffer, even when it has a date;
		// e.g. name "A" and id "7" with no date give "+COMPONENT\nname A\nid 7\n-COMPONENT\n".
		if ( this.name.length()>0 || this.id.length()>0 ){
			returnStringBuffer.append("+COMPONENT\n");
			if ( this.name.length()>0 ){returnStringBuffer.append("name "+this.name+"\n");}
			if ( this.id.length()>0 ){returnStringBuffer.append("id "+this.id+"\n");}
			if ( !this.dateOfExpiry.equals(new Date(0)) ){returnStringBuffer.append("dateOfExpiry "+this.getDateOfExpiry()+"\n");}
			returnStringBuffer.append("-COMPONENT\n");
		}
		return returnStringBuffer;
	}
	public void readXML(Element aElement){
		init();
		Attribute attr = aElement.attribute("name");
		if ( attr!=null && attr.getValue()!=null ){
			this.name = new StringBuffer(attr.getValue());
		}
		attr = aElement.attribute("id");
		if ( attr!=null && attr.getValue()!=null ){
			this.id = new StringBuffer(attr.getValue());
		}
		attr = aElement.attribute("dateOfExpiry");
		if ( attr!=null && attr.getValue()!=null ){
			this.setDateOfExpiry(new StringBuffer(attr.getValue()));
		}
	}
	public void writeXML(Element aElement){
		Element componentNode = aElement.addElement("component");
		// Attributes are added in the order dateOfExpiry, id, name, and unset ones are left out.
		if ( !this.dateOfExpiry.equals(new Date(0)) ){componentNode.addAttribute("dateOfExpiry",getDateOfExpiry().toString());}
		if ( this.id.length()>0 ){componentNode.addAttribute("id",this.id.toString());}
		if ( this.name.length()>0 ){componentNode.addAttribute("name",this.name.toString());}
	}
	@Override
	public Component clone(){
		Component component = new Component();
		component.name = new StringBuffer(this.name);
		component.id = new StringBuffer(this.id);
		component.dateOfExpiry = new Date(this.dateOfExpiry.getTime());
		return component;
	}
	/**
	 * Returns the held buffer itself, so appending to it changes the component; the setters store
	 * a copy instead.
	 */
	public StringBuffer getName() {
		return this.name;
	}
	public void setName(StringBuffer name) {
		this.name = new StringBuffer(name);
	}
	public StringBuffer getId() {
		return this.id;
	}
	public void setId(StringBuffer id) {
		this.id = new StringBuffer(id);
	}
	public StringBuffer getDateOfExpiry() {
		return new StringBuffer(SDF.format(this.dateOfExpiry));
	}
	public Date getDateOfExpiryObj() {
		return this.dateOfExpiry;
	}
	public void setDateOfExpiry(StringBuffer aDateOfExpiry) {
		// The date is reset to the epoch first, so text that does not parse leaves the expiry
		// unset rather than keeping the old date; the parse error is ignored.
		this.dateOfExpiry = new Date(0);
		try{
			this.dateOfExpiry = SDF.parse(aDateOfExpiry.toString());
		}
		catch(Exception e){
		}
	}
}
