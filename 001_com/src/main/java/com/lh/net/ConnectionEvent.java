/*
 * Carries the object that raised a connection notification to listeners.
 */
package com.lh.net;

public class ConnectionEvent
{
    private Object source;

    public ConnectionEvent(Object source)
    {
        this.source = source;
    }

    public Object getSource()
    {
        return source;
    }
}
