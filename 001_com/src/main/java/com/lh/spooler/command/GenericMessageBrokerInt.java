/*
 * A single untyped send; what a message may hold is left to implementations.
 */
package com.lh.spooler.command;

public interface GenericMessageBrokerInt
{
    void sendMessage(Object message);
}
