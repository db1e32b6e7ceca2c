/*
 * Holds one printer's configuration, mostly as string fields filled through setters, plus three
 * Vectors of interpreter, input and output entries, and renders it all as a sectioned plain-text
 * report in toString. Memory size and interface speed are stored raw and converted to readable
 * units only by the formatted getters, which toString uses. Every value row goes through
 * appendRow, which prints null as n/a and replaces characters that XmlDocument.isXmlChar rejects
 * with spaces. The four counter and serial fields at the end appear in the report only when
 * companyName matches Nashuatec, ignoring case.
 */
package com.lh.printerstatus;

import com.lh.util.XmlDocument;

import java.text.DecimalFormat;
import java.util.Vector;

public class PrtConfig
{
   private java.lang.String systemDescription;
   private java.lang.String systemObjektID;
   private java.lang.String systemContact;
   private java.lang.String systemLocation;
   private java.lang.String interfaceDescription;
   private java.lang.String interfaceIPAddresse;
   private java.lang.String interfaceSpeed;
   private java.lang.String companyName;
   /**
    * Defaults to 9100 and is printed as-is by toString; setting it to null makes the report show
    * n/a.
    */
   private String RAWPortNumber = "9100";
   private java.lang.String website;
   private java.lang.String memorySize;
   private java.lang.String howManyPrinterPorts;
   private java.lang.String printerPort;
   private java.lang.String duplex;
   /**
    * Defaults to false; toString prints it as true or false.
    */
   private boolean PJL;
   /**
    * Elements must be InterpreterDescription objects, because toString casts each one and throws
    * ClassCastException otherwise; a null Vector is simply skipped.
    */
   private Vector interpreter;
   /**
    * Elements must be InputEntry objects, since toString casts them the same way.
    */
   private Vector input;
   /**
    * Elements must be OutputEntry objects, since toString casts them the same way.
    */
   private Vector output;
   private java.lang.String pageCounter;
   private java.lang.String systemName;

   /**
    * Per-instance format with two fixed decimals and thousands grouping, used only by
    * getFormattedMemorySize; separators follow the default locale, so 1536 bytes shows as 1.50 kB
    * in an English locale and 1,50 kB in a German one.
    */
   DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
   
   public java.lang.String getSystemDescription()
   {
      return this.systemDescription;
   }

   public void setSystemDescription(java.lang.String newSystemDescription)
   {
      this.systemDescription = newSystemDescription;
   }

   public void setSystemObjektID(java.lang.String newSystemObjektID)
   {
      this.systemObjektID = newSystemObjektID;
   }

   public java.lang.String getSystemObjektID()
   {
      return this.systemObjektID;
   }

   public void setSystemContact(java.lang.String newSystemContact)
   {
      this.systemContact = newSystemContact;
   }

   public java.lang.String getSystemContact()
   {
      return this.systemContact;
   }

   public void setSystemLocation(java.lang.String newSystemLocation)
   {
      this.systemLocation = newSystemLocation;
   }

   public java.lang.String getSystemLocation()
   {
      return this.systemLocation;
   }

   public void setInterfaceDescription(java.lang.String newInterfaceDescription)
   {
      this.interfaceDescription = newInterfaceDescription;
   }

   public java.lang.String getInterfaceDescription()
   {
      return this.interfaceDescription;
   }

   public void setInterfaceIPAddresse(java.lang.String newInterfaceIPAddresse)
   {
      this.interfaceIPAddresse = newInterfaceIPAddresse;
   }

   public java.lang.String getInterfaceIPAddresse()
   {
      return this.interfaceIPAddresse;
   }

   public void setInterfaceSpeed(java.lang.String newInterfaceSpeed)
   {
      this.interfaceSpeed = newInterfaceSpeed;
   }

   public java.lang.String getInterfaceSpeed()
   {
      return this.interfaceSpeed;
   }

   public void setCompanyName(java.lang.String newCompanyName)
   {
      this.companyName = newCompanyName;
   }

   public java.lang.String getCompanyName()
   {
      return this.companyName;
   }

   public void setRAWPortNumber(String newRAWPortNumber)
   {
      this.RAWPortNumber = newRAWPortNumber;
   }

