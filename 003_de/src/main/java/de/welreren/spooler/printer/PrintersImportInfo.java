/*
 * Holds the progress and outcome of one printer import: counters for deleted, created, updated and
 * skipped printers, the imported file's header data, an error text, and start and end times. Each
 * on-callback bumps one counter plus the shared processed count, then recomputes the duration
 * estimate from elapsed nanoTime. Most mutators and readers synchronize on the instance. clone
 * copies all counters under the same lock into a snapshot with a fresh estimate.
 */
package de.welreren.spooler.printer;

import java.util.Date;

public class PrintersImportInfo {

	private static final int NANO_TO_MS = 1000 * 1000;

	/**
	 * Total number of items expected, where -1 means unknown. It is package-private, set by
	 * neither constructor, and scales the estimate.
	 */
	int itemsTotal = -1;
	private int itemsProcessed = 0;

	private final String id;

	private final int printersBefore;
	/**
	 * Stays -1 until onDeletionStarted sets it to 0, so -1 means the deletion phase never began.
	 */
	private int printersDeleted = -1;
	private int printersCreated = 0;
	private int printersUpdated = 0;
	private int printersSkipped = 0;

	private final Date dateStarted;
	private Date dateTerminated;
	/**
	 * Start time in System.nanoTime units, used only for elapsed-time arithmetic and never as a
	 * calendar date.
	 */
	private final Long nanoStarted;

	/**
	 * Estimated total duration of the import in milliseconds; it stays -1 until at least one item
	 * is processed.
	 */
	private long estimatedMs = -1;

	// header data of the imported file
	private Date date;
	private String serverName;
	private String serverVersion;
	private String userName;

	private String error;

	private boolean isStarted = false;

	// ------------------------------------------------------------------------------------------

	public PrintersImportInfo( String aId, int aPrintersBefore ) {
		// Records the current date and nanoTime as the start of the import.
		this(aId, new Date(), System.nanoTime(), aPrintersBefore);
	}

	public PrintersImportInfo( String aId, Date aStarted, long aNanoStarted, int aPrintersBefore ) {
		id = aId;

		dateStarted = aStarted;
		nanoStarted = aNanoStarted;

		printersBefore = aPrintersBefore;
	}

	// ------------------------------------------------------------------------------------------

	public synchronized void onDeletionStarted() {
		printersDeleted = 0;
	}

	public void onDeletionFinished() {
	}

	public synchronized void onPrinterDeleted() {
		printersDeleted++;
		itemsProcessed++;
		updateEstimate();
	}

	public synchronized void onPrinterCreated() {
		printersCreated++;
		itemsProcessed++;
		updateEstimate();
	}

	public synchronized void onPrinterUpdated() {
		printersUpdated++;
		itemsProcessed++;
		updateEstimate();
	}

	public synchronized void onPrinterSkipped() {
		printersSkipped++;
		itemsProcessed++;
		updateEstimate();
	}

	public synchronized void onError( String aError ) {
		error = aError;
	}

	public synchronized void onTerminate() {
		dateTerminated = new Date();
		updateEstimate();
	}

	// ------------------------------------------------------------------------------------------

	private void updateEstimate() {
		// Projects total duration from the rate so far. For example, 4,000,000,000 ns elapsed with
		// 50 of 200 items done gives 4e9*200/50 = 16e9 ns, which divided by 1,000,000 gives 16000
		// ms. Integer division truncates at each step.
		long nanoDelta = System.nanoTime() - nanoStarted;
		estimatedMs = (itemsProcessed > 0) ? Math.round(nanoDelta * itemsTotal / itemsProcessed / NANO_TO_MS) : -1;
	}

	private Date cloneDate( Date aDate ) {
		return (aDate == null) ? null : (Date) aDate.clone();
	}

	@Override
	public synchronized PrintersImportInfo clone() {
		// Uses the four-argument constructor so the copy keeps the original start date and
		// nanoTime instead of taking new ones.
		PrintersImportInfo copy = new PrintersImportInfo(id, dateStarted, nanoStarted, printersBefore);
		copy.estimatedMs = estimatedMs;
		copy.itemsTotal = itemsTotal;
		copy.itemsProcessed = itemsProcessed;
		copy.printersCreated = printersCreated;
		copy.printersSkipped = printersSkipped;
		copy.printersUpdated = printersUpdated;
		copy.printersDeleted = printersDeleted;
		copy.date = cloneDate(date);
		copy.error = error;
		copy.dateTerminated = cloneDate(dateTerminated);
		copy.serverName = serverName;
		copy.serverVersion = serverVersion;
		copy.userName = userName;
		copy.updateEstimate(); // many values were updated just now, evaluate
								// new estimate
		return copy;
	}

	// ------------------------------------------------------------------------------------------

	public String getID() {
		return id;
	}

	public synchronized String getUsername() {
		return userName;
	}

	public synchronized Date getExportDate() {
		return date;
	}

	public synchronized String getServerName() {
		return serverName;
	}

	public synchronized String getServerVersion() {
		return serverVersion;
	}

	public synchronized int getPrintersBefore() {
		return printersBefore;
	}

	public synchronized int getPrintersCreated() {
		return printersCreated;
	}

	public synchronized int getPrintersUpdated() {
		return printersUpdated;
	}

	public synchronized int getPrintersDeleted() {
		return printersDeleted;
	}

	public synchronized int getPrintersSkipped() {
		return printersSkipped;
	}

	/**
	 * Deleted printers are subtracted only once any were counted, because printersDeleted is -1
	 * before deletion starts. With 10 before, 3 created and -1 deleted, this returns 13.
	 */
	public synchronized int getPrintersNow() {
		int res = printersBefore + printersCreated;
		if (printersDeleted > 0) {
			res -= printersDeleted;
		}
		return res;
	}

	public synchronized int getItemsTotal() {
		return itemsTotal;
	}

	public synchronized int getItemsProcessed() {
		return itemsProcessed;
	}

	public synchronized Date getDateStarted() {
		return dateStarted;
	}

	public synchronized Date getDateTerminated() {
		return dateTerminated;
	}

	public synchronized long getEstimatedMs() {
		return estimatedMs;
	}

	public synchronized String getError() {
		return error;
	}

	public boolean isStarted() {
		return isStarted;
	}

	// ------------------------------------------------------------------------------------------

	public synchronized void setExportDate( Date aValue ) {
		date = aValue;
	}

	public synchronized void setServerVersion( String aValue ) {
		serverVersion = aValue;
	}

	public synchronized void setServerName( String aValue ) {
		serverName = aValue;
	}

	public synchronized void setUsername( String aValue ) {
		userName = aValue;
	}

	public void setStarted( boolean aIsStarted ) {
		isStarted = aIsStarted;
	}

	// ------------------------------------------------------------------------------------------

}
