/*
 * Describes one server binding by MAC address, IP address, host name and platform, each optional
 * and empty when not set. It is read from and written to a dom4j server element, rendered as a
 * +SERVER/-SERVER text block and deep-copied by clone. isServerOK hands the four values to
 * ServerInfo.check, which tests them against the addresses and host names collected from the local
 * machine.
 */
package de.welreren.spooler.xdevnull;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class Server {
	
	private StringBuffer addressMAC = new StringBuffer();
	private StringBuffer addressIP = new StringBuffer();
	private StringBuffer hostName = new StringBuffer();
	private StringBuffer platform = new StringBuffer();
	
	public Server(){
		super();
	}
	/**
	 * Package-private reset that readXML calls first, so attributes absent from the element stay
	 * empty.
	 */
	void init(){
		this.addressMAC = new StringBuffer();
		this.addressIP = new StringBuffer();
		this.platform = new StringBuffer();
		this.hostName = new StringBuffer();
	}
	/**
	 * Returns an empty buffer when all four fields are empty. The text key is lower-case
	 * "hostname", while the XML attribute is "hostName".
	 */
	StringBuffer buildCheckString(){
		StringBuffer returnStringBuffer = new StringBuffer();
		if ( this.addressMAC.length()>0 || this.addressIP.length()>0 || this.platform.length()>0 || this.hostName.length()>0 ){
			returnStringBuffer.append("+SERVER\n");
			if ( this.addressMAC.length()>0 ){returnStringBuffer.append("addressMAC "+this.addressMAC+"\n");}
			if ( this.addressIP.length()>0 ){returnStringBuffer.append("addressIP "+this.addressIP+"\n");}
			if ( this.platform.length()>0 ){returnStringBuffer.append("platform "+this.platform+"\n");}
			if ( this.hostName.length()>0 ){returnStringBuffer.append("hostname "+this.hostName+"\n");}
			returnStringBuffer.append("-SERVER\n");
		}
		return returnStringBuffer;
	}
	/**
	 * Empty fields are skipped by ServerInfo.check, so a server with no MAC, IP or host name
	 * passes.
	 */
	public boolean isServerOK(){
		return ServerInfo.check(this.getAddressIP(),this.getAddressMAC(),this.getHostName(),this.getPlatform());
	}
	/**
	 * Attribute names are matched case-sensitively, so "hostName" must be written with that
	 * capitalisation in the XML.
	 */
	public void readXML(Element aElement){
		init();
		Attribute attr = aElement.attribute("addressMAC");
		if ( attr!=null && attr.getValue()!=null ){
			this.addressMAC = new StringBuffer(attr.getValue());
		}
		attr = aElement.attribute("addressIP");
		if ( attr!=null && attr.getValue()!=null ){
			this.addressIP = new StringBuffer(attr.getValue());
		}
		attr = aElement.attribute("hostName");
		if ( attr!=null && attr.getValue()!=null ){
			this.hostName = new StringBuffer(attr.getValue());
		}
		attr = aElement.attribute("platform");
		if ( attr!=null && attr.getValue()!=null ){
			this.platform = new StringBuffer(attr.getValue());
		}
	}
	/**
	 * Adds a new server child under aElement and writes only non-empty fields, so an all-empty
	 * server becomes a bare server element.
	 */
	public void writeXML(Element aElement){
		Element componentNode = aElement.addElement("server");
		if ( this.platform.length()>0 ){componentNode.addAttribute("platform",this.platform.toString());}
		if ( this.hostName.length()>0 ){componentNode.addAttribute("hostName",this.hostName.toString());}
		if ( this.addressIP.length()>0 ){componentNode.addAttribute("addressIP",this.addressIP.toString());}
		if ( this.addressMAC.length()>0 ){componentNode.addAttribute("addressMAC",this.addressMAC.toString());}
	}
	@Override
	public Server clone(){
		Server component = new Server();
		component.addressIP = new StringBuffer(this.addressIP);
		component.addressMAC = new StringBuffer(this.addressMAC);
		component.hostName = new StringBuffer(this.hostName);
		component.platform = new StringBuffer(this.platform);
		return component;
	}
	/**
	 * Getters return the internal buffer, while setters store a copy of the argument.
	 */
	public StringBuffer getAddressMAC() {
		return this.addressMAC;
	}
	public void setAddressMAC(StringBuffer addressMAC) {
		this.addressMAC = new StringBuffer(addressMAC);
	}
	public StringBuffer getAddressIP() {
		return this.addressIP;
	}
	public void setAddressIP(StringBuffer addressIP) {
		this.addressIP = new StringBuffer(addressIP);
	}
	public StringBuffer getHostName() {
		return this.hostName;
	}
	public void setHostName(StringBuffer hostName) {
		this.hostName = new StringBuffer(hostName);
	}
	public StringBuffer getPlatform() {
		return this.platform;
	}
	public void setPlatform(StringBuffer platform) {
		this.platform = new StringBuffer(platform);
	}
}
