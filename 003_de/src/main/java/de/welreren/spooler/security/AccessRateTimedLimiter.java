package de.welreren.spooler.security;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.concurrent.ThreadSafe;

/**
 * AccessRateTimedLimiter keeps the timestamps of recent accesses and locks out further accesses
 * once the number of accesses within the time period reaches queriesBeforeLockout. The lockout
 * lasts for the lockout duration unless release is called before that. <br>
 * <br>
 * 
 * Each access is delayed by the throttle duration whenever earlier accesses are still within the
 * time period, or while the limiter is locked out. Outdated entries are dropped on every access.
 * <br>
 * <br>
 */
@ThreadSafe
public class AccessRateTimedLimiter
{
   /**
    * 1 ms = 1,000,000 ns.
    */
   private static final int MS_TO_NANO_MULTIPLIER = 1000 * 1000;

   /** Time in ms to wait upon access when earlier accesses are still within the time period */
   private final long throttleDuration;
   private final long timePeriodNano;

   /** Number of accesses within the time period before lockout */
   private final int queriesBeforeLockout;

   /** For how long the user is locked out */
   private final long lockoutDurationNano;

   /**
    * Only appended under the lock, using nanoTime, so the list is in ascending order with the
    * oldest entry first.
    */
   private List<Long> entryNanos = new ArrayList<Long>();

   /**
    * System.nanoTime of when the Lockout expires. 0 mean not lockedout.
    */
   private long lockoutExpirationNano = 0;

   /**
    * All durations are in ms. The period and the lockout are stored in ns. For example, 30000 ms
    * becomes 30,000,000,000 ns.
    */
   public AccessRateTimedLimiter(long aThrottleDuration, int aQueriesBeforeLockout, long aTimePeriod, long aLockoutDuration)
   {
      this.throttleDuration = aThrottleDuration;
      this.queriesBeforeLockout = aQueriesBeforeLockout;
      this.timePeriodNano = aTimePeriod * MS_TO_NANO_MULTIPLIER;
      this.lockoutDurationNano = aLockoutDuration * MS_TO_NANO_MULTIPLIER;
   }

   /**
    * Registers an access and locks out if the limit is reached.
    * 
    * @throws InterruptedException when current thread is interrupted.
    * @return false if the limiter is locked out
    */
   public boolean acquire() throws InterruptedException
   {
      long now = System.nanoTime();
      // Starts at the limit so that a caller arriving during a lockout is still throttled by the
      // sleep below.
      int entriesNum = queriesBeforeLockout;
      boolean isLocked;

      synchronized (this)
      {
         // The comparison is inclusive, so the lockout still holds at the exact expiration
         // instant. While locked, the entry list is left unchanged.
         isLocked = now <= lockoutExpirationNano;
         if(!isLocked)
         {
            // Keeps entries no older than now minus the period, capped at queriesBeforeLockout.
            List<Long> newEntries = filterOldEntries(entryNanos, queriesBeforeLockout, now - timePeriodNano);

            // Counted before the current access is added. With a limit of 3, the fourth access
            // within one period makes this 3 and triggers the lockout.
            entriesNum = newEntries.size();
            newEntries.add(now);

            // Entries has reached max accessRate accesses during the last period of time.
            // Stay locked for lockoutDuration unless release is called before that.

            if(entriesNum >= queriesBeforeLockout)
            {
               // The access that triggers the lockout is also recorded and also returns false.
               lockoutExpirationNano = now + lockoutDurationNano;
               isLocked = true;
            }

            entryNanos = newEntries;
         }
      }

      // Stallling must be done outside synchronized, so the limiter can be used by other callers
      // while one is sleeping.
      Thread.sleep(getThrottleTime(entriesNum, throttleDuration));
      return !isLocked;
   }

   /**
    * Reset this limiter to its initial state, ie. not locked out and empty entry queue.
    */
   public synchronized void release()
   {
      // Also ends any running lockout right away, not only the entry history.
      lockoutExpirationNano = 0;
      entryNanos.clear();
   }

   /**
    * Only the first access in an empty period runs without delay. Every other access waits the
    * full duration, regardless of the count.
    */
   private static long getThrottleTime(int aNumOfEntries, long aThrottleDurationPerEntry)
   {
      return aNumOfEntries == 0 ? 0 : aThrottleDurationPerEntry;
   }

   /**
    * Keeps the list bounded. Older entries beyond the cap cannot change the outcome, because
    * reaching the cap already locks.
    */
   private static List<Long> filterOldEntries(List<Long> aEntries, int aEntriesMaxSize, long aExpirationTimeNano)
   {
      List<Long> result = new ArrayList<Long>();
      for(long t : aEntries)
      {
         if(t < aExpirationTimeNano)
            continue;

         result.add(t);
      }
      while(result.size() > aEntriesMaxSize)
      {
         // Index 0 holds the oldest entry, because entries are appended in time order.
         result.remove(0);
      }
      return result;
   }
}
