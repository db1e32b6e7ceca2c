/*
 * Common serializable base that every job and printer message class here extends.
 */
package de.welreren.spooler.oms2oms.command;

import java.io.Serializable;

public class AbstractOMS2OMSMessage implements Serializable{

	private static final long serialVersionUID = 0L;

}
