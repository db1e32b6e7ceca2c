package de.welreren.spooler.service.input;

import java.util.Map;

/**
 * Builds producers; each call returns a new producer with no session of its own yet.
 */
public interface SpoolJobProducerFactory {

	/**
	 * Creates a new <code>SpoolJobProducer</code>.
	 *
	 * @return a newly created producer
	 * @throws SpoolJobProducerException
	 */
	public SpoolJobProducer createProducer() throws SpoolJobProducerException;

	/**
	 * Creates a new <code>SpoolJobProducer</code> with a map of properties.
	 *
	 * @return a newly created producer,
	 *         that writes and/or allocates jobs with a given map of properties
	 * @throws SpoolJobProducerException
	 */
	public SpoolJobProducer createProducer(Map<String, String> aProperties)
			throws SpoolJobProducerException;

}
