package de.welreren.util;

/**
 * 	Allgemeiner Util für sleep-Anforderungen mit der Möglichkeit, die Aktivität durch einen 
 *	InterruptController zu unterbrechen.
 */
public class SleepUtil
{
	/**
	 * 	Sleep-Aktivitäten können unterbrochen werden.
	 */
	public interface InterruptController {
		boolean isInterrupted();
	}
	
	/**
	 * 	Sleep-Routine
	 * 
	 *	@param aSeconds die Anzahl von Sekunden, die mindestens geschlafen werden sollen
	 *	@param aInterruptController wenn gesetzt, wird vor jedem Schlafintervall auf Interrupt geprüft
	 *
	 * 	@return true = {wurde gestoppt}, false = {wurde korrekt die Mindestzeit geschlafen}
	 * 
	 * 	@see sleep(int aCount, int aSleepUnit, InterruptController aInterruptController)
	 */
	public static boolean sleep(final int aSeconds, final InterruptController aInterruptController)
	{
		return sleep(aSeconds, 1000, aInterruptController);
	}

	/**
	 * 	Sleep-Routine
	 * 
	 *	@param aCount die Anzahl von Schleifendurchläufe, die mindestens geschlafen werden sollen
	 *	@param aSleepUnit die Anzahl von Millisekunden, die bei einem einzelnen Schlauf geschlafen wird
	 *	@param aInterruptController wenn gesetzt, wird vor jedem Schlafintervall auf Interrupt geprüft
	 *
	 * 	@return true = {wurde gestoppt}, false = {wurde korrekt die Mindestzeit geschlafen}
	 */
	public static boolean sleep(final int aCount, final int aSleepUnit, final InterruptController aInterruptController)
	{
		int count = 0;
		boolean interrupted = false;
		while ( aInterruptController == null || !(interrupted = aInterruptController.isInterrupted()) )
		{
			// Exceptions, including a thread interrupt, are ignored; only the controller ends the
			// loop early.
			try { Thread.sleep(aSleepUnit); } catch (Exception e) { };
			// Breaks after aCount + 2 sleeps: with aCount 3 the unit is slept 5 times. With a
			// controller it is asked before every sleep.
			if ( count++ > aCount ) break;
		}
		
		// Without a controller this is always false.
		return interrupted;
	}

	/**
	 * 	Sleep-Routine bis Interrupter
	 * 
	 *	@param aSleepUnit die Anzahl von Millisekunden, die bei einem einzelnen Schlauf geschlafen wird
	 *	@param aInterruptController muss gesetzt sein, wird vor jedem Schlafintervall auf Interrupt geprüft
	 *
	 *	@param aExitOnSleepException wenn eq true, Fehlersituationen abbrechen
	 */
	public static void wait(final int aSleepUnit, final InterruptController aInterruptController, final boolean aExitOnSleepException)
	{
		if ( aInterruptController == null )
			throw new RuntimeException( "internal error - endless wait" );
		
		// An interrupt of the thread ends this loop only when aExitOnSleepException is true.
		while ( !aInterruptController.isInterrupted() )
		{
			try { 
				Thread.sleep(aSleepUnit); 
			} catch (Exception e) { 
				if ( aExitOnSleepException )
					break;
			}
		}
	}
}
