/*
 * Writes a ProcessPropertiesWrapper as XML through XStream and refuses the reverse direction.
 * marshal emits one properties node with a property child per map entry, the key in a name
 * attribute and the value as text, while unmarshal always throws, so the converter only works for
 * output.
 */
package de.welreren.spooler.eoms.rest;

import com.welreren.oms.invoker.service.rest.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;

public class ProcessPropertiesWrapperConverter extends AbstractConverter {

	public ProcessPropertiesWrapperConverter() {
	}

	@Override
	public boolean canConvert(Class aClass) {
		// Exact class match, so subclasses of ProcessPropertiesWrapper are not handled by this
		// converter.
		return ProcessPropertiesWrapper.class.equals(aClass);
	}

	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		ProcessPropertiesWrapper argsWrapper = (ProcessPropertiesWrapper) aObject;

		Map<String, String> properties = argsWrapper.getProperties();
		// A null map writes nothing, not even an empty properties node, while an empty map writes
		// an empty one; for example {A=1} becomes a properties node holding a property with name A
		// and text 1.
		if (properties != null) {
			aWriter.startNode("properties");
			for (Map.Entry<String, String> property : properties.entrySet()) {
				aWriter.startNode("property");
				// Null keys and values are written as empty strings so addAttribute and setValue
				// always receive text.
				String key = property.getKey() == null ? "" : property.getKey();
				String value = property.getValue() == null ? "" : property.getValue();
				aWriter.addAttribute("name", key);
				aWriter.setValue(value);
				aWriter.endNode();
			}
			aWriter.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		throw new IllegalStateException("This converter should be used for marshalling only");
	}
}
