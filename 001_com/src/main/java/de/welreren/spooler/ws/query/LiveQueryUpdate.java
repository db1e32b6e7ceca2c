/*
 * Serializable update sent to live-query clients, holding the action and the changed data, both
 * fixed at construction.
 */
package de.welreren.spooler.ws.query;

import java.io.Serializable;

/**
 * Live Query update message.
 */
public class LiveQueryUpdate implements Serializable {
	private static final long serialVersionUID = 1L;

	private LiveQueryAction action;
	/**
	 * Must be Serializable because it travels inside a JMS ObjectMessage.
	 */
	private Serializable data;

	public LiveQueryUpdate( LiveQueryAction aAction, Serializable aData ) {
		action = aAction;
		data = aData;
	}

	public LiveQueryAction getAction() {
		return action;
	}

	public Serializable getData() {
		return data;
	}
}
