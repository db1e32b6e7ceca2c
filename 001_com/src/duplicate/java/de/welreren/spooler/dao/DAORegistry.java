/*
 * Builds and owns the spooler's data-access objects. start creates in-memory user and queue DAOs
 * plus two Prevayler-backed DAOs for printers and oms2oms messages; each Prevayler DAO is started
 * and then given a periodic snapshot task on the spooler's system timer. The getters return null
 * until start has run. stop closes only the two Prevayler-backed DAOs and skips any that start
 * never created.
 */
package de.welreren.spooler.dao;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt;
import de.welreren.spooler.dao.oms2oms.prevayler.PrevaylerOMS2OMSDAO;
import de.welreren.spooler.dao.printer.PrinterDAOInt;
import de.welreren.spooler.dao.printer.prevayer.PrevaylerPrinterDAO;
import de.welreren.spooler.dao.queue.QueueDAOInt;
import de.welreren.spooler.dao.queue.ram.RAMQueueDAO;
import de.welreren.spooler.dao.user.UserDAOInt;
import de.welreren.spooler.dao.user.ram.RAMUserDAO;
import de.welreren.util.PrevaylerUtil;

import java.io.File;

public class DAORegistry {
	private QueueDAOInt printerQueueDAO;
	private UserDAOInt userDAO;
    private PrevaylerOMS2OMSDAO oms2omsDAO;
	private PrevaylerPrinterDAO printerDAO;
	
	public QueueDAOInt getPrinterQueueDAO() {
		return printerQueueDAO;
	}
	
	public PrinterDAOInt getPrinterDAO() {
		return printerDAO;
	}
	
	public OMS2OMSDAOInt getOMS2OMSDAO() {
		return oms2omsDAO;
	}

	public void start() throws Exception {
		SpoolerInt spooler = Spooler.getSpoolerInstance();
		userDAO = new RAMUserDAO();
		// The relative path is resolved against the JVM's working directory, not against the
		// job-handler home used below.
		printerDAO = new PrevaylerPrinterDAO("../etc/printers");
		// Must come before scheduling, because getPrevayler and the prevalent system stay null
		// until start.
		printerDAO.start();
		// 10 * 60 * 1000 = 600000 ms, so a snapshot is written every ten minutes.
		PrevaylerUtil.scheduleSnapshotTask(
                spooler.getSystemTimer(),
                10 * 60l * 1000l,
                printerDAO.getPrevayler(),
                printerDAO.getPrevaylerBase());
		printerQueueDAO = new RAMQueueDAO();
		String spoolerDataDirHome = Config.getProperties().getProperty("spooler.job-handler.home", "");
		// A blank or whitespace-only property falls back to the current directory. For example,
		// with the property unset the journal ends up in <cwd>/data/oms2oms.
		spoolerDataDirHome = spoolerDataDirHome.trim().length() == 0 ? new File("").getAbsolutePath() : spoolerDataDirHome;
        String oms2omsDAOHome = new File(new File(spoolerDataDirHome, "data"), "oms2oms").getAbsolutePath();		
		oms2omsDAO = new PrevaylerOMS2OMSDAO(oms2omsDAOHome);
        oms2omsDAO.start();
        PrevaylerUtil.scheduleSnapshotTask(
                spooler.getSystemTimer(),
                10 * 60l * 1000l,
                oms2omsDAO.getPrevayler(),
                oms2omsDAO.getPrevaylerBase());
	}
	
	public void stop() {
		if(oms2omsDAO != null) {
			oms2omsDAO.stop();
		}

		if(printerDAO != null) {
			printerDAO.stop();
		}
	}

	/**
	 * @return Returns the userDAO.
	 */
	public UserDAOInt getUserDAO() {
		return userDAO;
	}
}
