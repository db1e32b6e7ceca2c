package de.welreren.spooler.printer;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Class PrinterDescriptor - beschreibt einen Drucker.
 * 
 */

public class PrinterDescriptor implements Serializable {

	private static final Logger log = Logger.getLogger("spooler.printer.printer-descriptor");

	private static final long serialVersionUID = 0L;

	private PrinterLocator locator;

	private String name;

	private String model;

	private String location;

	private String description;

	private String configuration;

	private boolean paused;

	private boolean redirected;

	private String printDataConvertor;

	private PrinterLocator redirectionLocator;

	private AbstractPrinterDriverDescriptor driverDescriptorAbstract;

	private String lastError;

	private String displayMessage;

	private int queueSize;

	/**
	 * Leaves the locator null; equality and hashing treat two such descriptors as equal.
	 */
	public PrinterDescriptor() {

	}

	public String getDisplayMessage() {

		return displayMessage;
	}

	public void setDisplayMessage(String aDisplayMessage) {

		displayMessage = aDisplayMessage;
	}

	public String getLastError() {

		return lastError;
	}

	public void setLastError(String lastError) {

		this.lastError = lastError;
	}

	public PrinterDescriptor(PrinterLocator aLocator) {

		locator = aLocator;
	}

	/**
	 * 
	 * @return the driver descriptor
	 */
	public AbstractPrinterDriverDescriptor getDriverDescriptor() {

		return this.driverDescriptorAbstract;
	}

	public void setDriverDescriptor(AbstractPrinterDriverDescriptor aDescriptor) {

		this.driverDescriptorAbstract = aDescriptor;
	}

	/**
	 * @return the logical printer name.
	 */
	public String getName() {

		return name;
	}

	/**
	 * Sets the logical printer name.
	 * 
	 * @param aName
	 */
	public void setName(String aName) {

		this.name = aName;
	}

	/**
	 * 
	 * @return printer locator
	 */
	public PrinterLocator getPrinterLocator() {

		return locator;
	}

	public void setPrinterLocator(PrinterLocator aLocator) {

		locator = aLocator;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription() {

		return description;
	}

	/**
	 * @param description
	 *            The description to set.
	 */
	public void setDescription(String description) {

		this.description = description;
	}

	/**
	 * @return Returns the location.
	 */
	public String getLocation() {

		return location;
	}

	/**
	 * @param location
	 *            The location to set.
	 */
	public void setLocation(String location) {

		this.location = location;
	}

	/**
	 * @return the printer model.
	 */
	public String getModel() {

		return model;
	}

	/**
	 * Sets the printer model.
	 * 
	 * @param model
	 */
	public void setModel(String model) {

		this.model = model;
	}

	/**
	 * 
	 * @return driver specific printer's configuration.
	 */
	public String getConfiguration() {

		return configuration;
	}

	public void setConfiguration(String configuration) {

		this.configuration = configuration;
	}

	public synchronized boolean isPaused() {

		return paused;
	}

	/**
	 * Clears the last error when the printer is resumed.
	 * 
	 * @param aPaused
	 * @return true if the paused state has changed
	 */
	public synchronized boolean setPaused(boolean aPaused) {

		// Returns true only on a real change, so repeated calls with the same value leave the last
		// error alone.
		boolean result = this.paused != aPaused;
		if (result) {

			this.paused = aPaused;
			// Resuming clears the last error to an empty string, not null.
			if (!this.paused) {
				setLastError("");
			}
		}

		return result;
	}

	public synchronized boolean isRedirected() {

		return redirected;
	}

	/**
	 * 
	 * @param aRedirected
	 * @return true if the redirected state has changed
	 */
	public synchronized boolean setRedirected(boolean aRedirected) {

		// Returns true only when the value actually changes.
		boolean result = this.redirected != aRedirected;
		if (result) {

			this.redirected = aRedirected;
		}

		return result;
	}

	public synchronized PrinterLocator getRedirectionLocator() {

		return redirectionLocator;
	}

	public synchronized void setRedirectionLocator(PrinterLocator aRedirectionLocator) {

		this.redirectionLocator = aRedirectionLocator;
	}

	/**
	 * Identity is the locator alone; name, state and the other fields are ignored, consistent with
	 * hashCode.
	 */
	public boolean equals(Object o) {

		if (this == o) {

			return true;
		}

		if (!(o instanceof PrinterDescriptor)) {

			return false;
		}

		final PrinterDescriptor printerDescriptor = (PrinterDescriptor) o;

		if (locator != null ? !locator.equals(printerDescriptor.locator) : printerDescriptor.locator != null) {

			return false;
		}

		return true;
	}

	public int hashCode() {

		return (locator != null ? locator.hashCode() : 0);
	}

	public String toString() {

		// May return null when no name has been set.
		return getName();
	}

	/**
	 * @return the queueSize
	 */
	public int getQueueSize() {

		return queueSize;
	}

	/**
	 * @param aQueueSize
	 *            the queueSize to set
	 */
	public void setQueueSize(int aQueueSize) {

		queueSize = aQueueSize;
	}


	public void setPrintDataConvertor(String aPrintDataConvertor) {

		this.printDataConvertor = aPrintDataConvertor;
	}

	public String getPrintDataConvertor() {

		return this.printDataConvertor;
	}
}
