package de.welreren.spooler.dao.oms2oms.query;

/**
 * State values are compared with equals, so any equal Integer matches, not just this instance.
 */
public interface OMS2OMSQueryConstantsInt {
	
	/**The property key holding the state of a queued message.*/
	public static final Integer STATE_KEY = new Integer(10);
	/**An <code>Integer</code> marking a queued message as activated.*/
	public static final Integer ACTIVATED_STATE_VALUE = new Integer(10);

}
