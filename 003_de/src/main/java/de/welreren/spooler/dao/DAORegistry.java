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

import java.util.Timer;

import org.prevayler.util.Cancellable;

/**
 * Registriert alle Persistenz-DAO's des spoolers
 */
public class DAORegistry {

    /**
     * Queue-DAO für Druckaufträge
     */
    private QueueDAOInt printerQueueDAO;

    /**
     * DAO für Benutzer
     */
    private UserDAOInt userDAO;

    /**
     * Das Prevayler-System für die OMS2OMS-Verarbeitung
     */
    private PrevaylerOMS2OMSDAO oms2omsDAO;

    /**
     * Geplanter Snapshot-Task für das OMS2OMS-DAO
     */
    private Cancellable oms2omsDAOScheduler;

    /**
     * DAO für alle Informationen rund um Drucker
     */
    private PrevaylerPrinterDAO printerDAO;

    /**
     * Geplanter Snapshot-Task für das Drucker-DAO
     */
    private Cancellable printerDAOScheduler;

    /**
     * Gibt das Queue-DAO für Druckaufträge zurück
     *
     * @return Queue-DAO
     */
    public QueueDAOInt getPrinterQueueDAO() {
        return this.printerQueueDAO;
    }

    /**
     * Gibt das DAO für Drucker-Daten zurück
     *
     * @return Printer-DAO
     */
    public PrinterDAOInt getPrinterDAO() {
        return this.printerDAO;
    }

    /**
     * Gibt das DAO für OMS2OMS-Daten zurück
     *
     * @return OMS2OMS-DAO
     */
    public OMS2OMSDAOInt getOMS2OMSDAO() {
        return this.oms2omsDAO;
    }

    /**
     * Startet alle DAO's
     *
     * @throws Exception falls etwas schief geht
     */
    public void start() throws Exception {
        SpoolerInt spooler;
        Timer scheduleTimer;
        Config config;

        // Depends on the global spooler instance already being set up, including its timer and
        // config, before start() is called.
        spooler = Spooler.getSpoolerInstance();
        scheduleTimer = spooler.getSystemTimer();
        config = spooler.getConfig();

        // User-DAO
        this.userDAO = new RAMUserDAO();
        // Drucker-DAO, Snapshot alle 10 Minuten
        this.printerDAO = new PrevaylerPrinterDAO(config.getPrintersDataDirectory().toString());
        // Started before scheduling so the snapshot task has a running Prevayler to snapshot.
        this.printerDAO.start();
        this.printerDAOScheduler
                = PrevaylerUtil.scheduleSnapshotTask(scheduleTimer
                , 10 * 60L * 1000L
                , this.printerDAO.getPrevayler()
                , this.printerDAO.getPrevaylerBase());

        // The print queue lives only in memory, so queued jobs and their activation states are
        // lost on restart.
        this.printerQueueDAO = new RAMQueueDAO();

        // OMS2OMS-DAO, Snapshot alle 10 Minuten
        String oms2omsDAOHome;

        // Stored under the data directory in the subfolder "oms2oms", with an absolute path so a
        // later change of working directory does not move it.
        oms2omsDAOHome = config.getDataDirectory().resolve("oms2oms").toAbsolutePath().toString();
        this.oms2omsDAO = new PrevaylerOMS2OMSDAO(oms2omsDAOHome);
        this.oms2omsDAO.start();
        this.oms2omsDAOScheduler
                = PrevaylerUtil.scheduleSnapshotTask(scheduleTimer
                , 10 * 60L * 1000L
                , this.oms2omsDAO.getPrevayler()
                , this.oms2omsDAO.getPrevaylerBase());

    }

    /**
     * Stoppt alle DAO's
     */
    public void stop() {
        // Null checks allow stop() after a start() that failed part way. The DAOs are stopped
        // before their snapshot tasks are cancelled, so a snapshot could still fire against a
        // stopped DAO in between.
        if (this.oms2omsDAO != null) {
            this.oms2omsDAO.stop();
        }
        if (this.printerDAO != null) {
            this.printerDAO.stop();
        }
        if (this.oms2omsDAOScheduler != null) {
            this.oms2omsDAOScheduler.cancel();
        }
        if (this.printerDAOScheduler != null) {
            this.printerDAOScheduler.cancel();
        }
    }

    public UserDAOInt getUserDAO() {
        return this.userDAO;
    }
}
