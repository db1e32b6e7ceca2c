/*
 * Holds the connection settings of a printer driver, an EOMS host and port and a JMS host and
 * port, as plain string bean properties. getBeanInfo hands bean tooling an inner SimpleBeanInfo
 * whose property descriptors get their display names and descriptions from the inherited
 * getResource, each with a fallback text starting with "!". getFullDescription joins the inherited
 * short description with the EOMS host and port.
 */
package de.welreren.spooler.printer.aki;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

public class AKIPrinterDriverDescriptor extends AbstractPrinterDriverDescriptor  {
	
	private static final long serialVersionUID = 1L;
	private String eomsHost;
	private String eomsPort;
	private String jmsHost;
	private String jmsPort;
	
	public AKIPrinterDriverDescriptor() {
		super();
	}

	/**
	 * For example, short description "AKI", host "srv" and port "4000" give "AKI srv:4000"; unset
	 * fields appear as "null" through string concatenation.
	 */
	public String getFullDescription (){
		return getShortDescription() + " " + this.getEomsHost() 
				+ ":" + this.getEomsPort();
	}

	public SimpleBeanInfo getBeanInfo() {
		return new AKIPrinterBeanInfo();
	}
	
	protected String getResourceBaseName() throws UnsupportedOperationException {
		return "de/welreren/spooler/printer/aki/aki-printer-driver";
	}

	/**
	 * No user or password field exists; both getters return null whatever else is set.
	 */
	public String getEomsUser() {
		return null;
	}

	public String getEomsPassword() {
		return null;
	}

	public String getEomsHost() {
		return eomsHost;
	}

	public void setEomsHost(String aEomsHost) {
		eomsHost = aEomsHost;
	}

	public String getEomsPort() {
		return eomsPort;
	}

	public void setEomsPort(String aEomsPort) {
		eomsPort = aEomsPort;
	}

	public String getJmsHost() {
		return jmsHost;
	}

	public void setJmsHost(String aJmsHost) {
		jmsHost = aJmsHost;
	}

	public String getJmsPort() {
		return jmsPort;
	}

	public void setJmsPort(String aJmsPort) {
		jmsPort = aJmsPort;
	}

	private class AKIPrinterBeanInfo extends SimpleBeanInfo implements Serializable {

		private static final long serialVersionUID = 0L;

		/**
		 * The array always holds four descriptors, in the order eomsHost, eomsPort, jmsHost,
		 * jmsPort.
		 */
		public PropertyDescriptor[] getPropertyDescriptors() {
	
			// Introspection runs against the outer class, so each named property needs a matching
			// getter and setter there, or PropertyDescriptor throws.
			final Class beanClass = AKIPrinterDriverDescriptor.class;	
			try{
	
				//
				// eomsHost...
				//
				PropertyDescriptor eomsHostDescriptor = new PropertyDescriptor(
						"eomsHost", beanClass);
				eomsHostDescriptor.setDisplayName(getResource("eomsHost","!EOMS Host"));
				eomsHostDescriptor.setShortDescription(getResource("eomsHostDescription","!EOMS host name"));
				eomsHostDescriptor.setBound(true);
	
				//
				// eomsPort...
				//
				PropertyDescriptor eomsPortDescriptor = new PropertyDescriptor(
						"eomsPort", beanClass);
				eomsPortDescriptor.setDisplayName(getResource("eomsPort", "!EOMS Port"));
				eomsPortDescriptor.setShortDescription(getResource("eomsPortDescription","!EOMS port"));
				eomsPortDescriptor.setBound(true);
	
				//
				// jmsHost...
				//
				PropertyDescriptor jmsHostDescriptor = new PropertyDescriptor(
						"jmsHost", beanClass); 
				jmsHostDescriptor.setDisplayName(getResource("jmsHost","!JMS Host"));
				jmsHostDescriptor.setShortDescription(getResource("jmsHostDescription","!JMS host name"));
				jmsHostDescriptor.setBound(true);
	
				//
				// jmsPort...
				//
				PropertyDescriptor jmsPortDescriptor = new PropertyDescriptor(
						"jmsPort", beanClass);
				jmsPortDescriptor.setDisplayName(getResource("jmsPort", "!JMS Port"));
				jmsPortDescriptor.setShortDescription(getResource("jmsPortDescription","!JMS port"));
				jmsPortDescriptor.setBound(true);
	
				PropertyDescriptor[] res = {eomsHostDescriptor, eomsPortDescriptor, jmsHostDescriptor, jmsPortDescriptor};
				return res;
			} catch (Exception e) {
				// Any failure, such as an IntrospectionException from a renamed accessor, is
				// wrapped in an Error, so callers handle no checked exception and the failure is
				// treated as unrecoverable.
				throw new Error(e);
			}
		}
	}
	
}
