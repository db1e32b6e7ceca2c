/*
 * Reads the status of the printer at a host over SNMP.
 */
package de.welreren.spooler.ws.printer;

import com.lh.printerstatus.PrtStatus;

public interface PrinterStatusService {

	public PrtStatus getPrinterStatusSNMP(String aHost) throws PrinterStatusServiceException;

}
