package de.welreren.spooler.service.input;

/**
 * Checked error for every producer and session step; other throwables are wrapped in it with the
 * cause kept.
 */
public class SpoolJobProducerException extends Exception {

	/**
	 * Fixed serial version; change it only when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * Creates a new <code>SpoolJobProducerException</code> with a message
	 *
	 * @param aMessage
	 *            the error message
	 */
	public SpoolJobProducerException(String aMessage) {
		super(aMessage);
	}

	/**
	 * Creates a new <code>SpoolJobProducerException</code> with a message and a
	 * throwable
	 *
	 * @param aMessage
	 *            the error message
	 * @param aThrowable
	 *            the one throwable to carry
	 */
	public SpoolJobProducerException(String aMessage, Throwable aThrowable) {
		super(aMessage, aThrowable);
	}

}
