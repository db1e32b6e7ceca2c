/*
 * PrinterQueue whose print step only pauses the current thread for 700 ms and sends nothing to a
 * device.
 */
package com.lh.spooler;

public class ManagementQueue extends PrinterQueue implements Runnable {

	public ManagementQueue(Printer printer) throws Exception {
		super(printer);
	}

	protected void doPrint() throws Exception {
		Thread.currentThread().sleep(700);
	}
}
