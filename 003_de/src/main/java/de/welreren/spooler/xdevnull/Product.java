/*
 * Models one product node that is read from and written to a dom4j XML element. It holds a name,
 * id, type and three version parts, a test flag, a process count and an expiry date, plus lists of
 * features, components, servers and nested child products. readXML resets the state through init
 * and then fills attributes and builds the child lists recursively. writeXML does the reverse by
 * adding a product element under a given parent, and buildCheckString renders the same data as a
 * nested +PRODUCT/-PRODUCT text block. Across the class, Date(0) is the marker for "no expiry date
 * set".
 */
package de.welreren.spooler.xdevnull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public class Product {
	/**
	 * One formatter in year-month-day form serves both getDateOfExpiry and setDateOfExpiry, so
	 * text written by one can be parsed back by the other.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Text fields use an empty buffer, never null, to mean "not set"; buildCheckString, writeXML
	 * and isMatch test length() rather than null.
	 */
	private StringBuffer name = new StringBuffer();
	private StringBuffer majorVersion = new StringBuffer();
	private StringBuffer minorVersion = new StringBuffer();
	private StringBuffer buildVersion = new StringBuffer();
	private StringBuffer type = new StringBuffer();
	private StringBuffer id = new StringBuffer();
	private boolean testInstallation;
	private int numberOfProcesses;
	/**
	 * Epoch zero is the "no expiry" marker; this class and Products.findProduct both compare
	 * against new Date(0).
	 */
	private Date dateOfExpiry = new Date(0);
	
	/**
	 * These child lists are public, and Products.findProduct reads and modifies them directly on
	 * other Product instances.
	 */
	public Features features = new Features();
	public Components components = new Components();
	public Servers servers = new Servers();
	public Products products = new Products();

	public Product(){
		super();
	}
	/**
	 * Replaces every buffer and child list with a new object instead of clearing it, so buffers or
	 * lists handed out earlier keep their contents.
	 */
	public void init(){
		this.name = new StringBuffer();
		this.majorVersion = new StringBuffer();
		this.minorVersion = new StringBuffer();
		this.buildVersion = new StringBuffer();
		this.id = new StringBuffer();
		this.type = new StringBuffer();
		this.testInstallation = false;
		this.numberOfProcesses = 0;
		this.dateOfExpiry = new Date(0);
		
		this.features = new Features();
		this.components = new Components();
		this.servers = new Servers();
		this.products = new Products();
	}
	/**
	 * Produces one line per set field between +PRODUCT and -PRODUCT, followed by whatever each
	 * child list returns. For example, name "A" with id "7" and nothing else gives the lines name
	 * A, id 7 and testInstallation false. A product without a name yields an empty buffer, and its
	 * children are left out with it.
	 */
	public StringBuffer buildCheckString(){
		StringBuffer returnStringBuffer = new StringBuffer();
		if ( this.name.length()>0 ){
			returnStringBuffer.append("+PRODUCT\n");
			returnStringBuffer.append("name "+this.name+"\n");
			if ( this.majorVersion.length()>0 ){returnStringBuffer.append("majorVersion "+this.majorVersion+"\n");}
			if ( this.minorVersion.length()>0 ){returnStringBuffer.append("minorVersion "+this.minorVersion+"\n");}
			if ( this.buildVersion.length()>0 ){returnStringBuffer.append("buildVersion "+this.buildVersion+"\n");}
			if ( this.type.length()>0 ){returnStringBuffer.append("type "+this.type+"\n");}
			if ( this.id.length()>0 ){returnStringBuffer.append("id "+this.id+"\n");}
			// testInstallation is the only flag that is always written, so the text shows false
			// explicitly rather than omitting it.
			if (this.testInstallation){returnStringBuffer.append("testInstallation true\n");}
			else{returnStringBuffer.append("testInstallation false\n");}
			if ( this.numberOfProcesses>0 ){returnStringBuffer.append("numberOfProcesses "+this.numberOfProcesses+"\n");}
			// The expiry is printed in yyyy-MM-dd form, and only when a real date is stored.
			if ( !this.dateOfExpiry.equals(new Date(0)) ){returnStringBuffer.append("dateOfExpiry "+this.getDateOfExpiry()+"\n");}

			// The order here is features, components, products, servers; writeXML uses a different
			// order.
			returnStringBuffer.append(this.features.buildCheckString());
			returnStringBuffer.append(this.components.buildCheckString());
			returnStringBuffer.append(this.products.buildCheckString());
			returnStringBuffer.append(this.servers.buildCheckString());
			
			returnStringBuffer.append("-PRODUCT\n");
		}
		return returnStringBuffer;
	}
	/**
	 * Requires the id check to pass first, then narrows level by level. An empty major version on
	 * this product returns true without looking at minor or build. Otherwise the major version
	 * must pass, after which an empty minor returns true, and so on down to build. The argument
	 * buffers are compared with StringBuffer.equals.
	 */
	public boolean isMatch(StringBuffer aID, StringBuffer aMajorVersion, StringBuffer aMinorVersion, StringBuffer aBuildVersion ){
		if ( this.id.equals(aID) ){
			if ( this.majorVersion.length()==0 ){
				return true;
			}
			if ( this.majorVersion.equals(aMajorVersion) ){
				if ( this.minorVersion.length()==0 ){
					return true;
				}
				if ( this.minorVersion.equals(aMinorVersion) ){
					if ( this.buildVersion.length()==0 ){
						return true;
					}
					if ( this.buildVersion.equals(aBuildVersion) ){
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Always starts from init, so any attribute missing from the element keeps its default instead
	 * of a value from an earlier read.
	 */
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
		attr = aElement.attribute("majorVersion");
		if ( attr!=null && attr.getValue()!=null ){
			this.majorVersion = new StringBuffer(attr.getValue());
		}
		attr = aElement.attribute("minorVersion");
		if ( attr!=null && attr.getValue()!=null ){
			this.minorVersion = new StringBuffer(attr.getValue());
		}
		attr = aElement.attribute("buildVersion");
		if ( attr!=null && attr.getValue()!=null ){
			this.buildVersion = new StringBuffer(attr.getValue());
		}
		attr = aElement.attribute("type");
		if ( attr!=null && attr.getValue()!=null ){
			this.type = new StringBuffer(attr.getValue());
		}
		// Only the exact strings "true" or "false" are recognised; any other value leaves the
		// false set by init.
		attr = aElement.attribute("testInstallation");
		if ( attr!=null && attr.getValue()!=null ){
			if ( attr.getValue().equals("true") ){this.testInstallation = true;}
			else if ( attr.getValue().equals("false") ){this.testInstallation = false;}
		}
		// Unparseable text leaves the Date(0) marker, because setDateOfExpiry resets the date
		// before it parses.
		attr = aElement.attribute("dateOfExpiry");
		if ( attr!=null && attr.getValue()!=null ){
			this.setDateOfExpiry(new StringBuffer(attr.getValue()));
		}
		// A non-numeric value falls back to 0, which buildCheckString and writeXML treat as "not
		// set".
		attr = aElement.attribute("numberOfProcesses");
		if ( attr!=null && attr.getValue()!=null ){
			try{
				this.numberOfProcesses = Integer.parseInt(attr.getValue());
			}
			catch (NumberFormatException e){
				this.numberOfProcesses = 0;
			}
		}
		// selectNodes with a bare name finds only direct child elements. Nested product elements
		// recurse through readXML, so the tree is built to any depth.
		List<Node> nodes = aElement.selectNodes("feature");
		for (Node node : nodes) {
			Feature feature = new Feature();
			feature.readXML((Element)node);
			this.features.add(feature);
		}
		nodes = aElement.selectNodes("server");
		for (Node node : nodes) {
			Server server = new Server();
			server.readXML((Element)node);
			this.servers.add(server);
		}
		nodes = aElement.selectNodes("component");
		for (Node node : nodes) {
			Component component = new Component();
			component.readXML((Element)node);
			this.components.add(component);
		}
		nodes = aElement.selectNodes("product");
		for (Node node : nodes) {
			Product product = new Product();
			product.readXML((Element)node);
			this.products.add(product);
		}
	}
	/**
	 * Adds a new product child under aElement rather than filling aElement itself. id and name are
	 * always written, even when empty, while the other attributes appear only when set. Children
	 * are written in the order products, features, components, servers.
	 */
	public void writeXML(Element aElement){
		Element product = aElement.addElement("product");
		if ( !this.dateOfExpiry.equals(new Date(0)) ){product.addAttribute("dateOfExpiry",getDateOfExpiry().toString());}
		if ( this.numberOfProcesses>0 ){product.addAttribute("numberOfProcesses",String.valueOf(this.numberOfProcesses));}
		if ( this.testInstallation==true ){product.addAttribute("testInstallation","true");}
		else{product.addAttribute("testInstallation","false");}
		if ( this.type.length()>0 ){product.addAttribute("type",this.type.toString());}
		if ( this.buildVersion.length()>0 ){product.addAttribute("buildVersion",this.buildVersion.toString());}
		if ( this.minorVersion.length()>0 ){product.addAttribute("minorVersion",this.minorVersion.toString());}
		if ( this.majorVersion.length()>0 ){product.addAttribute("majorVersion",this.majorVersion.toString());}
		product.addAttribute("id",this.id.toString());
		product.addAttribute("name",this.name.toString());
		
		for (int i=0;i<this.products.size();i++){
			this.products.get(i).writeXML(product);
		}
		for (int i=0;i<this.features.size();i++){
			this.features.get(i).writeXML(product);
		}
		for (int i=0;i<this.components.size();i++){
			this.components.get(i).writeXML(product);
		}
		for (int i=0;i<this.servers.size();i++){
			this.servers.get(i).writeXML(product);
		}
	}
	/**
	 * Makes a deep copy with new buffers and a new Date. The child lists are copied through their
	 * own clone methods, and Products.clone clones each product, so nested products are copied
	 * recursively.
	 */
	@Override
	public Product clone(){
		Product product = new Product();
		
		product.name = new StringBuffer(this.name);
		product.majorVersion = new StringBuffer(this.majorVersion);
		product.minorVersion = new StringBuffer(this.minorVersion);
		product.buildVersion = new StringBuffer(this.buildVersion);
		product.type = new StringBuffer(this.type);
		product.id = new StringBuffer(this.id);
		product.testInstallation = this.testInstallation;
		product.numberOfProcesses = this.numberOfProcesses;
		product.dateOfExpiry = new Date(this.dateOfExpiry.getTime());
		
		product.features = this.features.clone();
		product.components = this.components.clone();
		product.servers = this.servers.clone();
		product.products = this.products.clone();
		
		return product;
	}

	/**
	 * Returns the internal buffer, not a copy, so appending to it changes this product.
	 */
	public StringBuffer getName() {
		return this.name;
	}
	/**
	 * Stores a copy, so later changes to the caller's buffer do not reach this product.
	 */
	public void setName(StringBuffer name) {
		this.name = new StringBuffer(name);
	}
	public StringBuffer getMajorVersion() {
		return this.majorVersion;
	}
	public void setMajorVersion(StringBuffer majorVersion) {
		this.majorVersion = new StringBuffer(majorVersion);
	}
	public StringBuffer getMinorVersion() {
		return this.minorVersion;
	}
	public void setMinorVersion(StringBuffer minorVersion) {
		this.minorVersion = new StringBuffer(minorVersion);
	}
	public StringBuffer getBuildVersion() {
		return this.buildVersion;
	}
	public void setBuildVersion(StringBuffer buildVersion) {
		this.buildVersion = new StringBuffer(buildVersion);
	}
	public StringBuffer getType() {
		return this.type;
	}
	/**
	 * Keeps the caller's buffer itself, so the caller and this product share it.
	 */
	public void setType(StringBuffer type) {
		this.type = type;
	}
	public StringBuffer getId() {
		return this.id;
	}
	public void setId(StringBuffer id) {
		this.id = new StringBuffer(id);
	}
	public boolean isTestInstallation() {
		return this.testInstallation;
	}
	public void setTestInstallation(boolean testInstallation) {
		this.testInstallation = testInstallation;
	}
	public int getNumberOfProcesses() {
		return this.numberOfProcesses;
	}
	public void setNumberOfProcesses(int numberOfProcesses) {
		this.numberOfProcesses = numberOfProcesses;
	}
	/**
	 * Formats the stored date as yyyy-MM-dd. The Date(0) marker also yields a date string, which
	 * is why callers test getDateOfExpiryObj against Date(0) first.
	 */
	public StringBuffer getDateOfExpiry() {
		return new StringBuffer(SDF.format(this.dateOfExpiry));
	}
	/**
	 * Returns the stored Date itself; Products.findProduct compares it with Date(0) and with the
	 * current time.
	 */
	public Date getDateOfExpiryObj() {
		return this.dateOfExpiry;
	}
	/**
	 * Resets to Date(0) before parsing, so malformed text or a null argument (its exception is
	 * caught too) leaves the "no expiry" marker rather than the old date.
	 */
	public void setDateOfExpiry(StringBuffer aDateOfExpiry) {
		this.dateOfExpiry = new Date(0);
		try{
			this.dateOfExpiry = SDF.parse(aDateOfExpiry.toString());
		}
		catch(Exception e){
		}
	}
}
