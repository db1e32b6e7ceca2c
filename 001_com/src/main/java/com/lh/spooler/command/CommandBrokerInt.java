/*
 * Joins the job table, navigation and generic message brokers without adding methods.
 */
package com.lh.spooler.command;

public interface CommandBrokerInt extends JobTableBrokerInt,
                                          NavigationBrokerInt,
                                          GenericMessageBrokerInt
{
}
