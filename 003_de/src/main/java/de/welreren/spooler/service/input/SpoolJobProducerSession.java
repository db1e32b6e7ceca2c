package de.welreren.spooler.service.input;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of one producer session: the session keys ("session.home", "session.lock",
 * "session.allocate", "session.oms.input.client") and the OMS properties the session was
 * created with. The service keeps and changes the map in place.
 */
public class SpoolJobProducerSession implements Serializable {

	private static final long serialVersionUID = 0L;

	/**
	 * Returned and replaced as is, not copied, so changes made through getProperties change the
	 * session itself.
	 */
	private Map<String, String> properties = new HashMap<String, String>();

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> aProperties) {
		properties = aProperties;
	}

	/**
	 * Prints the map's own text form, e.g. "SpoolJobProducerSession{session.home=...}".
	 */
	public String toString() {
		return "SpoolJobProducerSession" + properties;
	}
}
