package de.welreren.spooler.security;

/**
 * This specific exception provides information about one of the password rules. <br>
 * <br>
 */
public class OMSSecurityPasswordComplexityException extends OMSSecurityPasswordException
{
   private static final long serialVersionUID = 1L;

   private final String requiredGroup;

   /**
    * The error type is always PASSWORD_TOO_SIMPLE. aRequiredGroup names the rule that was not met.
    */
   public OMSSecurityPasswordComplexityException(String aMessage, String aRequiredGroup)
   {
      super(aMessage, OMSSecurityPasswordException.ErrorType.PASSWORD_TOO_SIMPLE);
      this.requiredGroup = aRequiredGroup;
   }

   public String getRequiredGroup()
   {
      return this.requiredGroup;
   }

}
