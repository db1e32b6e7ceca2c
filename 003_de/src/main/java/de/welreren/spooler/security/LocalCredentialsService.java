/*
 * Holds three ready-made CredentialsService constants. One compares the stored password with a
 * UserUtils hash of the given one, one compares them as plain strings, and one accepts any input.
 */
package de.welreren.spooler.security;

import de.welreren.spooler.user.UserUtils;
import de.welreren.user.UserDescriptor;

/**
 * LocalCredentialsService.<br>
 * 
 * Contains different implementations - HashedPassword, StringPassword and NotCheckPassword<br>
 * <br>
 */
public class LocalCredentialsService
{
   public static final CredentialsService DEFAULT_PASSWORD_HASH_SERVICE = new CredentialsService()
   {
      @Override
      public void checkCredentials(UserDescriptor aUser, String aPassword) throws OMSSecurityExcepton
      {
         try
         {
            if(!aUser.getPassword().equals(UserUtils.hashPassword(aPassword)))
               throw new OMSSecurityExcepton("invalid user credentials");
         }
         catch (OMSSecurityExcepton e)
         {
            // Rethrown as is, so a credential mismatch stays a checked OMSSecurityExcepton and is
            // not wrapped by the catch below.
            throw e;
         }
         catch (Throwable t)
         {
            // Any other failure, such as a null stored password, is wrapped as an unchecked
            // exception naming the user.
            throw new RuntimeException("can't check passwords for user[" + aUser.getUserName() + "]", t);
         }
      }
   };

   public static final CredentialsService VOID_PASSWORD_HASH_SERVICE = new CredentialsService()
   {
      @Override
      public void checkCredentials(UserDescriptor aUser, String aPassword) throws OMSSecurityExcepton
      {
         try
         {
            // Plain string equality with no hashing; the catch blocks below split errors the same
            // way as in the hashed variant.
            if(!aUser.getPassword().equals(aPassword))
               throw new OMSSecurityExcepton("invalid user credentials");
         }
         catch (OMSSecurityExcepton e)
         {
            throw e;
         }
         catch (Throwable t)
         {
            throw new RuntimeException("can't check passwords for user[" + aUser.getUserName() + "]", t);
         }
      }
   };

   @SuppressWarnings("unused")
   public static final CredentialsService ALLOW_ALL_SERVICE = new CredentialsService()
   {

      @Override
      public void checkCredentials(UserDescriptor aUser, String aPassword) throws OMSSecurityExcepton
      {/* allow any password */}
   };

}
