package de.welreren.io;

import de.welreren.io.xstream.XStreamSerializer;

/**
 * factory for generating an io based serializer.
 */
public class SerializerFactory {
	/**
	 * @return a concrete serializer
	 */
	public static AbstractSerializer getSerializer() {
		// Each call returns a new serializer, which is not yet registered with any
		// ResourceRegistry.
		return new XStreamSerializer();
	}

}
