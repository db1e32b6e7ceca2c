/*
 * Describes a printer driver that writes print data to a file, keeping three settings: the output
 * file name, whether to append, and whether the target understands PJL. The inner bean info turns
 * these accessor pairs into property descriptors whose labels and tooltips are looked up under the
 * resource base named at the end, with built-in English defaults. getBeanInfo hands out a fresh
 * bean info on every call.
 */
package de.welreren.spooler.printer.file;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;


public class FilePrinterDriverDescriptor extends AbstractPrinterDriverDescriptor {
   private static final long serialVersionUID = 0;

   private boolean appendData;
   private boolean pjlCompatible;
   private String outputFileName;

   public boolean isAppendData() {
      return appendData;
   }

   public void setAppendData(boolean anAppendData) {
      appendData = anAppendData;
   }

   public boolean isPjlCompatible() {
      return pjlCompatible;
   }

   public void setPjlCompatible(boolean aValue) {
      pjlCompatible = aValue;
   }

   public String getOutputFileName() {
      return outputFileName;
   }

   public void setOutputFileName(String aOutputFileName) {
      this.outputFileName = aOutputFileName;
   }

   /**
    * Joins the inherited short description and the file name with one space; an unset name is
    * rendered by string concatenation as the text null, e.g. "Printer null".
    */
   public String getFullDescription() {
      return getShortDescription() + " " + getOutputFileName();
   }

   /**
    * A non-static inner class, so every instance holds a reference to its enclosing descriptor and
    * its unqualified getResource calls resolve through that enclosing instance.
    */
   private class FileBeanInfo extends SimpleBeanInfo implements Serializable {
      private static final long serialVersionUID = 0;

      /**
       * Each property has a bean property name that must match its accessor pair, a resource key
       * and default text for the label, and a resource key and default text for the description;
       * the label keys equal the property names.
       */
      private static final String PJL_COMPATIBLE = "pjlCompatible";
      private static final String PJL_COMPATIBLE_DISPLAY_KEY = "pjlCompatible";
      private static final String PJL_COMPATIBLE_DISPLAY = "!PJL compatible";
      private static final String PJL_COMPATIBLE_DESCRIPTION_KEY = "pjlCompatibleDescription";
      private static final String PJL_COMPATIBLE_DESCRIPTION = "!Defines whether the printer is able to understand PJL commands.";

      private static final String APPEND_DATA = "appendData";
      private static final String APPEND_DATA_DISPLAY_KEY = "appendData";
      private static final String APPEND_DATA_DISPLAY = "!Append data";
      private static final String APPEND_DATA_DESCRIPTION_KEY = "appendDataDescription";
      private static final String APPEND_DATA_DESCRIPTION = "!Defines whether data should be append to an existing file. If this option is switched off, an exisiting file will be overwritten.";

      private static final String OUTPUT_FILE_NAME = "outputFileName";
      private static final String OUTPUT_FILE_NAME_DISPLAY_KEY = "outputFileName";
      private static final String OUTPUT_FILE_NAME_DISPLAY = "!Output file name";
      private static final String OUTPUT_FILE_NAME_DESCRIPTION_KEY = "outputFileNameDescription";
      private static final String OUTPUT_FILE_NAME_DESCRIPTION = "!Path and name of the file or resource the data is to be written to.";

      public PropertyDescriptor[] getPropertyDescriptors() {        
         // PropertyDescriptor(name, class) finds the is/get and set methods by introspection, so
         // renaming any accessor above makes these constructors throw IntrospectionException.
         Class beanClass = FilePrinterDriverDescriptor.class;
         try {
            PropertyDescriptor appendData = new PropertyDescriptor(APPEND_DATA, beanClass);
            // getResource receives both the resource key and the fallback text to use for the
            // label.
            appendData.setDisplayName(getResource(APPEND_DATA_DISPLAY_KEY, APPEND_DATA_DISPLAY));
            appendData.setShortDescription(getResource(APPEND_DATA_DESCRIPTION_KEY, APPEND_DATA_DESCRIPTION));
            appendData.setBound(true);
            PropertyDescriptor outputFileName = new PropertyDescriptor(OUTPUT_FILE_NAME, beanClass);
            outputFileName.setDisplayName(getResource(OUTPUT_FILE_NAME_DISPLAY_KEY, OUTPUT_FILE_NAME_DISPLAY));
            outputFileName.setShortDescription(getResource(OUTPUT_FILE_NAME_DESCRIPTION_KEY, OUTPUT_FILE_NAME_DESCRIPTION));
            outputFileName.setBound(true);
            PropertyDescriptor pjlCompatible = new PropertyDescriptor(PJL_COMPATIBLE, beanClass);
            pjlCompatible.setDisplayName(getResource(PJL_COMPATIBLE_DISPLAY_KEY, PJL_COMPATIBLE_DISPLAY));
            pjlCompatible.setShortDescription(getResource(PJL_COMPATIBLE_DESCRIPTION_KEY, PJL_COMPATIBLE_DESCRIPTION));
            pjlCompatible.setBound(true);
            // Callers receive the file name first, then PJL, then append, which differs from the
            // order the descriptors were built in.
            PropertyDescriptor[] res = { outputFileName, pjlCompatible, appendData  };
            return res;
         } catch (IntrospectionException e) {
            // An introspection failure means the property names and accessors disagree, so it is
            // rethrown as an Error that carries only the exception's text, not the exception as
            // cause.
            throw new Error(e.toString());
         }
      }
   }

   public SimpleBeanInfo getBeanInfo() {
      return new FileBeanInfo();
   }

   /**
    * Slash-separated resource base for this driver's texts, following the package path.
    */
   protected String getResourceBaseName() throws UnsupportedOperationException {
      return "de/welreren/spooler/printer/file/file-printer-driver";
   }

}
