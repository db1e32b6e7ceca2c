package com.lh.spooler;

import java.util.EventObject;

/**
 * Diese Klasse dient als Dummy Class fuer die Listener die Informationen ueber Aenderungen an den Daten zurueckgeben.
  *
 * @see     java.util.EventObject
 */
public class DataChangedEvent extends EventObject {

	/**
     * Neues Objekt welches ein Event kapselt.
     *
     * @param     source  the object on which the Event initially occurred.
     * @exception  IllegalArgumentException  if source is null.
     */
	public DataChangedEvent (Object source)
	{
		// EventObject rejects a null source with IllegalArgumentException.
		super(source);
	}

}
