/*
 * Unmarshals one process element from an EOMS REST response into a Process object; it only reads,
 * and writing throws. Each child element is matched by name and converted. Numbers go through Long
 * or Integer parsing, and the status through a case-insensitive lookup. Dates use the pattern
 * dd.MM.yyyy HH:mm:ss. The nested resources and properties lists are read by walking their own
 * children. Elements with other names are stepped over.
 */
package de.welreren.spooler.eoms.rest;

import com.welreren.oms.invoker.service.process.ProcessResource;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The XStream converter to unmarshal the process status informations from the
 * content of the HTTP response. The result is placed in a EOMSWrapper object
 * that was created before by the wrapper converter {@link EOMSWrapperConverter}.
 *
 */
public class ProcessConverter implements Converter
{
    /* (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.Converter#canConvert(java.lang.Class)
     */
    @Override
    public boolean canConvert(Class aClass)
    {
        // Only the exact Process class is claimed, not subclasses.
        return com.welreren.oms.invoker.service.process.Process.class.equals(aClass);
    }

    /* (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
     */
    @Override
    public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
    {
        throw new IllegalStateException("This converter should be used for unmarshalling only");
    }

    /* (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
     */
    @Override
    public Object unmarshal( HierarchicalStreamReader aReader, UnmarshallingContext aContext )
    {
        com.welreren.oms.invoker.service.process.Process process = new com.welreren.oms.invoker.service.process.Process();
        // Each branch leaves the reader on the child node, and the moveUp below returns to the
        // process node, so unknown children are skipped without breaking the walk.
        while ( aReader.hasMoreChildren() )
        {
            aReader.moveDown();
            if ("id".equals(aReader.getNodeName()))
            {
                // A missing or non-numeric value throws NumberFormatException, which ends the
                // whole conversion.
                process.setID(Long.parseLong(aReader.getValue()));
            }
            else if ("status".equals(aReader.getNodeName()))
            {
                process.setStatus(parseProcessStatus(aReader.getValue()));
            }
            else if ("priority".equals(aReader.getNodeName()))
            {
                process.setPriority(Integer.parseInt(aReader.getValue()));
            }
            else if ("worker".equals(aReader.getNodeName()))
            {
                process.setWorker(Long.parseLong(aReader.getValue()));
            }
            else if ("scheduled".equals(aReader.getNodeName()))
            {
                // The scheduled time is stored as the creation date and "activated" as the start
                // date. A value that does not parse becomes null.
                process.setCreated(parseDate(aReader.getValue()));
            }
            else if ("activated".equals(aReader.getNodeName()))
            {
                process.setStarted(parseDate(aReader.getValue()));
            }
            else if ("terminated".equals(aReader.getNodeName()))
            {
                process.setTerminated(parseDate(aReader.getValue()));
            }
            else if ("expires".equals(aReader.getNodeName()))
            {
                process.setExpires(parseDate(aReader.getValue()));
            }
            else if ("resources".equals(aReader.getNodeName()))
            {
                List<ProcessResource> resources = new ArrayList<ProcessResource>();
                // Only "resource" children are used. Each must have a numeric lockId attribute,
                // and its text becomes the resource ID; <resource lockId="7">r1</resource> gives
                // lock 7 and ID "r1".
                while (aReader.hasMoreChildren())
                {
                    aReader.moveDown();
                    if ("resource".equals(aReader.getNodeName()))
                    {
                        ProcessResource resource = new ProcessResource();
                        resource.setLockID(Long.parseLong(aReader.getAttribute("lockId")));
                        resource.setResourceID(aReader.getValue());
                        resources.add(resource);
                    }
                    aReader.moveUp();
                }
                process.setResources(resources);
            }
            else if ("properties".equals(aReader.getNodeName()))
            {
                Map<String, Object> properties = new HashMap<String, Object>();
                while (aReader.hasMoreChildren())
                {
                    aReader.moveDown();
                    String nodeName = aReader.getNodeName();
                    if ("property".equals(nodeName) || "extendedProperty".equals(nodeName))
                    {
                        String name = fromXMLSafeString(aReader.getAttribute("name"));
                        Object value;
                        // A property with children becomes a list of its "item" texts in document
                        // order; the list is empty when no child is an item. Without children, its
                        // text is the value.
                        if (aReader.hasMoreChildren())
                        {
                            List<String> coll = new ArrayList<String>();
                            while (aReader.hasMoreChildren())
                            {
                                aReader.moveDown();
                                if ("item".equals(aReader.getNodeName()))
                                {
                                    coll.add(fromXMLSafeString(aReader.getValue()));
                                }
                                aReader.moveUp();
                            }

                            value = coll;
                        }
                        else
                        {
                            value = fromXMLSafeString(aReader.getValue());
                        }

                        // A repeated name overwrites the earlier value, since the map keeps one
                        // entry per name.
                        properties.put(name, value);
                    }
                    aReader.moveUp();
                }
                process.setProperties(properties);
            }
            aReader.moveUp();
        }
        return process;
    }

    protected ProcessStatus parseProcessStatus(String aStatusString)
    {
        // Any text other than scheduled or activated, such as "terminated" or "failed", maps to
        // TERMINATED.
        if (aStatusString.equalsIgnoreCase("scheduled"))
            return ProcessStatus.SCHEDULED;
        if (aStatusString.equalsIgnoreCase("activated"))
            return ProcessStatus.ACTIVE;
        return ProcessStatus.TERMINATED;
    }

    protected Date parseDate(String aDateString)
    {
        try
        {
            // A new formatter is made per call because SimpleDateFormat instances are not
            // thread-safe. The day comes first, then month, four-digit year and 24-hour time.
            return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(aDateString);
        }
        catch (ParseException e)
        {
            // An unparsable date gives null for that field instead of failing the whole process.
            return null;
        }
    }

    private static String fromXMLSafeString(String aString)
    {
        // Only the &lt; and &gt; escapes are undone; a null string becomes "".
        return aString == null ? "" : aString.replace("&lt;", "<").replace("&gt;", ">");
    }
}
