package de.welreren.spooler.security;

/**Normal implementation of {@link InactivityTimeoutService}\.*/
public class InactivityTimeoutServiceImpl implements InactivityTimeoutService
{

   /**Factor to convert a millisecond (applied to Java) to a nanosecond (as used by {@link System#nanoTime()})\.*/
   private static final long MS_TO_NANOS = 1000_000L;

   /**
    * The {@link System#nanoTime} value of the last activity\.
    * Set to <code>-1</code> initially, signalising the first request ever\.
    */
   private long lastActivityNano = -1L;

   /**The interval time in nanoseconds (as used by {@link System#nanoTime()}) after which a timeout blocks activity\.*/
   private long inactivityTimeoutNano;

   /**@param aInactivityTimeout The inactivity timeout in milliseconds\.*/
   public InactivityTimeoutServiceImpl(long aInactivityTimeout)
   {
      this.inactivityTimeoutNano = aInactivityTimeout * MS_TO_NANOS;
   }

   @Override
   public synchronized boolean protract()
   {
      final long now = System.nanoTime();
      // The first call never reports a timeout. The difference of nanoTime values is used because
      // only differences are meaningful. The comparison is strict, so exactly the timeout still
      // counts as active.
      final boolean inactivityTimeout = lastActivityNano < 0 ? false : now - lastActivityNano > inactivityTimeoutNano;
      // Renews the base time even when a timeout is reported, so the next call within the interval
      // reports no timeout.
      lastActivityNano = now;
      return inactivityTimeout;
   }
}
