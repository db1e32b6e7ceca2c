/*
 * Keeps a long counter in a Prevayler store under the configured system data directory, seeded
 * with a RAMSystemDAO at value 0 and interval 1000; next() and reset() run as transactions, so
 * each change is journaled. If opening the store throws, it reads the OMS-3.5 counters from the
 * job-handler id store and from ../etc/system, renames those directories with a ".migrated"
 * suffix, reopens the store and lifts the counter above the larger legacy value. Either way it
 * then snapshots, trims the transaction logs and schedules a snapshot every ten minutes; stop()
 * cancels that schedule, snapshots and closes. setFactory must be called before start.
 */
package de.welreren.spooler.ws.system.dao.prevayler;

import com.lh.spooler.SpoolerInt;
import com.lh.spooler.prevayler.GUIDGenerator;

import de.welreren.spooler.ObjectLocator;
import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.service.PrevaylerFactoryProvider;
import de.welreren.spooler.ws.system.SystemDAO;
import de.welreren.spooler.ws.system.dao.ram.RAMSystemDAO;
import de.welreren.util.PrevaylerUtil;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;
import org.prevayler.util.Cancellable;

public class PrevaylerSystemDAO implements SystemDAO {

	public static Log log = LogFactory.getLog("spooler.ws.system.prevayler-system-dao");

	private SpoolerFactory factory;
	private String prevaylerBase;
	private Prevayler<SystemDAO> prevayler;
	private Cancellable snapshotScheduler;

	private SystemDAO core;