   public String getRAWPortNumber()
   {
      return this.RAWPortNumber;
   }

   public void setWebsite(java.lang.String newWebsite)
   {
      this.website = newWebsite;
   }

   public java.lang.String getWebsite()
   {
      return this.website;
   }

   public void setMemorySize(java.lang.String newMemorySize)
   {
      this.memorySize = newMemorySize;
   }

   public java.lang.String getMemorySize()
   {
      return this.memorySize;
   }

   public void setHowManyPrinterPorts(java.lang.String newHowManyPrinterPorts)
   {
      this.howManyPrinterPorts = newHowManyPrinterPorts;
   }

   public java.lang.String getHowManyPrinterPorts()
   {
      return this.howManyPrinterPorts;
   }

   public void setPrinterPort(java.lang.String newPrinterPort)
   {
      this.printerPort = newPrinterPort;
   }

   public java.lang.String getPrinterPort()
   {
      return this.printerPort;
   }

   public void setDuplex(java.lang.String newDuplex)
   {
      this.duplex = newDuplex;
   }

   public java.lang.String getDuplex()
   {
      return this.duplex;
   }

   public void setPJL(boolean newPJL)
   {
      this.PJL = newPJL;
   }

   public boolean isPJL()
   {
      return this.PJL;
   }

   public void setInterpreter(Vector newInterpreter)
   {
      this.interpreter = newInterpreter;
   }

   public Vector getInterpreter()
   {
      return this.interpreter;
   }

   public void setInput(Vector newInput)
   {
      this.input = newInput;
   }

   public Vector getInput()
   {
      return this.input;
   }

   public void setOutput(Vector newOutput)
   {
      this.output = newOutput;
   }

   public Vector getOutput()
   {
      return this.output;
   }

   public void setPageCounter(java.lang.String newPageCounter)
   {
      this.pageCounter = newPageCounter;
   }

   public java.lang.String getPageCounter()
   {
      return this.pageCounter;
   }

   public void setSystemName(java.lang.String newSystemName)
   {
      this.systemName = newSystemName;
   }

   public java.lang.String getSystemName()
   {
      return this.systemName;
   }

   public java.lang.String getFormattedMemorySize()
   {
      // A missing value yields n/a instead of a parse failure.
      if (memorySize == null)
         return "n/a";
      
      // The raw text is kept as the fallback result when parsing fails.
      String SizeString = memorySize;
      
      try
      {
         // Anything that is not a plain int, such as 12MB or a number beyond Integer.MAX_VALUE,
         // throws NumberFormatException, which is caught below, and the raw string is returned
         // unchanged.
         int MSize = Integer.parseInt(SizeString);
         
         // Both bounds exclude 1024 itself: 1024 stays 1024 Byte, 2048 becomes 2.00 kB, 1048576
         // becomes 1.00 MB and 3145728 becomes 3.00 MB; values at or below 1024, including zero
         // and negatives, fall to the Byte branch.
         if (MSize > 1024 && MSize < 1024*1024)
            SizeString = decimalFormat.format((float)MSize / 1024.0F) + " kB"; 
         else if (MSize >= 1024*1024)
            SizeString = decimalFormat.format((float)MSize / (1024.0F*1024.0F)) + " MB";
         else
            SizeString = MSize + " Byte";

      }
      catch(NumberFormatException ex)
      {
      }
      
      return SizeString;
   }
   
   public java.lang.String getFormattedSpeed() 
   {
      // A missing value yields n/a.
      if (interfaceSpeed == null)
         return "n/a";
         
      String SpeedString = interfaceSpeed;

      try 
      {
         int speed = Integer.parseInt(SpeedString);
         // The integer division of bits per second truncates: 100000000 gives 100 MBit/s, 1500000
         // gives 1 MBit/s, and anything under 1000000 gives 0 MBit/s. Non-integer input, including
         // speeds above Integer.MAX_VALUE, keeps the raw text.
         SpeedString = speed/1000000 + " MBit/s";
      } 
      catch (NumberFormatException ex) 
      {
      }

      return SpeedString;
   }


