/*
 * Describes a printer driver that hands jobs to an external IPDS program, keeping the program's
 * path and its work directory as two string settings. The inner bean info exposes both as bound
 * properties whose labels and tooltips are looked up by key with English defaults.
 * getFullDescription builds a one-line summary from the inherited short description and the
 * program name.
 */
package de.welreren.spooler.printer.ipds;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

public class IPDSPrinterDriverDescriptor extends AbstractPrinterDriverDescriptor {

   private static final long serialVersionUID = 0;

   private String programName;
   private String workDirectory;

   /**
    * Short description plus one space plus the program name; with no program set the result ends
    * in the text null, e.g. "IPDS null".
    */
   public String getFullDescription() {
      return getShortDescription() + " " + getProgramName();
   }

   public String getProgramName() {
      return programName;
   }

   public void setProgramName(String aProgramName) {
      programName = aProgramName;
   }

   public String getWorkDirectory() {
      return workDirectory;
   }

   public void setWorkDirectory(String aWorkDirectory) {
      workDirectory = aWorkDirectory;
   }

   /**
    * Inner class so getResource resolves through the enclosing descriptor; each of the two
    * properties pairs a bean name with label and description keys plus default texts.
    */
   private class IPDSBeanInfo extends SimpleBeanInfo implements Serializable {
      private static final long serialVersionUID = 0;

      private static final String PROGRAM_NAME = "programName";
      private static final String PROGRAM_NAME_DISPLAY_KEY = "programName";
      private static final String PROGRAM_NAME_DISPLAY = "!Program name";
      private static final String PROGRAM_NAME_DESCRIPTION_KEY = "programNameDescription";
      private static final String PROGRAM_NAME_DESCRIPTION = "!Path and file name of the IPDS program.";

      private static final String WORK_DIRECTORY = "workDirectory";
      private static final String WORK_DIRECTORY_DISPLAY_KEY = "workDirectory";
      private static final String WORK_DIRECTORY_DISPLAY = "!Work directory";
      private static final String WORK_DIRECTORY_DESCRIPTION_KEY = "workDirectoryDescription";
      private static final String WORK_DIRECTORY_DESCRIPTION = "!Work directory for the IPDS program.";

      public PropertyDescriptor[] getPropertyDescriptors() {
         // Property names must match getProgramName/setProgramName and
         // getWorkDirectory/setWorkDirectory exactly, or the PropertyDescriptor constructors fail
         // with IntrospectionException.
         Class beanClass = IPDSPrinterDriverDescriptor.class;
         try {
            PropertyDescriptor programName = new PropertyDescriptor(PROGRAM_NAME, beanClass);
            programName.setDisplayName(getResource(PROGRAM_NAME_DISPLAY_KEY, PROGRAM_NAME_DISPLAY));
            programName.setShortDescription(getResource(PROGRAM_NAME_DESCRIPTION_KEY, PROGRAM_NAME_DESCRIPTION));
            programName.setBound(true);
            PropertyDescriptor workDirectory = new PropertyDescriptor(WORK_DIRECTORY, beanClass);
            workDirectory.setDisplayName(getResource(WORK_DIRECTORY_DISPLAY_KEY, WORK_DIRECTORY_DISPLAY));
            workDirectory.setShortDescription(getResource(WORK_DIRECTORY_DESCRIPTION_KEY, WORK_DIRECTORY_DESCRIPTION));
            workDirectory.setBound(true);
            // The program name is listed before the work directory, the same order in which they
            // are built.
            PropertyDescriptor[] rv = { programName, workDirectory };
            return  rv;
         } catch (IntrospectionException e) {
            // Mismatched names and accessors are a programming error, surfaced as an Error holding
            // only the exception's text.
            throw new Error(e.toString());
         }
      }
   }

   public SimpleBeanInfo getBeanInfo() {
      return new IPDSBeanInfo();
   }

   /**
    * Resource base for the IPDS driver's texts, following its package path.
    */
   protected String getResourceBaseName() throws UnsupportedOperationException {
      return "de/welreren/spooler/printer/ipds/ipds-printer-driver";
   }

}
