package de.welreren.spooler.http.servlet;

/**
 * Internal Server Error (500) exception.
 *
 */
public class InternalServerErrorException extends HttpStatusException {

	/** Generated serial UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Class constructor
	 * @param aMessage Exception message
	 */
	public InternalServerErrorException(final String aMessage) {
		super(aMessage);
	}

	/**
	 * Class constructor
	 * @param aT original exception
	 */
	public InternalServerErrorException(final Throwable aT) {
		super(aT);
	}

	/**
	 * Class constructor
	 * @param aT original exception
	 * @param aMessage Exception message
	 */
	public InternalServerErrorException(final String aMessage, final Throwable aT) {
		super(aMessage, aT);
	}

	@Override
	public int getHttpCode() {
		// Always 500, whatever cause is wrapped.
		return 500;
	}

}
