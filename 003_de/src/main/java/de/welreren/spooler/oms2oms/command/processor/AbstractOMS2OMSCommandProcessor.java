package de.welreren.spooler.oms2oms.command.processor;

import de.welreren.common.GenericMessageProcessorInt;

/**
 * 
 * abstract base class for all OMS2OMS message/command processors.
 * 
 *
 */
public abstract class AbstractOMS2OMSCommandProcessor implements GenericMessageProcessorInt
{

}
