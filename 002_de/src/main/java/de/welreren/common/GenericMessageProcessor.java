package de.welreren.common;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sends each message to the processor registered for its exact class; subclasses and interfaces do
 * not match.
 */
public class GenericMessageProcessor implements GenericMessageProcessorInt {
	private static final Logger	log	= Logger.getLogger("spooler.common.generic-message-processor");

	private Map	processors = new HashMap();

	/**
	 * if the spooler can't handle a message, the message will be 
	 * passed to the unknownMessageProcessor.
	 */
	private GenericMessageProcessorInt	unknownMessageProcessor;
	
	
	/**
	 * add a new processor. if a object will be processed, which is exact of aClass, the processor
	 * will be called.
	 * 
	 * @param aClass 
	 * @param aProcessor
	 */
	public void addProcessor(Class aClass, GenericMessageProcessorInt aProcessor) {
		synchronized (processors) {
			// Registering a class again replaces its earlier processor.
			this.processors.put(aClass, aProcessor);
		}
	}

	/* (non-Javadoc)
	 * @see de.welreren.common.GenericMessageProcessorInt#processMessage(java.lang.Object)
	 */
	public void processMessage(Object aMessage) throws Exception {
		// A null message throws NullPointerException while its processor is looked up.
		this.getMessageProcessor(aMessage).processMessage(aMessage);
	}

	/**
	 * @param aProcessor
	 */
	public void setUnknownMessageProcessor(GenericMessageProcessorInt aProcessor) {
		this.unknownMessageProcessor = aProcessor;
	}
	
	/**
	 * @return the unknownMessageProcessor
	 */
	private GenericMessageProcessorInt getUnknownMessageProcessor() {
		// Created lazily on first use, so an unknown message is logged rather than lost.
		if (this.unknownMessageProcessor == null) {
			log.warn("unknown message processor is NULL, default message processor will be created");
			this.unknownMessageProcessor = createDefaultMessageProcessor();
		}
		return this.unknownMessageProcessor;
	}	

	/**
	 * @return a processor which logs every message as unknown
	 */
	private GenericMessageProcessorInt createDefaultMessageProcessor() {
		return new GenericMessageProcessorInt() {
			public void processMessage(Object aMessage) {
				log.error("unknown message: " + aMessage.getClass());
			}
		};
	}

	/**
	 * @param aCommand
	 * @return the matching message processor
	 */
	protected GenericMessageProcessorInt getMessageProcessor(Object aCommand) {
		GenericMessageProcessorInt result = null;
		synchronized (this.processors) {
			// The lookup uses the runtime class only, so a subclass of a registered class falls
			// through to the unknown processor.
			result = (GenericMessageProcessorInt)this.processors.get(aCommand.getClass());
			if (result == null) {
				result = this.getUnknownMessageProcessor();
			}
		}

		return result;
	}	

}
