package de.welreren.common;

/**
 * Baseinterface every message processor has to implement
 */
public interface GenericMessageProcessorInt {
	/**
	 * Exceptions thrown by a processor reach the caller.
	 */
	void processMessage(Object aMessage) throws Exception;
}
