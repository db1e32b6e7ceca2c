/*
 * Checks credentials by asking the LdapService to authenticate the user's name with the given
 * password. A false result becomes an OMSSecurityExcepton that names the user.
 */
package de.welreren.spooler.security;

import de.welreren.spooler.user.LdapService;
import de.welreren.user.UserDescriptor;

/**
 * LdapCredentialsService.<br>
 * <br>
 */
public class LdapCredentialsService implements CredentialsService
{
   private final LdapService ldapService;

   public LdapCredentialsService(LdapService aLdapService)
   {
      this.ldapService = aLdapService;
   }

   @Override
   public void checkCredentials(UserDescriptor aUser, String aPassword) throws OMSSecurityExcepton
   {
      if(!ldapService.authenticate(aUser.getUserName(), aPassword))
         throw new OMSSecurityExcepton("can't authenticate user[" + aUser.getUserName() + "]");
   }
}