   /**
    * Builds the report in a fixed section order: system, interface, general values, output trays,
    * ports, languages and input trays. Two-argument appendRow lines are headings or separators
    * written verbatim, and headings that start with a newline get a blank line before them.
    * Three-argument rows read Name, an equals sign, a tab and then Value.
    */
   public String toString()
   {
      StringBuffer prtconfigStr = new StringBuffer("\n");
      
      appendRow(prtconfigStr, "SYSTEM");
      appendRow(prtconfigStr, "-------------------------------------------------------------------------------");
      // Name, description and the other plain fields pass through unformatted, while Speed and
      // MemorySize use the formatted getters instead of the raw fields.
      appendRow(prtconfigStr, "Name", systemName);
      appendRow(prtconfigStr, "Description", systemDescription);
      appendRow(prtconfigStr, "ObjektID", systemObjektID);
      appendRow(prtconfigStr, "Contact", systemContact);
      appendRow(prtconfigStr, "Location", systemLocation);
      appendRow(prtconfigStr, "-------------------------------------------------------------------------------");
      appendRow(prtconfigStr, "\nINTERFACE");
      appendRow(prtconfigStr, "-------------------------------------------------------------------------------");
      appendRow(prtconfigStr, "Description", interfaceDescription);
      appendRow(prtconfigStr, "IPAddresse", interfaceIPAddresse);
      appendRow(prtconfigStr, "Speed", getFormattedSpeed());
      appendRow(prtconfigStr, "-------------------------------------------------------------------------------");
      appendRow(prtconfigStr, "CompanyName", companyName);
      appendRow(prtconfigStr, "RAWPortNumber", RAWPortNumber);
      appendRow(prtconfigStr, "Website", website);
      appendRow(prtconfigStr, "MemorySize", getFormattedMemorySize());
	     appendRow(prtconfigStr, "PageCounter", getPageCounter());
      
      // The vendor counters and serial number are printed only for this company name, compared
      // ignoring case; for any other or a null companyName they are omitted even if they are set.
      if (companyName != null && companyName.equalsIgnoreCase("Nashuatec"))
      {
         appendRow(prtconfigStr, "PrinterCounter", nashuatecPrintCount);
         appendRow(prtconfigStr, "FaxCounter", nashuatecFaxCount);
         appendRow(prtconfigStr, "CopyCounter", nashuatecCopyCount);
         appendRow(prtconfigStr, "Serial No", nashuatecSerialNo);
      } 
      
      appendRow(prtconfigStr, "\nOUTPUT");
      appendRow(prtconfigStr, "-------------------------------------------------------------------------------");
      //Output
      for(int i=0; output != null && i < output.size(); i++)
      {
         // A null output Vector skips this loop; each entry prints orientation, capacity and
         // remaining capacity, followed by a short separator.
         OutputEntry OutEntry = (OutputEntry) output.get(i);
         appendRow(prtconfigStr, "Orientation",  OutEntry.getOrientation());
         appendRow(prtconfigStr, "MaxCapacity",  OutEntry.getMaxCapacity());
         appendRow(prtconfigStr, "RemainingCapacity", OutEntry.getRemainingCapacity());
         appendRow(prtconfigStr, "-------------------------------------");
         
      }
      appendRow(prtconfigStr, "-------------------------------------------------------------------------------");
      appendRow(prtconfigStr, "HowManyPrinterPorts", getHowManyPrinterPorts());
      appendRow(prtconfigStr, "PrinterPort", getPrinterPort());
      appendRow(prtconfigStr, "Duplex", duplex);
      appendRow(prtconfigStr, "PJL", "" + PJL);
      appendRow(prtconfigStr, "-------------------------------------------------------------------------------");
      appendRow(prtconfigStr, "\nLANGUAGES");
      appendRow(prtconfigStr, "-------------------------------------------------------------------------------");
      // Language
      for(int i=0; interpreter != null && i < interpreter.size(); i++)
      {
         // Each language block ends with a short separator, like the output blocks.
         InterpreterDescription ID = (InterpreterDescription) interpreter.get(i);
         appendRow(prtconfigStr, "FullName", ID.getFullName());
         appendRow(prtconfigStr, "Language", ID.getLanguage());
         appendRow(prtconfigStr, "Version", ID.getVersion());
         appendRow(prtconfigStr, "-------------------------------------");
         
      }
      appendRow(prtconfigStr, "\nINPUT");
      appendRow(prtconfigStr, "-------------------------------------------------------------------------------");
      // Input
      for(int i=0; input != null && i < input.size(); i++)
      {
         // Input blocks put the short separator before and after the name, so the last tray has no
         // closing separator and the report ends right after its Size row.
         InputEntry InEntry = (InputEntry) input.get(i);
         appendRow(prtconfigStr, "-------------------------------------");
         appendRow(prtconfigStr, "Name", InEntry.getName());
         appendRow(prtconfigStr, "-------------------------------------");
         appendRow(prtconfigStr, "Status",  InEntry.getStatusName());
         appendRow(prtconfigStr, "Typ", InEntry.getTyp());
         appendRow(prtconfigStr, "Paper", InEntry.getPaper());
         appendRow(prtconfigStr, "Size", InEntry.getSize());
      }
      
      
      return prtconfigStr.toString();
   }

   
   /**
    * Writes Name unfiltered, then an equals sign and a tab, then Value and a newline. A null Value
    * prints n/a; otherwise each char that XmlDocument.isXmlChar rejects becomes one space, so
    * Value keeps its length.
    */
   public void appendRow(StringBuffer buf, String Name, String Value)
   {
      buf.append(Name);
      buf.append("=\t");
      if (Value == null) {
         buf.append("n/a");
      } else {
         for (int i = 0; i < Value.length(); i++) {
            if (XmlDocument.isXmlChar(Value.charAt(i)))
               buf.append(Value.charAt(i));
            else
               buf.append(' ');
         } 
      } 
      buf.append("\n");
   }
   
