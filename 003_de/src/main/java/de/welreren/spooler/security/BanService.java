package de.welreren.spooler.security;

import de.welreren.user.UserDescriptor;

/**
 * BanService.<br>
 * <br>
 * This service check if client (user) are allowed to do some command or require banning as password
 * hacking;<br>
 * <br>
 */
public interface BanService
{
   /**
    * @return false if user can't do some commands for condition e.g. password hack deny
    */
   boolean checkUser(UserDescriptor aDescriptor, String aCommandKey) throws Exception;

   /**
    * Reset stored data for user e.g. failed login attempts.
    */
   void resetChecksForUser(UserDescriptor aDescriptor) throws Exception;

}
