package com.lh.printerstatus;

/**
 * Holds one printer interpreter (page description language) as plain strings: the description,
 * the language family and the language level, as the printer MIB (prtInterpreterTable) or the PJL
 * INFO CONFIG answer gives them.
 */
public class InterpreterDescription
{
   private String FullName;
   private String Language;
   private String Version;

   /**
    * All three values are stored as given, null included; nothing is checked, trimmed or parsed
    * here, so each getter returns the text unchanged.
    */
   public InterpreterDescription(String FullName,
                                 String Language,
                                 String Version)
   {
      super();
      this.FullName = FullName;
      this.Language = Language;
      this.Version = Version;
   }

   public String getFullName()
   {
      return FullName;
   }

   public String getLanguage()
   {
      return Language;
   }

   public String getVersion()
   {
      return Version;
   }
}
