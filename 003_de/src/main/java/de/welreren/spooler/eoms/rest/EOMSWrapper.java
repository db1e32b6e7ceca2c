package de.welreren.spooler.eoms.rest;

/**
 * A generic REST entity wrapper object that is used to parse the content of a
 * HTTP response.
 *
 */
public class EOMSWrapper
{
    /**
     * Holds a Process, a List or Properties, depending on the element the response contained.
     */
    private Object content;

    public EOMSWrapper()
    {
    }

    public void setContent( Object aContent)
    {
        content = aContent;
    }

    public Object getContent()
    {
        return content;
    }
}
