package de.welreren.spooler.eoms;

/**
 * A marker interface to indicate that this exception identified the situation when an EOMS process is not scheduled,
 * not running, doesn't exist (anymore).
 *
 */
public interface UnknownEOMSProcessException
{
}