	public void setFactory(SpoolerFactory aFactory) {
		this.factory = aFactory;
	}

	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		SpoolerInt spooler = factory.getSpooler();
		// Must be set before getPrevaylerFactory runs, because that method passes prevaylerBase as
		// the store directory.
		this.prevaylerBase = spooler.getConfig().getSystemPrevaylerDataDirectory().toString();
		try {
			this.prevayler = (Prevayler<SystemDAO>)getPrevaylerFactory().create();
			this.core = (SystemDAO)prevayler.prevalentSystem();
		}
		catch(Exception e) {
			// prevayler is null here when create() itself threw, so close is only attempted on a
			// store that was opened.
			if (this.prevayler != null) this.prevayler.close();
			/* MIGRATION OF OMS-3.5 COUNTERS */
			OMS35CountersToken legacy = readOMS35SystemCounters();
			// A source that was not found leaves its directory field null, and renameMigratedFiles
			// skips it.
			renameMigratedFiles(legacy.jobHandlerGUIDPrevaylerDir);
			renameMigratedFiles(legacy.systemIDPrevaylerDir);
			this.prevayler = (Prevayler<SystemDAO>)getPrevaylerFactory().create();
			this.core = (SystemDAO)prevayler.prevalentSystem();
			// take bigger id from 3.5 and check if migration is necessary
			long maxLegacyValue = Math.max(legacy.jobHandlerGUID,legacy.systemID);
			// Example: legacy guid 5000 and system 3200 give 5000; a negative maximum is clamped
			// to 0, so a fresh store at 0 is not reset.
			maxLegacyValue = (maxLegacyValue < 0 ? 0 : maxLegacyValue);
			// This next() is a journaled transaction, so it advances the counter even when no
			// migration follows.
			long currentValue = next();
			if (currentValue < maxLegacyValue) {
				// reset counter above the legacy value
				log.info("migrating oms-3.5 counters: system["+legacy.systemID+"] guid["+legacy.jobHandlerGUID+"]");
				// Resetting to one past the legacy maximum keeps newly issued values above those
				// the 3.5 stores had reached.
				reset(maxLegacyValue+1);
				currentValue = next();
				log.info("oms-3.5 counters migrated: system["+legacy.systemID+"] guid["+legacy.jobHandlerGUID+"] -> current["+currentValue+"]");
			}
			else {
				log.info("oms-3.5 counters skipped: system["+legacy.systemID+"] guid["+legacy.jobHandlerGUID+"] -> current["+currentValue+"]");				
			}
		}
		prevayler.takeSnapshot();
		cleanPrevaylerDir(prevaylerBase);
		// 10 * 60 * 1000 = 600000 ms, a snapshot every ten minutes.
		snapshotScheduler = PrevaylerUtil.scheduleSnapshotTask(spooler.getSystemTimer(), 10 * 60 * 1000L , prevayler, prevaylerBase); 
		log.info("started: prevayler-base["+prevaylerBase+"]");
	}

	public void stop() {
		if (snapshotScheduler != null) snapshotScheduler.cancel();
		if (prevayler != null) {
			try {
				// A final snapshot before close captures the state up to the last executed
				// transaction.
				prevayler.takeSnapshot();
				prevayler.close();
			}
			catch (Exception e) {
				log.error("can't close prevayler",e);
			}
		}
		log.info("stopped");
	}

	private void cleanPrevaylerDir(String aDirName) {
		try {
			PrevaylerUtil.trimTransactionLogs(aDirName);
		}
		catch (Exception e) {
			log.error("can't clean prevayler-dir: ["+aDirName+"]", e);
		}
	}

	/**
	 * The RAMSystemDAO is the starting system that Prevayler uses only when the directory holds no
	 * earlier snapshot or journal.
	 */
	protected PrevaylerFactory<SystemDAO> getPrevaylerFactory() {
		RAMSystemDAO dao = new RAMSystemDAO();
		dao.setValue(0L);
		dao.setInterval(1000L);
		return PrevaylerFactoryProvider.getFactory(
				dao, 
				prevaylerBase,
				100L
		);
	}

	public long interval() throws Exception {
		return core.interval();
	}

	public long next() throws Exception {
		return (Long)prevayler.execute(new Next_TX());
	}

	public void reset(long aInitialValue) throws Exception {
		prevayler.execute(new Reset_TX(aInitialValue));
	}

	/* MIGRATION OF OMS-3.5 COUNTERS */

	private OMS35CountersToken readOMS35JobHandlerGUID(final OMS35CountersToken aToken) throws Exception {
		// The legacy store lives in the "id" subdirectory of the job-handler data directory; the
		// token's fields are filled only when that directory exists.
		File prevaylerDir = this.factory.getSpooler().getConfig().getJobHandlerDataDirectory().resolve("id").toFile();
		if (prevaylerDir.exists()) {
			String prevaylerPath = prevaylerDir.getAbsolutePath();
			log.info("reading job-handler-guid -> prevayler["+prevaylerPath+"]");
			long maxValue = 0;
			Prevayler prevayler = null;
			try {
				PrevaylerFactory factory = PrevaylerFactoryProvider.getFactory(new GUIDGenerator(),prevaylerPath);
				prevayler = factory.create();
				GUIDGenerator guid = (GUIDGenerator)prevayler.prevalentSystem();
				Map<String,Long> map = guid.getIDMap();
				// Takes the largest value in the ID map; an empty map leaves 0.
				for(Long next : map.values()) if (next > maxValue) maxValue = next;
			}
			finally {
				if (prevayler != null) prevayler.close();
			}
			aToken.jobHandlerGUID = maxValue;
			aToken.jobHandlerGUIDPrevaylerDir = prevaylerDir;
		}
		return aToken;
	}

	private OMS35CountersToken readOMS35SystemService(final OMS35CountersToken aToken) throws Exception {
		de.welreren.spooler.dao.system.prevayler.PrevaylerSystemDAO legacyDAO = null;
		try {
			// A relative path, so it resolves against the process's working directory.
			String fileName = "../etc/system";
			if (new File(fileName).exists()) {
				legacyDAO = new de.welreren.spooler.dao.system.prevayler.PrevaylerSystemDAO(fileName);
				legacyDAO.start();
				ObjectLocator locator = legacyDAO.getNext();
				aToken.systemID = locator.getID();
				aToken.systemIDPrevaylerDir = new File(fileName);
			}
		}
		catch(Throwable t) {
			// Any failure, including an Error, is wrapped; the finally block still stops the
			// legacy DAO when it was created.
			throw new Exception("can't read oms-3.5 system counters", t);
		}
		finally {
			if (legacyDAO != null) legacyDAO.stop();
		}
		return aToken;
	}

	private OMS35CountersToken readOMS35SystemCounters() throws Exception {
		OMS35CountersToken token = readOMS35JobHandlerGUID(new OMS35CountersToken());
		return readOMS35SystemService(token);
	}

	private void renameMigratedFiles(File aFile) {
		if (aFile != null) {
			// After the rename the old path no longer exists, so a later migration run skips this
			// source.
			aFile.renameTo(new File(aFile.getParentFile(),aFile.getName()+".migrated"));				
		}
	}

	/**
	 * Fields keep their defaults of 0 and null for each source that is absent.
	 */
	private static class OMS35CountersToken {
		public long systemID;
		public File systemIDPrevaylerDir;
		public long jobHandlerGUID;
		public File jobHandlerGUIDPrevaylerDir;		
	}
}
