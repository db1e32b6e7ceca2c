package com.lh.printerstatus;

/**
 * Holds one extra printer port as plain strings.
 */
public class MorePrinterPorts
{
   private String Device;
   private String Index;
   private String Console;
   private String Error;
   
   /**
    * Leaves all fields null; the setters fill them later.
    */
   public MorePrinterPorts()
   {
      super();
   }
   
   public MorePrinterPorts(String Device,
   						   		 String Index,
						   		 String Console,
						   		 String Error)
   {
      super();					
      this.Device = Device;
      this.Index = Index;
      this.Console = Console;
      this.Error = Error;
   }
   /**
    * Returns the Device.
    * @return String
    */
   public String getDevice()
   {
      return Device;
   }

   /**
    * Sets the Device.
    * @param Device The Device to set
    */
   public void setDevice(String Device)
   {
      this.Device = Device;
   }

   /**
    * Returns the Index.
    * @return String
    */
   public String getIndex()
   {
      return Index;
   }

   /**
    * Sets the Index.
    * @param Index The Index to set
    */
   public void setIndex(String Index)
   {
      this.Index = Index;
   }

   /**
    * Returns the Console.
    * @return String
    */
   public String getConsole()
   {
      return Console;
   }

   /**
    * Sets the Console.
    * @param Console The Console to set
    */
   public void setConsole(String Console)
   {
      this.Console = Console;
   }

   /**
    * Returns the Error.
    * @return String
    */
   public String getError()
   {
      return Error;
   }

   /**
    * Sets the Error.
    * @param Error The Error to set
    */
   public void setError(String Error)
   {
      this.Error = Error;
   }

}
