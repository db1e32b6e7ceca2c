/*
 * Base for command processors. It keeps the connection given at construction so subclasses can use
 * its session properties and send replies through it.
 */
package de.welreren.spooler.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.common.GenericMessageProcessorInt;

public abstract class AbstractSpoolerCommandProcessor implements GenericMessageProcessorInt
{
    private final Connection connection;

    public AbstractSpoolerCommandProcessor(Connection aConnection) {
        connection = aConnection;
    }

    public Connection getConnection() {
        return connection;
    }
}
