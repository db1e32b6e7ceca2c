/*
 * Describes a printer reached over a raw network connection as a JavaBean, with a host name, a
 * port and two PJL flags. The plain getters and setters hold the state, and getFullDescription
 * joins host and port onto the inherited short description. getBeanInfo hands out an inner
 * SimpleBeanInfo whose getPropertyDescriptors builds one descriptor per property by introspecting
 * this class's accessors. Each descriptor is labelled through getResource with a key and a
 * fallback text, and getResourceBaseName returns the base path of this driver's resources.
 */
package de.welreren.spooler.printer.raw;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

/**
 * A concrete descriptor class for printers which offer a RAW interface.
 */
public class RAWPrinterDriverDescriptor extends
		AbstractPrinterDriverDescriptor {

    private static final long serialVersionUID = 0L;
    
    /**
     * Stored as given with no check on its form, and null until setHostName is called.
     */
    private String hostName;
	/**
	 * Kept as a String and never parsed, so any text is accepted and printed verbatim after the
	 * colon in getFullDescription.
	 */
	private String port;
	
    /**
     * Both PJL flags start as false until their setters run.
     */
    private boolean pjlCompatible;

    private boolean
        pjlFeedbackEnabled;
	
	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

    /* (non-Javadoc)
     * @see de.welreren.spooler.printer.AbstractPrinterDriverDescriptor#getFullDescription()
     */
    public String getFullDescription() {
        return getShortDescription() + " " + getHostName() + ":" + getPort();
    }
	
	/**
	 * @param hostName the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

    /**
     * @return the pjlCompatible
     */
    public boolean isPjlCompatible() {
        return pjlCompatible;
    }

    /**
     * @param pjlCompatible the pjlCompatible to set
     */
    public void setPjlCompatible(boolean pjlCompatible) {
        this.pjlCompatible = pjlCompatible;
    }

    /**
     * @return the pjlFeedbackEnabled
     */
    public boolean isPjlFeedbackEnabled() {
        return pjlFeedbackEnabled;
    }

    /**
     * @param pjlFeedbackEnabled the pjlFeedbackEnabled to set
     */
    public void setPjlFeedbackEnabled(boolean pjlFeedbackEnabled) {
        this.pjlFeedbackEnabled = pjlFeedbackEnabled;
    }

    /**
	 * @return the port
	 */
	public String getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(String port) {
		this.port = port;
	}
	
    /**
     * Declared as an inner, non-static class, so each instance is tied to the descriptor whose
     * getBeanInfo created it.
     */
    private class RAWBeanInfo extends SimpleBeanInfo implements Serializable {
        
        private static final long serialVersionUID = 0L;
        
        /**
         * Property names must match the outer class's accessors by JavaBeans rules (hostName maps
         * to getHostName and setHostName), or the PropertyDescriptor constructor throws.
         */
        private static final String
            HOST_NAME = "hostName";
        private static final String
            HOST_NAME_DISPLAY_KEY = "hostName";
        private static final String
            HOST_NAME_DISPLAY =
                    "!Host name";
        /**
         * Description keys are the property name plus "Description", while display keys equal the
         * property name.
         */
        private static final String
            HOST_NAME_DESCRIPTION_KEY = "hostNameDescription";
        private static final String
            HOST_NAME_DESCRIPTION =
                    "!Host name or IP address of the physical printing device.";

        private static final String
            PORT = "port";
        private static final String
            PORT_DISPLAY_KEY = "port";
        private static final String
            PORT_DISPLAY =
                    "!Port";
        private static final String
            PORT_DESCRIPTION_KEY = "portDescription";
        private static final String
            PORT_DESCRIPTION =
                    "!Communication port for data transfer of the physical printing device. The default port is '9100'.";

    /**
     * PJL-Compatible property.
     */
    private static final String
        PJL_COMPATIBLE = "pjlCompatible";
    /**
     * PJL-Compatible property display key.
     */
    private static final String
        PJL_COMPATIBLE_DISPLAY_KEY = "pjlCompatible";
    /**
     * PJL-Compatible property display value.
     */
    private static final String
        PJL_COMPATIBLE_DISPLAY =
                "!PJL compatible";
    /**
     * PJL-Compatible property description key.
     */
    private static final String
        PJL_COMPATIBLE_DESCRIPTION_KEY = "pjlCompatibleDescription";
    /**
     * PJL-Compatible property description value.
     */
    private static final String
    PJL_COMPATIBLE_DESCRIPTION =
                "!Defines whether the printer is able to understand PJL commands.";
    
    /**
     * PJL-FeedbackEnabled property.
     */
    private static final String
        PJL_FEEDBACK_ENABLED = "pjlFeedbackEnabled";
    /**
     * PJL-FeedbackEnabled property display key.
     */
    private static final String
        PJL_FEEDBACK_ENABLED_DISPLAY_KEY = "pjlFeedbackEnabled";
    /**
     * PJL-FeedbackEnabled property display value.
     */
    private static final String
        PJL_FEEDBACK_ENABLED_DISPLAY =
                "!PJL feedback enabled";
    /**
     * PJL-FeedbackEnabled property description key.
     */
    private static final String
        PJL_FEEDBACK_ENABLED_DESCRIPTION_KEY = "pjlFeedbackEnabledDescription";
    /**
     * PJL-feedbackEnabled property description value.
     */
    private static final String
        PJL_FEEDBACK_ENABLED_DESCRIPTION =
                "!This option should be turned on if the physical printing device " +
                "is able to send unsolicited PJL status messages. The driver is " +
                "able to receive those messages and report feedback like 'number " +
                "of printed pages', " +
                "'job finished', and printer display changes to the OMS-Spooler " +
                "core system.";
        
        public PropertyDescriptor[] getPropertyDescriptors() {
            // Introspection runs against the outer class, where the accessors live, not against
            // this BeanInfo.
            Class beanClass = RAWPrinterDriverDescriptor.class;
            try {
                
                // This constructor looks for an is or get method plus a set method of the named
                // property; for the two boolean properties the is-methods satisfy the read side.
                PropertyDescriptor hostName = new PropertyDescriptor(
                        HOST_NAME, beanClass);
                // getResource receives the lookup key first and the fallback text second; the same
                // pattern repeats for every label below.
                hostName.setDisplayName(getResource(
                        HOST_NAME_DISPLAY_KEY, HOST_NAME_DISPLAY));
                hostName.setShortDescription(
                        getResource(
                                HOST_NAME_DESCRIPTION_KEY,
                                HOST_NAME_DESCRIPTION
                        )
                );
                // Marks the property as bound for any bean tool that reads these descriptors.
                hostName.setBound(true);

                PropertyDescriptor port = new PropertyDescriptor(
                        PORT, beanClass);
                port.setDisplayName(getResource(
                        PORT_DISPLAY_KEY, PORT_DISPLAY));
                port.setShortDescription(
                        getResource(
                                PORT_DESCRIPTION_KEY,
                                PORT_DESCRIPTION
                        )
                );
                port.setBound(true);

                // Boolean property, resolved through isPjlCompatible and setPjlCompatible.
                PropertyDescriptor
                pjlCompatible = new PropertyDescriptor(
                        PJL_COMPATIBLE
                        , beanClass
                );
            pjlCompatible.setDisplayName(
                    getResource(
                            PJL_COMPATIBLE_DISPLAY_KEY
                            , PJL_COMPATIBLE_DISPLAY
                    )
            );
            pjlCompatible.setShortDescription(
                    getResource(
                            PJL_COMPATIBLE_DESCRIPTION_KEY
                            , PJL_COMPATIBLE_DESCRIPTION
                    )
            );
            pjlCompatible.setBound(true);
            
            // Resolved through isPjlFeedbackEnabled and setPjlFeedbackEnabled.
            PropertyDescriptor
                pjlFeedbackEnabled = new PropertyDescriptor(
                      PJL_FEEDBACK_ENABLED
                    , beanClass
                    ) ;
            pjlFeedbackEnabled.setDisplayName(
                    getResource(
                              PJL_FEEDBACK_ENABLED_DISPLAY_KEY
                            , PJL_FEEDBACK_ENABLED_DISPLAY
                            ) 
                    ) ;
            pjlFeedbackEnabled.setShortDescription(
                    getResource(
                              PJL_FEEDBACK_ENABLED_DESCRIPTION_KEY
                            , PJL_FEEDBACK_ENABLED_DESCRIPTION
                            )
                    ) ;
            pjlFeedbackEnabled.setBound( true ) ;

                
             
               // Array order is the order in which callers receive the properties: host, port,
               // then the two PJL flags.
               PropertyDescriptor[] res = {
                        hostName, port,
                        pjlCompatible,
                        pjlFeedbackEnabled
                } ;
               
                return res;
            
            } catch (IntrospectionException e) {
                // A missing or renamed accessor surfaces here. The checked IntrospectionException
                // becomes an unchecked Error that carries only its text, and it appears only when
                // descriptors are requested, not when getBeanInfo is called.
                throw new Error(e.toString());
            }
        }
    }

    /**
     * Returns the BeanInfo for the descriptor bean.
     * 
     * @return the BeanInfo for the descriptor bean
     */
    public SimpleBeanInfo getBeanInfo()
    {
        // A new BeanInfo is created on every call; the descriptors themselves are built only when
        // getPropertyDescriptors runs.
        return new RAWBeanInfo();
    }
    
    protected String getResourceBaseName()
    throws UnsupportedOperationException
        {
            // The two literals join to "de/welreren/spooler/printer/raw/raw-printer-driver", a
            // slash-separated path; this body never throws the declared
            // UnsupportedOperationException.
            return "de/welreren/spooler/printer/raw/" +   //NLS-1
                    "raw-printer-driver";
        }

}
