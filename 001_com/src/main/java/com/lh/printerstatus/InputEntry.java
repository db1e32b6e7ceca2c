package com.lh.printerstatus;

/**
 * Holds one printer input entry as plain strings.
 */
public class InputEntry
{
   private String Name;
   private String Typ;
   private String Status;
   private String StatusName;
   private String Paper;
   private String Size;
   
   /**
    * Leaves all fields null; the setters fill them later.
    */
   public InputEntry()
   {
      super();
   }
   
   public InputEntry(String Name,
                     String Typ,
                     String Status,
                     String StatusName,
                     String Paper,
                     String Size)
   {
      super();
      this.Name = Name;
      this.Typ = Typ;
      this.Status = Status;
      this.StatusName = StatusName;
      this.Paper = Paper;
      this.Size = Size;
   
   }
   /**
    * Returns the Name.
    * @return String
    */
   public String getName()
   {
      return Name;
   }

   /**
    * Sets the Name.
    * @param Name The Name to set
    */
   public void setName(String Name)
   {
      this.Name = Name;
   }

   /**
    * Returns the Typ.
    * @return String
    */
   public String getTyp()
   {
      return Typ;
   }

   /**
    * Sets the Typ.
    * @param Typ The Typ to set
    */
   public void setTyp(String Typ)
   {
      this.Typ = Typ;
   }

   /**
    * Returns the Status.
    * @return String
    */
   public String getStatus()
   {
      return Status;
   }

   /**
    * Sets the Status.
    * @param Status The Status to set
    */
   public void setStatus(String Status)
   {
      this.Status = Status;
   }

   /**
    * Returns the StatusName.
    * @return String
    */
   public String getStatusName()
   {
      return StatusName;
   }

   /**
    * Sets the StatusName.
    * @param StatusName The StatusName to set
    */
   public void setStatusName(String StatusName)
   {
      this.StatusName = StatusName;
   }

   /**
    * Returns the Paper.
    * @return String
    */
   public String getPaper()
   {
      return Paper;
   }

   /**
    * Sets the Paper.
    * @param Paper The Paper to set
    */
   public void setPaper(String Paper)
   {
      this.Paper = Paper;
   }

   /**
    * Returns the Size.
    * @return String
    */
   public String getSize()
   {
      return Size;
   }

   /**
    * Sets the Size.
    * @param Size The Size to set
    */
   public void setSize(String Size)
   {
      this.Size = Size;
   }

}
