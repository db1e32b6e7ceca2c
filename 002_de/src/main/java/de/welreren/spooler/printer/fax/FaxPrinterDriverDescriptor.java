/*
 * Describes the fax printer driver for the bean-based configuration. Its bean info reports no
 * editable properties, so editors show no fields for it, and it names the resource base used for
 * this driver's localized texts.
 */
package de.welreren.spooler.printer.fax;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

public class FaxPrinterDriverDescriptor extends AbstractPrinterDriverDescriptor {

   private static final long serialVersionUID = 0;

   private class FaxBeanInfo extends SimpleBeanInfo implements Serializable {
      private static final long serialVersionUID = 0;

      public PropertyDescriptor[] getPropertyDescriptors() {
         PropertyDescriptor[] res = {};
         return res;
      }
   }

   public SimpleBeanInfo getBeanInfo() {
      return new FaxBeanInfo();
   }

   protected String getResourceBaseName() throws UnsupportedOperationException {
      return "de/welreren/spooler/printer/fax/fax-printer-driver";
   }

}
