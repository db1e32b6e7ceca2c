package de.welreren.spooler.security;

/**
 * This specific exception provides information about one of the password rules. <br>
 * <br>
 */
public class OMSSecurityPasswordException extends OMSSecurityExcepton
{
   private static final long serialVersionUID = 1L;

   /**
    * Lets callers tell password rule failures apart without checking the subclass.
    */
   public enum ErrorType
   {
      PASSWORD_INCORRECT,
      NEW_PASSWORD_EQUALS_CURRENT_PASSWORD,
      PASSWORD_TOO_SHORT,
      PASSWORD_TOO_SIMPLE;
   }

   /** Exception error code */
   private final ErrorType errorType;

   /**
    * Subclasses fix the type themselves. This constructor lets the caller pass any type.
    */
   public OMSSecurityPasswordException(String aMessage, ErrorType aErrorType)
   {
      super(aMessage);
      this.errorType = aErrorType;
   }

   public ErrorType getType()
   {
      return this.errorType;
   }

}
