/*
 * Converts objects to and from XML through a single XStream instance that is set up to handle
 * CGLIB-enhanced classes. Once this serializer is registered with a ResourceRegistry, each
 * registry update replaces XStream's class loader with the registry's current one. Later fromXML
 * calls then resolve classes through any added URLs. The instance lock covers only fetching the
 * XStream reference and swapping the loader; the conversions themselves run outside it.
 */
package de.welreren.io.xstream;

import com.lh.spooler.xstream.XStreamFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.CGLIBEnhancedConverter;
import com.thoughtworks.xstream.mapper.CGLIBMapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import de.welreren.io.AbstractSerializer;
import de.welreren.io.ResourceRegistry;

public class XStreamSerializer extends AbstractSerializer {

	/**
	 * the serializer.
	 */
	private XStream		serializer		= new XStream() {
											/* (non-Javadoc)
											 * @see com.thoughtworks.xstream.XStream#wrapMapper(com.thoughtworks.xstream.mapper.MapperWrapper)
											 */
											protected MapperWrapper wrapMapper(MapperWrapper next) {
												// XStream calls this while it is being built, which
												// inserts CGLIBMapper into its mapper chain.
												return new CGLIBMapper(next);
											}
										};


	/**
	 * create the serializer
	 */
	public XStreamSerializer() {		
		XStreamFactory.setupSecurity(this.serializer);
		// The converter reuses this instance's own mapper and reflection provider, so it sees the
		// CGLIBMapper installed above.
		this.serializer.registerConverter(
				new CGLIBEnhancedConverter(
						this.serializer.getMapper(),
						this.serializer.getReflectionProvider()));
	}
	
	/**
	 * @see de.welreren.io.AbstractSerializer#toXML(java.lang.Object)
	 */
	public String toXML(Object aObject) {
		return this.getSerializer().toXML(aObject);
	}


	/**
	 * @see de.welreren.io.AbstractSerializer#fromXML(java.lang.String)
	 */
	public Object fromXML(String aXML) {
		return this.getSerializer().fromXML(aXML);
	}

	/**
	 * @see de.welreren.io.ResourceRegistryListenerInt#registryUpdated(de.welreren.io.ResourceRegistry)
	 */
	public synchronized void registryUpdated(ResourceRegistry aRegistry) {
		// The registry builds this loader lazily: a URLClassLoader over the added URLs, or, when
		// there are none, the registry's own class loader.
		this.serializer.setClassLoader(aRegistry.getClassLoader());
	}
	

	/**
	 * @return the serializer
	 */
	synchronized private XStream getSerializer() {
		return this.serializer;
	}	
}
