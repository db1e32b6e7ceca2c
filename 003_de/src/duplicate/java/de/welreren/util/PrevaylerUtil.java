package de.welreren.util;

import java.io.File;
import java.util.Timer;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.implementation.PrevaylerDirectory;
import org.prevayler.util.SnapshotListener;
import org.prevayler.util.SnapshotScheduler;

/**
 * Helpers for scheduled Prevayler snapshots and for removing journal and snapshot files those
 * snapshots make obsolete.
 */
public class PrevaylerUtil
{
	public static final Logger log = Logger.getLogger("util.prevayler");
	
	/**
     * 	Entfernt veraltete Prevayler-Dateien
	 * 
	 * 	@param aDir Basis-Ordner der Prevayler-Logs
	 */
	public static void trimTransactionLogs(String aDir) throws Exception
	{
		// lösche alle Dateien, die älter als der letzte Snapshot sind, außer der vorletzten Log-Datei. 
    	PrevaylerDirectory prevaylerDir = new PrevaylerDirectory(aDir);
		File latestSnapshot = prevaylerDir.latestSnapshot();
		if ( latestSnapshot == null )
			return;			// noch nie wurde ein Snapshot geschrieben

		// Only the folder of the latest snapshot is searched.
		File[] childs = new File(latestSnapshot.getParent()).listFiles();
		if ( childs == null ) return;	// nix gefunden ...
		
		// Ermittlung der jüngsten Log-Datei vor dem letzten Snapshot
		long lastSnapshotVersion = PrevaylerDirectory.snapshotVersion(latestSnapshot);
		long prevLogVersion = -1;
		// Example: snapshot version 120 and journals 1, 57 and 121 give prevLogVersion 57.
		for (int i=0; i<childs.length; i++)
		{
			File child=childs[i];
			long logVersion = PrevaylerDirectory.journalVersion(child);
			if ( logVersion > prevLogVersion && logVersion < lastSnapshotVersion )
				prevLogVersion = logVersion;
		}
		if ( prevLogVersion <= -1 )
			return;		// keine vorletzte Log-Datei gefunden => auch nix tun
		
		// vorletzte Log-Datei ist gefunden: entferne nun alle älteren Dateien
		for (int i=0; i<childs.length; i++)
		{
			File child=childs[i];
			String fileName = child.getName();
			
			// Files with this prefix are never deleted.
			if ( fileName.startsWith("ij-filterable") )      // Dateien mit diesem Präfix => ignorieren 
				continue;
			
			long currentVersion = -2;
			try {
				// The name up to the first dot is the version. A name without a dot makes
				// substring throw, and the file is skipped.
				currentVersion = Long.parseLong(fileName.substring(0, fileName.indexOf(".")));
			} catch (Exception e) {
				log.warn("can't parse current file verison data: ["+child.getAbsolutePath()+"]", e);
				continue;
			}
			
			// aktuelle Datei oder vorletzte Log-Datei?
			if ( currentVersion>=lastSnapshotVersion || currentVersion==prevLogVersion )
				continue;
			
			// The result of delete is ignored. A file that cannot be deleted stays until a later
			// trim. With 120 and 57 as above, 1 and older snapshots go, and 57, 120 and 121 stay.
			child.delete();
		}
	}
	
	/*
	 * Snapshot-Listener
	 */
	public static <P> SnapshotListener<P> createPrevaylerSnapshotListener(final Runnable aSnapshotTakenRunnable)
	{
		return new SnapshotListener<P>()
		{
			@Override
			public void snapshotError(Prevayler<P> prevayler, Error error, long prevaylerDate, long systemDate)
			{
				log.error("snapshot error", error);
			}

			@Override
			public void snapshotException(Prevayler<P> prevayler, Exception exception, long prevaylerDate, long systemDate)
			{
				log.error("snapshot exception", exception);
			}

			@Override
			public void snapshotShutdown(Prevayler<P> prevayler, long prevaylerDate, long systemDate)
			{
				//nothing to do
			}

			@Override
			public void snapshotStarted(Prevayler<P> prevayler, long prevaylerDate, long systemDate)
			{
				//nothing to do
			}

			@Override
			public void snapshotTaken(Prevayler<P> prevayler, long prevaylerDate, long systemDate)
			{
				// Runs after every snapshot taken, so trimming follows each scheduled snapshot.
				aSnapshotTakenRunnable.run();
			}
		};
	}	
	
	/*
	 * Planung Snapshot-Task
	 */
	public static <P> SnapshotScheduler<P> scheduleSnapshotTask(Timer aTimer, long aPeriod,
			final Prevayler<P> aPrevayler, final String aPrevaylerDir)
	{
		return new SnapshotScheduler<P>(aPrevayler, aTimer, 0L, aPeriod,
				PrevaylerUtil.<P>createPrevaylerSnapshotListener(
				() -> {
					try {
						PrevaylerUtil.trimTransactionLogs(aPrevaylerDir);
					} catch (Exception e) {
						log.error("cant' trim prevayler logs", e);
					}
				}
			)
		);
	}
}
