/*
 * Callbacks for connect, disconnect, transfer start and transfer stop, each given a
 * ConnectionEvent.
 */
package com.lh.net;

public interface ConnectionListener
{
    public void connected(ConnectionEvent e);

    public void disconnected(ConnectionEvent e);

    public void transferStarted(ConnectionEvent e);

    public void transferStopped(ConnectionEvent e);
}
