package de.welreren.spooler.security;

import de.welreren.user.UserDescriptor;

/**
 * BanServiceStub.<br>
 * <br>
 * This service dummy service without any banning function<br>
 * <br>
 */
public class BanServiceStub implements BanService
{
   /**
    * Never limits any user or command.
    */
   @Override
   public boolean checkUser(UserDescriptor aDescriptor, String aCommandKey) throws Exception
   {
      return true;
   }

   /**
    * Keeps no state, so there is nothing to reset.
    */
   @Override
   public void resetChecksForUser(UserDescriptor aDescriptor) throws Exception
   {}
}
