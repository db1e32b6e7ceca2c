/*
 * Describes a printer driver that prints over IPP to a remote system, addressed by host name, port
 * and URI path. All three are kept as plain strings and exposed through an inner bean info whose
 * descriptors take labels and tooltips from the resource base named at the end. getFullDescription
 * renders them as one host:port[path] line, and getBeanInfo returns a new bean info each call.
 */
package de.welreren.spooler.printer.ipp;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

public class IPPPrinterDriverDescriptor extends AbstractPrinterDriverDescriptor {

   private static final long serialVersionUID = 0;

   private String hostName;
   /**
    * Kept as text rather than a number, so no range or format check happens here; the default
    * description text names 631.
    */
   private String port;
   private String path;

   public IPPPrinterDriverDescriptor() {
      super();
   }

   public String getHostName() {
      return hostName;
   }

   public void setHostName(String aHostName) {
      hostName = aHostName;
   }

   public String getPort() {
      return port;
   }

   public void setPort(String aPort) {
      port = aPort;
   }

   public String getPath() {
      return this.path;
   }

   public void setPath(String aPath) {
      this.path = aPath;
   }

   /**
    * Host, port and path are formatted as host:port[path], e.g. short description "IPP", host
    * "srv", port "631", path "/ipp" gives "IPP srv:631[/ipp]"; any unset part appears as null.
    */
   public String getFullDescription() {
      return getShortDescription() + " " + getHostName() + ":" + getPort() + "[" + path + "]";
   }

   /**
    * The inner class name BeanInfo matches the java.beans interface name, but that interface is
    * not imported here, so the name refers to this class. As an inner class it reaches getResource
    * on the enclosing descriptor.
    */
   private class BeanInfo extends SimpleBeanInfo implements Serializable {

      private static final long serialVersionUID = 0;

      private static final String HOST_NAME = "hostName";
      private static final String HOST_NAME_DISPLAY_KEY = "hostName";
      private static final String HOST_NAME_DISPLAY = "!Host name";
      private static final String HOST_NAME_DESCRIPTION_KEY = "hostNameDescription";
      private static final String HOST_NAME_DESCRIPTION = "!Host name or IP address of the remote oms-system.";

      private static final String PORT = "port";
      private static final String PORT_DISPLAY_KEY = "port";
      private static final String PORT_DISPLAY = "!Port";
      private static final String PORT_DESCRIPTION_KEY = "portDescription";
      private static final String PORT_DESCRIPTION = "!Communication port of the remote oms-system. The default port is '631'.";

      private static final String PATH = "path";
      private static final String PATH_DISPLAY_KEY = "path";
      private static final String PATH_DISPLAY = "!Path";
      private static final String PATH_DESCRIPTION_KEY = "pathDescription";
      private static final String PATH_DESCRIPTION = "!URI Path";

      public PropertyDescriptor[] getPropertyDescriptors() {
         Class beanClass = IPPPrinterDriverDescriptor.class;
         try {
            // Each descriptor requires matching get and set methods on the bean class; a missing
            // or renamed accessor throws during construction.
            PropertyDescriptor hostNameDescriptor = new PropertyDescriptor(HOST_NAME, beanClass);
            hostNameDescriptor.setDisplayName(getResource(HOST_NAME_DISPLAY_KEY, HOST_NAME_DISPLAY));
            hostNameDescriptor.setShortDescription(getResource(HOST_NAME_DESCRIPTION_KEY, HOST_NAME_DESCRIPTION));
            hostNameDescriptor.setBound(true);
            PropertyDescriptor portDescriptor = new PropertyDescriptor(PORT, beanClass);
            portDescriptor.setDisplayName(getResource(PORT_DISPLAY_KEY, PORT_DISPLAY));
            portDescriptor.setShortDescription(getResource(PORT_DESCRIPTION_KEY, PORT_DESCRIPTION));
            portDescriptor.setBound(true);
            PropertyDescriptor pathDescriptor = new PropertyDescriptor(PATH, beanClass);
            pathDescriptor.setDisplayName(getResource(PATH_DISPLAY_KEY, PATH_DISPLAY));
            pathDescriptor.setShortDescription(getResource(PATH_DESCRIPTION_KEY, PATH_DESCRIPTION));
            pathDescriptor.setBound(true);
            // Returned in host, port, path order, the same order the summary line uses.
            PropertyDescriptor[] res = { hostNameDescriptor, portDescriptor, pathDescriptor };
            return res;
         } catch (Exception e) {
            throw new Error(e);
         }
      }
   }

   public SimpleBeanInfo getBeanInfo() {
      return new BeanInfo();
   }

   /**
    * Resource base for the IPP driver's texts, following its package path.
    */
   protected String getResourceBaseName() throws UnsupportedOperationException {
      return "de/welreren/spooler/printer/ipp/ipp-printer-driver";
   }

}
