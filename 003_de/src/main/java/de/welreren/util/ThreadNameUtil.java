/*
 * Builds names as "Timer@" plus the given name plus a running counter.
 */
package de.welreren.util;

public class ThreadNameUtil
{
	private static long count = 0;
	
	public static String getThreadName(String aName)
	{
		return "Timer@"+aName+count++;
	}
}
