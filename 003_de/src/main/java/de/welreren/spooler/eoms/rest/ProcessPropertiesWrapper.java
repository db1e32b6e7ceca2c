package de.welreren.spooler.eoms.rest;

import java.util.Map;

/**
 * Carries the properties of a process request (schedule, terminate) to the REST interface; written
 * as XML by {@link ProcessPropertiesWrapperConverter}.
 */
public class ProcessPropertiesWrapper
{
    /**
     * Null until setProperties is called. The map is kept as given, not copied.
     */
    private Map<String, String> properties;

    public ProcessPropertiesWrapper()
    {
    }

    public void setProperties(Map<String, String> aProperties)
    {
        properties = aProperties;
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }
}