   /**
    * Appends Line verbatim, with no n/a substitution and no character filtering; it is used for
    * headings and separator lines.
    */
   public void appendRow(StringBuffer buf, String Line)
   {
   	buf.append(Line);
   	buf.append("\n");
   }

   /**
    * toString renders these four vendor fields only when companyName matches Nashuatec; their
    * getters and setters work regardless.
    */
   private String nashuatecSerialNo;
   private String nashuatecPrintCount;
   private String nashuatecCopyCount;
   private String nashuatecFaxCount;

   
   /**
	 * Sets the nashuatecSerialNo.
	 * @param nashuatecSerialNo The nashuatecSerialNo to set
	 */
	public void setNashuatecSerialNo(String nashuatecSerialNo)
	{
	   this.nashuatecSerialNo = nashuatecSerialNo;
	}

   /**
    * Returns the nashuatecSerialNo.
    * @return String
    */
   public String getNashuatecSerialNo()
   {
      return nashuatecSerialNo;
   }

   /**
    * Sets the nashuatecPrintCount.
    * @param nashuatecPrintCount The nashuatecPrintCount to set
    */
   public void setNashuatecPrintCount(String nashuatecPrintCount)
   {
      this.nashuatecPrintCount = nashuatecPrintCount;
   }

   /**
    * Returns the nashuatecPrintCount.
    * @return String
    */
   public String getNashuatecPrintCount()
   {
      return nashuatecPrintCount;
   }

   /**
    * Sets the nashuatecCopyCount.
    * @param nashuatecCopyCount The nashuatecCopyCount to set
    */
   public void setNashuatecCopyCount(String nashuatecCopyCount)
   {
      this.nashuatecCopyCount = nashuatecCopyCount;
   }

   /**
    * Returns the nashuatecCopyCount.
    * @return String
    */
   public String getNashuatecCopyCount()
   {
      return nashuatecCopyCount;
   }

   /**
    * Sets the nashuatecFaxCount.
    * @param nashuatecFaxCount The nashuatecFaxCount to set
    */
   public void setNashuatecFaxCount(String nashuatecFaxCount)
   {
      this.nashuatecFaxCount = nashuatecFaxCount;
   }

   /**
    * Returns the nashuatecFaxCount.
    * @return String
    */
   public String getNashuatecFaxCount()
   {
      return nashuatecFaxCount;
   }

}
