/*
 * Writes the string map of a ProcessPropertiesWrapper as XML for a request body, and refuses to
 * read. The map becomes one properties element holding a property element per entry, with the key
 * as the name attribute and the value as text, in the map's iteration order. For example {"a"="1"}
 * is written as <properties><property name="a">1</property></properties>.
 */
package de.welreren.spooler.eoms.rest;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;

/**
 * The XStream converter to marshal the properties of the given
 * {@link ProcessPropertiesWrapper} into XML passed by the HTTP request.
 *
 */
public class ProcessPropertiesWrapperConverter implements Converter
{
    @Override
    public boolean canConvert(Class aClass)
    {
        return ProcessPropertiesWrapper.class.equals(aClass);
    }

    @Override
    public void marshal(Object aObject, HierarchicalStreamWriter aWriter,
        MarshallingContext aContext)
    {
        ProcessPropertiesWrapper argsWrapper = (ProcessPropertiesWrapper) aObject;
        Map<String, String> properties = argsWrapper.getProperties();
        // A null map writes no element at all, while an empty map writes an empty properties
        // element.
        if (properties != null)
        {
            aWriter.startNode("properties");
            for (Map.Entry<String, String> property : properties.entrySet())
            {
                aWriter.startNode("property");
                // Null keys and values are written as empty strings, so the name attribute and the
                // text are always present.
                String key = (property.getKey() != null) ? property.getKey()
                    : "";
                String value = (property.getValue() != null) ? property
                    .getValue() : "";
                aWriter.addAttribute("name", key);
                aWriter.setValue(value);
                aWriter.endNode();
            }
            aWriter.endNode();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader aReader,
        UnmarshallingContext aContext)
    {
        throw new IllegalStateException(
            "This converter should be used for marshalling only");
    }
}
