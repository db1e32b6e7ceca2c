/*
 * Extends the same three broker interfaces as CommandBrokerInt, adding nothing.
 */
package com.lh.spooler.command;

public interface MessageBrokerInt extends JobTableBrokerInt,
                                          NavigationBrokerInt,
                                          GenericMessageBrokerInt
{
   
}
