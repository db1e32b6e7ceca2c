package de.welreren.spooler.security;

import de.welreren.user.UserDescriptor;

/**
 * CredentialsService.<br>
 * <br>
 * This service check if auth data(user) of client are valid;<br>
 * <br>
 */
public interface CredentialsService
{
   /**
    * @throws OMSSecurityExcepton if credential not valid
    */
   void checkCredentials(UserDescriptor aUser, String aPassword) throws OMSSecurityExcepton;
}
