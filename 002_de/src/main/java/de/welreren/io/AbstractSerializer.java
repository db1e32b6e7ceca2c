package de.welreren.io;

/**
 * base class for an ioberject serializer. The class implements
 * some methods. For serialisation handling the basic methods
 * toXML and fromXML has to be implemented.
 * 
 * In addition to the basic serialisation this class implements also
 * the ResourceRegistryListenerInt, because the serializer has to be
 * conform to dynamically changing ClassLoader.
 */
public abstract class AbstractSerializer implements ResourceRegistryListenerInt {

	/**
	 * @param aObject
	 * @return a XML representation
	 */
	public abstract String toXML(Object aObject);

	/**
	 * @param aXML
	 * @return the object
	 */
	public abstract Object fromXML(String aXML);

}
