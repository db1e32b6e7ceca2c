package de.welreren.spooler.eoms.rest;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;
import java.util.Properties;

/**
 * The entry point for the unmarshalling of the result for the REST
 * request. It uses a XStream converter registered for EOMSWrapper
 * objects to determine which content and how to parse it.
 *
 */
public class EOMSWrapperConverter implements Converter
{
    @Override
    public boolean canConvert( Class aClass )
    {
        return EOMSWrapper.class.equals( aClass );
    }

    @Override
    public Object unmarshal( HierarchicalStreamReader aReader, UnmarshallingContext aContext )
    {
        EOMSWrapper wrapper = new EOMSWrapper();
        // Steps into the single child element, whose name decides how the content is parsed.
        aReader.moveDown();

        // we detected process, so we expect 1 process with all of his attributes
        if ( "process".equals( aReader.getNodeName() ) )
        {
            wrapper.setContent( aContext.convertAnother(wrapper, com.welreren.oms.invoker.service.process.Process.class) );
        }
        // we detected workers, so we expect a list of worker with all of their attributes
        else if ( "workers".equals( aReader.getNodeName() ) )
        {
            wrapper.setContent( aContext.convertAnother(wrapper, List.class) );
        }
        // we detected properties, so we expect a list of properties (name -> value)
        else if ( "properties".equals( aReader.getNodeName() ) )
        {
            // An unrecognized child element leaves the content null instead of failing.
            wrapper.setContent(aContext.convertAnother(wrapper, Properties.class));
        }
        // Returning to the parent element is needed so the XStream reader stays balanced for the
        // caller.
        aReader.moveUp();

        return wrapper;
    }

    /**
     * Marshalling is never done with this class; it writes nothing.
     */
    @Override
    public void marshal( Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext )
    {
    }
}
