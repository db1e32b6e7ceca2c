package de.welreren.spooler.security;

/**
 * One instance tracks a single activity timeline, since there is no per-user key.
 */
public interface InactivityTimeoutService
{

   /**
    * Renews the inactivity timeout base time and checks against it\.
    *
    * @return Whether the inactivity timeout has elapsed
    */
   boolean protract();

}
