package de.welreren.spooler.security;

/**
 * This specific exception provides information about the password length rule. <br>
 * <br>
 */
public class OMSSecurityPasswordLengthException extends OMSSecurityPasswordException
{
   private static final long serialVersionUID = 1L;

   private final int minLength;

   /**
    * The error type is always PASSWORD_TOO_SHORT. aMinLength is the required minimum that was not
    * reached.
    */
   public OMSSecurityPasswordLengthException(String aMessage, int aMinLength)
   {
      super(aMessage, OMSSecurityPasswordException.ErrorType.PASSWORD_TOO_SHORT);
      this.minLength = aMinLength;
   }

   public int getMinLength()
   {
      return this.minLength;
   }

}
