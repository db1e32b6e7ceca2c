/*
 * Rate-limits logins per user name. Each name gets its own AccessRateTimedLimiter, made on first
 * use and kept in a map, and only the user-login command is checked against it. Resetting a user
 * releases that limiter's lockout and recorded attempts.
 */
package de.welreren.spooler.security;

import de.welreren.user.UserDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * BanServiceImpl.<br>
 * <br>
 * This service check if client (user) are allowed to user and require banning as password hacking.
 * Currently only Login state is checked.<br>
 * <br>
 * see AccessRateTimedLimiter<br>
 * <br>
 */
public class BanServiceImpl implements BanService
{
   /** Dummy name for anonymous user state */
   private static final String ANONYMOUS_LIMITER_USERNAME = " anonymous";
   private static final int SECONDS_TO_MS = 1000;

   /**
    * Milliseconds; timePeriod and lockoutDuration below are seconds, converted in createLimiter.
    */
   private int throttleDuration = 500;
   private int timePeriod = 30;
   private int queriesBeforeLockout = 3;
   private int lockoutDuration = 60;

   private final Map<String, AccessRateTimedLimiter> limitersByUser = new HashMap<String, AccessRateTimedLimiter>();

   @Override
   public boolean checkUser(UserDescriptor aDescriptor, String aCommandKey) throws Exception
   {
      // With the defaults, the fourth login within 30 s sees 3 recent entries, locks the name for
      // 60 s and returns false; the second and third logins each wait 500 ms.
      if("user-login".equals(aCommandKey))
         return getLimiterForUser(aDescriptor).acquire();
      else
         return true;
   }

   @Override
   public void resetChecksForUser(UserDescriptor aDescriptor) throws Exception
   {
      getLimiterForUser(aDescriptor).release();

   }

   /**
    * Synchronized so that concurrent first calls for one name get a single limiter; null
    * descriptors share the anonymous key.
    */
   private synchronized AccessRateTimedLimiter getLimiterForUser(UserDescriptor aDescriptor) throws Exception
   {
      String users = aDescriptor == null ? ANONYMOUS_LIMITER_USERNAME : aDescriptor.getUserName();
      AccessRateTimedLimiter limiter = limitersByUser.get(users);
      if(limiter == null)
      {
         limiter = createLimiter();
         limitersByUser.put(users, limiter);
      }
      return limiter;
   }

   /**
    * The fields are read here, so setter changes reach only limiters created afterwards.
    */
   private AccessRateTimedLimiter createLimiter()
   {
      return new AccessRateTimedLimiter(throttleDuration, queriesBeforeLockout, timePeriod * SECONDS_TO_MS, lockoutDuration
         * SECONDS_TO_MS);
   }

   public void setThrottleDuration(int aThrottleDuration)
   {
      throttleDuration = aThrottleDuration;
   }

   public void setQueriesBeforeLockout(int aQueriesBeforeLockout)
   {
      queriesBeforeLockout = aQueriesBeforeLockout;
   }

   public void setTimePeriod(int aTimePeriod)
   {
      timePeriod = aTimePeriod;
   }

   public void setLockoutDuration(int aLockoutDuration)
   {
      lockoutDuration = aLockoutDuration;
   }

}
