/*
 * Holds one printer's status as nine string fields that are set and read through plain accessors,
 * plus two ready-made states. TIMEOUT is a single shared instance with every field set to Timeout,
 * and createSNMPOFFStatus builds a fresh instance that repeats one message across the fields.
 */
package com.lh.printerstatus;

public class PrtStatus
{
   private static final String TIMEOUT_STRING = "Timeout";
   /**
    * Public texts that include the same Timeout string used to fill TIMEOUT, alongside a device
    * message and an empty string.
    */
   public static final String[] TIMEOUT_STRINGS = {
      "Device cannot be retrieved",
      TIMEOUT_STRING,
      ""
   };
   
   /**
    * One instance shared by all users; since the setters are public, changing a field on it
    * changes it for every holder of TIMEOUT.
    */
   public static final PrtStatus TIMEOUT;
   /**
    * Runs once at class load and fills all nine fields, including the console display text, with
    * Timeout.
    */
   static
   {
      TIMEOUT = new PrtStatus();
      TIMEOUT.interfaceAdminStatus = TIMEOUT_STRING;
      TIMEOUT.interfaceAdminStatusString = TIMEOUT_STRING;
      TIMEOUT.consolenDisplayText = TIMEOUT_STRING;
      TIMEOUT.error = TIMEOUT_STRING;
      TIMEOUT.deviceStatus = TIMEOUT_STRING;
      TIMEOUT.deviceStatusString = TIMEOUT_STRING;
      TIMEOUT.printerStatus = TIMEOUT_STRING;
      TIMEOUT.printerStatusString = TIMEOUT_STRING;
      TIMEOUT.deviceDescription = TIMEOUT_STRING;
   }
   
   /**
    * The fields stay null until they are set, except in the two prepared states.
    */
   private java.lang.String interfaceAdminStatus;
   private java.lang.String interfaceAdminStatusString;
   private java.lang.String consolenDisplayText;
   private java.lang.String error;
   private java.lang.String deviceStatus;
   private java.lang.String deviceStatusString;
   private java.lang.String printerStatus;
   private java.lang.String printerStatusString;
   private java.lang.String deviceDescription;
   
   /**
    * Returns a new instance on each call with aMessage in eight fields; unlike TIMEOUT, the
    * console display text is set to an empty string rather than the message. A null aMessage
    * leaves those eight fields null.
    */
   public static PrtStatus createSNMPOFFStatus(String aMessage)
   {
      PrtStatus s = new PrtStatus();
      s.interfaceAdminStatus = aMessage;
      s.interfaceAdminStatusString = aMessage;
      s.consolenDisplayText = "";
      s.error = aMessage;
      s.deviceStatus = aMessage;
      s.deviceStatusString = aMessage;
      s.printerStatus = aMessage;
      s.printerStatusString = aMessage;
      s.deviceDescription = aMessage;
      return s;
   }
   
   public java.lang.String getInterfaceAdminStatus()
   {
      return this.interfaceAdminStatus;
   }
   
   public void setInterfaceAdminStatus(java.lang.String newInterfaceAdminStatus)
   {
      this.interfaceAdminStatus = newInterfaceAdminStatus;
   }
   
   public void setInterfaceAdminStatusString(java.lang.String newInterfaceAdminStatusString)
   {
      this.interfaceAdminStatusString = newInterfaceAdminStatusString;
   }
   
   public java.lang.String getInterfaceAdminStatusString()
   {
      return this.interfaceAdminStatusString;
   }
   
   public void setConsolenDisplayText(java.lang.String newConsolenDisplayText)
   {
      this.consolenDisplayText = newConsolenDisplayText;
   }
   
   public java.lang.String getConsolenDisplayText()
   {
      return this.consolenDisplayText;
   }
   
   public void setError(java.lang.String newError)
   {
      this.error = newError;
   }
   
   public java.lang.String getError()
   {
      return this.error;
   }
   
   public void setDeviceStatus(java.lang.String newDeviceStatus)
   {
      this.deviceStatus = newDeviceStatus;
   }
   
   public java.lang.String getDeviceStatus()
   {
      return this.deviceStatus;
   }
   
   public void setDeviceStatusString(java.lang.String newDeviceStatusString)
   {
      this.deviceStatusString = newDeviceStatusString;
   }
   
   public java.lang.String getDeviceStatusString()
   {
      return this.deviceStatusString;
   }
   
   public void setPrinterStatus(java.lang.String newPrinterStatus)
   {
      this.printerStatus = newPrinterStatus;
   }
   
   public java.lang.String getPrinterStatus()
   {
      return this.printerStatus;
   }
   
   public void setPrinterStatusString(java.lang.String newPrinterStatusString)
   {
      this.printerStatusString = newPrinterStatusString;
   }
   
   public java.lang.String getPrinterStatusString()
   {
      return this.printerStatusString;
   }
   
   public void setDeviceDescription(java.lang.String newDeviceDescription)
   {
      this.deviceDescription = newDeviceDescription;
   }
   
   public java.lang.String getDeviceDescription()
   {
      return this.deviceDescription;
   }
   
}
