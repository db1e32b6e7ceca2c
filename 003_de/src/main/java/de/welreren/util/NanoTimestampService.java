package de.welreren.util;

import java.util.Date;

/**
 * Service für die Bereitstellung von Nanosekunden-genauen Zeitstempeln.
 */
public class NanoTimestampService
{
	/* Singleton */
	private static NanoTimestampService instance;
	
	/* Achtung: System.nanoTime() hat keinen Bezug zur Uhrzeit. Wir ermitteln hier also einmalig die 
	 *          Differenz zwischen System.nanoTime() und new Date().getTime() (in Nanosekunden umgerechnet) und 
	 *          lassen die immer anwachsende Nanosekunde *darauf* starten.
	 */
	private final long delta = new Date().getTime() * 1000000 - System.nanoTime();
	
	public static NanoTimestampService getInstance() {
		if (instance == null)
			instance = new NanoTimestampService();
		return instance;
	} 
	
	private NanoTimestampService()
	{ 
        // nothing to do
	}
	
	/**
	 * Nanoseconds since 1970, accurate to the millisecond at construction and then advancing with
	 * System.nanoTime, so later clock changes are not followed.
	 */
	public long nanoTime()
	{
		return delta + System.nanoTime();
	}	
}
