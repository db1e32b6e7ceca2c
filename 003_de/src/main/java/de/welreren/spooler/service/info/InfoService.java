package de.welreren.spooler.service.info;

import java.util.List;

/**
 * Source of the text lines shown as spooler system information.
 */
public interface InfoService {

	/**
	 * Creates a new <code>String</code> list with the following system information:
	 *
	 * <ul>
	 *   <li>Spooler build-version</li>
	 *   <li>System-Properties (unless PCI mode is enabled)</li>
	 * </ul>
	 *
	 * @return a newly created <code>String</code> list
	 */
	public List<String> getSystemInfo();

}
