package de.welreren.spooler.security;

/**
 * OMSSecurityExcepton.<br>
 * <br>
 * This exception is thrown in case of unauthorized action request, e.g. user is not found in
 * database by given login name and password. <br>
 * <br>
 */
public class OMSSecurityExcepton extends Exception
{
   private static final long serialVersionUID = 1L;

   /**
    * The message becomes the exception's detail message.
    */
   public OMSSecurityExcepton(String aMessage)
   {
      super(aMessage);
   }
}
