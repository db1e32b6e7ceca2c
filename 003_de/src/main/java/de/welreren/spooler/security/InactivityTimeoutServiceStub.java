/*
 * Implements InactivityTimeoutService with a protract that does nothing and always returns false.
 */
package de.welreren.spooler.security;

public class InactivityTimeoutServiceStub implements InactivityTimeoutService
{
    @Override
    public boolean protract()
    {
        return false;
    }
}
