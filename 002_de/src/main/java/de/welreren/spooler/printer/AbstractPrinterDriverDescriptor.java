package de.welreren.spooler.printer;

import java.beans.SimpleBeanInfo;
import java.io.Serializable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public abstract class AbstractPrinterDriverDescriptor implements Serializable {

	private static final long serialVersionUID = 0L;

	/**
	 * string key used for looking up the short description in the resource
	 * bundle
	 */
	public static final String SHORT_NAME_KEY = "shortName";

	private Properties properties;

	/** cached resource bundle loaded for the current locale */
	private transient ResourceBundle resourceBundle;

	/** locale specified for loading a resource bundle */
	private transient Locale locale;

	/**
	 * @return driver bean info
	 */
	public abstract SimpleBeanInfo getBeanInfo();

	/**
	 * @return resource base name
	 * @throws UnsupportedOperationException
	 *             - if the method isn't implemented that's different from error
	 *             on creating resource bundle
	 */
	protected abstract String getResourceBaseName()
			throws UnsupportedOperationException;

	/**
	 * @return The driver's descriptor as text.
	 */
	public String toString() {

		// Falls back to the class name when the bundle or key is missing, so it never fails on a
		// missing resource.
		return getShortDescription();
	}

	public String getShortDescription() {

		return getResource(SHORT_NAME_KEY, this.getClass().getName());
	}

	public String getFullDescription() {

		return getShortDescription();
	}

	/**
	 * Sometimes we try to create instance of nonexisting resource bundle.
	 * 
	 * @param aLocale
	 * @return resourceBundle or null if it can't be created
	 */
	private ResourceBundle createResourceBundle(Locale aLocale) {

		// Any failure, including an unsupported getResourceBaseName, yields null instead of an
		// exception.
		ResourceBundle res = null;
		try {

			res = ResourceBundle.getBundle(getResourceBaseName(), aLocale);

		} catch (Exception e) {

			res = null;
		}

		return res;
	}

	/**
	 * 
	 * @param aKey
	 * @param aDefaultValue
	 * @return resource by its key
	 */
	protected String getResource(String aKey, String aDefaultValue) {

		// Covers both a missing key and a null bundle, since calling getString on null throws and
		// lands in the catch.
		String res = null;
		try {

			res = getResourceBundle().getString(aKey);

		} catch (Exception e) {

			res = aDefaultValue;
		}

		return res;
	}

	/**
	 * @return driver's properties
	 */
	public Properties getProperties() {

		// Created lazily; a null passed to setProperties is replaced by an empty set on the next
		// call.
		if (properties == null) {

			properties = new Properties();
		}

		return properties;
	}

	public void setProperties(Properties aProperties) {

		properties = aProperties;
	}

	/**
	 * Sets locale to descriptor for descriptions representation by specified
	 * locale
	 * 
	 * @param aLocale
	 */
	public synchronized void setLocale(Locale aLocale) {

		// Dropping the cached bundle makes the next lookup load it for the new locale.
		locale = aLocale;
		resourceBundle = null;
	}

	/**
	 * @return resource bundle
	 */
	private synchronized ResourceBundle getResourceBundle() {

		// A failed load leaves the cache null, so each later lookup tries again. With no locale
		// set, the JVM default is used.
		if (resourceBundle == null)
			resourceBundle = createResourceBundle(locale == null ? Locale.getDefault() : locale);

		return resourceBundle;
	}

}
