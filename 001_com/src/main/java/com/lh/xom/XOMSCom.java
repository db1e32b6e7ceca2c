package com.lh.xom;

import com.lh.spooler.SAPCom;
import com.lh.xom.dao.DeviceDAO;
import com.lh.xom.dao.FileJobDAO;
import com.lh.xom.dao.FileJobStatesDAO;
import com.lh.xom.dao.InputJobDAO;
import com.lh.xom.dao.JobDoneDAO;
import com.lh.xom.dao.LFNDAO;
import com.lh.xom.dao.RAMJobDAO;
import com.lh.xom.dao.RAMJobStatesDAO;
import com.lh.xom.dao.RMGDAO;
import com.lh.xom.dao.TransferJobDAO;
import com.lh.xom.queue.StringQueue;
import com.lh.xom.service.PrintJobStatisticService;
import com.lh.xom.util.XOMSUtil;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionException;
import com.sap.conn.jco.ext.SessionReferenceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class XOMSCom {

    /** LOGGER */
    public static final Logger LOG = Logger.getLogger("spooler.xom.xoms-server");

    public final static String CFG_NAME = "xoms_server.cfg";

    /** xomscom10 active */
    public final static int XOMSCOM10_ACTIVE_INDEX = 0;
    /** xomscom20 active */
    public final static int XOMSCOM20_ACTIVE_INDEX = 1;
    /** xomscom30 active */
    public final static int XOMSCOM30_ACTIVE_INDEX = 2;
    /** xomserver task läuft */
    public final static int XOMSSERVER_ACTIVE_INDEX = 4;
    /** Shutdown eingeleitet */
    public final static int SHUTDOWN_INITIALIZED_INDEX = 5;
    /** einige Thread beendet wegen schweren Fehlers */
    public final static int FATAL_ERROR_INDEX = 6;
    /** Dienst Start Routine aktiv */
    public final static int START_INITIALIZED_INDEX = 7;
    /** Auto-Server-Start durch SAP */
    public final static int START_BY_SAP_INDEX = 8;
    /** xomscom20 ServerSocket fehlgeschlagen */
    public final static int XOMSCOM20_SERVER_SOCKET_FAILURE_INDEX = 9;
    /** StopStart Routine aktiv */
    public final static int STOPSTART_INITIALIZED_INDEX = 11;

    /* Configdirectory */
    private final static String CONFIG_PATHNAME = "etc";
    /* Subdirectroy */
    private final static String SUBDATA_PATHNAME = "subdatadir";
    /* Logdirectory */
    private final static String LOG_PATHNAME = "log";

    private static final String[] SPRING_CONFIG = { "com/lh/xom/spring/xoms.xml" };

    private static ClassPathXmlApplicationContext ctx = null;

    private static boolean[] threadFlags = new boolean[12];

    public static final String TASK_ID = "#" + System.currentTimeMillis();

    /* File for Omslog */
    private static File logfile;

    /* App-PathName */
    private static String cfg_path;

    /* OMS-Name */
    private static String omsname = "";

    /* Configfile */
    private static File omscfg;

    /* Port des Manage-Brokers */
    private static int com3port = 12003;

    /* address of this device */
    private static InetAddress thisaddress;

    /* Username OMS */
    private static String username;
    /* Password OMS */
    private static String userpassword;

    /* R/3-Host */
    private static String sap_hostname = "";
    /* R/3-SystemNummer */
    private static String sap_systemno;
    /* R/3-Mandant */
    private static String sap_mandant;
    /* R/3-Spracheinstellung */
    private static String language;
    /* OMS Version */
    private static String omsversion = "2.00";
    /* UNC used Path */
    private static String filepath;

    /* Loadbalancing 1=on*/
    private static String loadbalancing = "";
    /* Failover 1=on */
    private static String failover = "";
    /* Backup-und-Loadbalance String */
    private static String maxhostvalue = "";
    /* Path for job data */
    private static String file_path;

    private static String log_path;

    /* Referenz auf Oms-Object */
    private static SAPCom omsCom;

    public static SAPCom getOMSCom() {
        return omsCom;
    }

    /* init-routine */
    public static void init(SAPCom aOMSCom, String cfgdir, String filedir, String logdir) {
        ctx = new ClassPathXmlApplicationContext(SPRING_CONFIG);
        omsCom = aOMSCom;
        cfg_path = cfgdir;
        file_path = filedir;
        log_path = logdir;

        if (cfg_path.endsWith(File.separator))
            cfg_path = cfg_path.substring(0, cfg_path.length() - 1);

        if (file_path.endsWith(File.separator))
            file_path = file_path.substring(0, file_path.length() - 1);

        if (log_path.endsWith(File.separator))
            log_path = log_path.substring(0, log_path.length() - 1);

        String sf = System.getProperty("user.dir");
        int pos = sf.lastIndexOf(File.separatorChar);
        if (pos < 0)
            pos = 0;

        sf = sf.substring(0, pos);
        if (cfgdir.equals(""))
            cfg_path = sf + File.separator + CONFIG_PATHNAME;

        if (filedir.equals(""))
            file_path = sf + File.separator + SUBDATA_PATHNAME;

        if (logdir.equals(""))
            log_path = sf + File.separator + LOG_PATHNAME;

        File taskdir = new File(cfg_path);
        if (!taskdir.isDirectory())
            taskdir.mkdirs();

        taskdir = new File(file_path);
        if (!taskdir.isDirectory())
            taskdir.mkdirs();

        taskdir = new File(log_path);
        if (!taskdir.isDirectory())
            taskdir.mkdirs();

        omscfg = new File(cfg_path + File.separator + CFG_NAME);
        if (!omscfg.isFile() || (omscfg.length() < 1024))
            create_cfg();

        ini(true);
        logfile = new File(file_path + File.separator + "log" + File.separator + "xoms_jobstate.bin");

        Environment.registerSessionReferenceProvider(new MySessionReferenceProvider());
    }

    public static JobDoneDAO getJobDoneDAO() {
        return (JobDoneDAO) ctx.getBean("jobDoneDAO");
    }

    public static FileJobDAO getFileJobDAO() {
        return (FileJobDAO) ctx.getBean("fileJobDAO");
    }

    public static RAMJobDAO getJobDAO() {
        return (RAMJobDAO) ctx.getBean("jobDAO");
    }

    public static RAMJobStatesDAO getJobStatesDAO() {
        return (RAMJobStatesDAO) ctx.getBean("jobStatesDAO");
    }

    public static FileJobStatesDAO getFileJobStatesDAO() {
        FileJobStatesDAO dao = (FileJobStatesDAO) ctx.getBean("fileJobStatesDAO");
        dao.setFile(getLogFile());
        return dao;
    }

    public static LFNDAO getLFNDAO(String aPath) {
        LFNDAO dao = getLFNDAO();
        dao.setPath(aPath);
        return dao;
    }

    public static LFNDAO getLFNDAO() {
        return (LFNDAO) ctx.getBean("lfnDAO");
    }

    public static RMGDAO getRMGDAO() {
        return (RMGDAO) ctx.getBean("rmgDAO");
    }

    public static DeviceDAO getDeviceDAO() {
        return (DeviceDAO) ctx.getBean("deviceDAO");
    }

    public static PrintJobStatisticService getPrintJobStatisticService() {
        PrintJobStatisticService service = (PrintJobStatisticService) ctx.getBean("printJobStatisticService");
        service.setJobDir(file_path);
        return service;
    }

    public static InputJobDAO getInputJobDAO() {
        return (InputJobDAO) ctx.getBean("inputJobDAO");
    }

    public static TransferJobDAO getSubmitJobDAO() {
        return (TransferJobDAO) ctx.getBean("submitJobDAO");
    }

    public static TransferJobDAO getObtainedJobDAO() {
        return (TransferJobDAO) ctx.getBean("obtainedJobDAO");
    }

    /** Serverstatus: -1 = schwerer Fehler, 1 = nicht aktiv, 0 = aktiv */
    public static int get_omsserverstate() {
        // schwerer Fehler aufgetreten
        if (XOMSCom.getThreadFlags(XOMSCom.FATAL_ERROR_INDEX)) {
            return -1;
        }

        // XomsServer nicht aktiv
        if (!(XOMSCom.getThreadFlags(XOMSCom.XOMSSERVER_ACTIVE_INDEX))) {
            return 1;
        }
        return 0;
    }

    public static short get_sapconnect(String sapname) {
        return (SAPExecutable.get_connectnumber(sapname));
    }

    public static synchronized ArrayList get_sapfunction(String functionname, short idx) {
        SAPExecutable sapexe;
        ArrayList as = new ArrayList();
        if (idx >= 0) {
            sapexe = new SAPExecutable(functionname, idx);
            as.add(sapexe);
            as.add(sapexe.getFunction());
            as.add(sapexe.isValid() + "");
            as.add(sapexe.getError());
        } else {
            String sub = "#XomsCom: get_sapfunction Operation failed! Channel " + idx + " is invalid!";
            as.add(sub);
            XOMSX.doLog(sub);
        }

        return as;
    }

    /* Funktionsaufruf mit Ergebnis aus get_sapfunction */
    public static synchronized void exe_sapfunction(ArrayList as) {
        SAPExecutable sapexe;
        String sub;

        // Error aufgetreten bei get_sapfunction
        if (as == null) {
            XOMSX.doLog("#XomsCom: exe_sapfunction Operation *Failed*, MainObjectIsMissing!");
            return;
        }

        if (as.size() > 1) {
            sapexe = null;
            try {
                sapexe = (SAPExecutable)as.get(0);
            } catch (Exception e) {
                sub = "#XomsCom: exe_sapfunction Operation *Failed*, MainObject has wrong Type!" + XOMSX.handle_exception(e);
                XOMSX.doLog(sub);
                return;
            }
            sapexe.executeFunction();
        } else {
            sub = "#XomsCom: executeSapRFCFunctionCall *Failed*\r\n SapRfcObject is invalid!";
            as.add(sub);
            XOMSX.doLog(sub);
        }
    }

    /* Verbindungsinfo */
    public static String[] get_connections() {
        return XOMSConfig.getConnectionInfo();
    }

    public static void kill_connection(String sapname) {
        String sub;
        String[] sapIdents = { "", "", "" };
        try {
            sapIdents = XOMSUtil.parseSapName(sapname);
        } catch (Exception e) {
            XOMSX.doLog("Xomsconfig: parseSapName *Failed*\r\n" +
                                "Wrong Syntax for Parameter &e4: [" + sapname + "]\r\n" + e.toString());
        }

        short iconNumber = XOMSConfig.getChannel(sapIdents);
        if (iconNumber < 0) {
            sub = "# *Information* Execute killConnection *Failed*\r\nTarget: " + sapname + " is unknown.";
            XOMSX.doLog(sub);
        } else {
            XOMSX xkill = new XOMSX(iconNumber, sapIdents[0], sapIdents[1], sapname);
            xkill.setPriority(3);
            xkill.setName("xomsx");
            xkill.start();
        }
    }

    /* address of this device */
    public static void setAddress(InetAddress adr) {
        thisaddress = adr;
    }

    /* address of this device */
    public static InetAddress getAddress() {
        return thisaddress;
    }

    /* Servicestart */
    public static void startOMS(String aCaller, String aMandant) {
        if (!threadFlags[START_INITIALIZED_INDEX] && !threadFlags[STOPSTART_INITIALIZED_INDEX]) {
            if (getAddress() == null) {
                try {
                    setAddress(InetAddress.getLocalHost());
                } catch (Exception e) {
                    return;
                }
            }

            threadFlags[START_INITIALIZED_INDEX] = true;
            ini(false);

            XOMSCom10 oc10;
            if (!threadFlags[XOMSCOM10_ACTIVE_INDEX]) {
                oc10 = new XOMSCom10();
                oc10.setPriority(6);
                oc10.setName("xomscom10");
                oc10.start();
            }

            XOMSCom30 oc30;
            if (!threadFlags[XOMSCOM30_ACTIVE_INDEX]) {
                oc30 = new XOMSCom30(com3port);
                oc30.setName("xomscom30");
                oc30.start();
            }

            if (!threadFlags[XOMSSERVER_ACTIVE_INDEX]) {
                if (threadFlags[XOMSCOM20_SERVER_SOCKET_FAILURE_INDEX]) {
                    return;
                }

                XOMSX.doLog("*** Xomsserver direct start ***");
                XOMSServer.init(aMandant, aCaller, getAddress(), TASK_ID, getCFGPath());
                XOMSServer.start();
            }
        }
    }

    /* Service stoppen */
    public static void stopOMS() {
        // stopp schon gegeben
        if (threadFlags[STOPSTART_INITIALIZED_INDEX])
            return;

        if (threadFlags[XOMSSERVER_ACTIVE_INDEX] && !(threadFlags[SHUTDOWN_INITIALIZED_INDEX])) {
            threadFlags[SHUTDOWN_INITIALIZED_INDEX] = true;
        }
    }

    /* Omsstoppstart */
    public static void stopstartOMS() {
        if (!(threadFlags[STOPSTART_INITIALIZED_INDEX])) {
            threadFlags[STOPSTART_INITIALIZED_INDEX] = true;
            new XOMSComStopStart().exec();
        }
    }

    /* path omslog */
    public static File getLogFile() {
        return logfile;
    }

    /* OMSName */
    public static String getOMSName() {
        return omsname;
    }

    /* APPPath */
    public static String getCFGPath() {
        return cfg_path;
    }

    /* Port des Infobrokers */
    public static int getCOM3Port() {
        return com3port;
    }

    /* set Serverstate for OMS aktive Jobs */
    public static void setjobstate(boolean imported, int lfn, String status, String timestamp, byte jobstatecod, byte areacod, byte resultcod, byte classcod) {
        if (timestamp == null || timestamp.length() != 14) {
            timestamp = XOMSX.date(true);
        }

        if (status.length() > 128) {
            status = status.substring(0, 127);
        }

        status = status.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
        getJobStatesDAO().appendJobStates((imported ? "j" : "J") + lfn + "\n" + timestamp + "\t" + status +
                        "\n" + jobstatecod + "\n" + areacod + "\n" + resultcod + "\n" + classcod + "\n" + '\u0000');
        getFileJobStatesDAO().saveState("setjobstate", getJobStatesDAO().getJobStates());
    }

    /* Keyword-Werte in die Konfigdatei schreiben */
    private static void savestate(String[] keyword, String[] param) {
        StringQueue sq = new StringQueue(2048);
        int p = 0;
        try {
            RandomAccessFile raf = new RandomAccessFile(omscfg, "r");
            long len = raf.length();

            String sub = "";
            String s1, s2, s;
            nextLine:
            while (raf.getFilePointer() < len) {
                sub = raf.readLine().trim();
                if (sub.equals("")) {
                    continue;
                }

                p = sub.indexOf(';');
                if ((sub.length() > 2) && (sub.charAt(0) != ';')) {
                    for (int i = 0; i < keyword.length; i++) {
                        if (sub.startsWith(keyword[i])) {
                            s1 = sub.substring(0, sub.indexOf('=') + 1) + " " + param[i];
                            s2 = "";
                            if (p > 0) {
                                p++;
                                s2 = sub.substring(p);
                            }
                            addline(sq, s1, s2);
                            continue nextLine;
                        }
                    }
                }

                if (p < 1) {
                    sq.append(sub + "\r\n");
                    continue;
                }

                s = sub.substring(0, p);
                p++;
                addline(sq, s, sub.substring(p));
            }
            raf.close();

            FileOutputStream fos = new FileOutputStream(omscfg);
            fos.write(sq.getBytes(), 0, sq.length());
            fos.close();
        } catch (Exception e) {
            XOMSX.doLog("#XomsCom: *Information* store SAP-ConfigurationData *Failed*\r\n" + XOMSX.handle_exception(e));
        }
    }

    private static void setmaxhostvalue() {
        if (loadbalancing.length() > 1) {
            loadbalancing = loadbalancing.substring(0, 1);
        }

        if (failover.length() > 1) {
            failover = failover.substring(0, 1);
        }

        // default values , loadbalancing and failover off
        if (loadbalancing.equals("")) {
            loadbalancing = "0";
        }

        if (failover.equals("")) {
            failover = "0";
        }

        // setup MaxHostValue , loadbalancing = 0, failover = 7
        byte[] value = new byte[8];
        value[0] = (byte)loadbalancing.charAt(0);
        value[7] = (byte)failover.charAt(0);
        // put timestamp
        String time = Long.toString(System.currentTimeMillis());
        int z = 0;
        for (int i = time.length() - 6; i < time.length(); i++)
            value[++z] = (byte)time.charAt(i);

        int pos = maxhostvalue.indexOf(',');
        if (pos < 0) {
            maxhostvalue = "16," + XOMSUtil.enc(new String(value));
        } else {
            maxhostvalue = maxhostvalue.substring(0, pos + 1) + XOMSUtil.enc(new String(value));
        }
    }

    /* set Data by Spooler LoadConfigdata */
    public static void setconfigdata(String[] configdata) {
        int p = XOMSServer.command_port;
        try {
            p = Integer.parseInt(configdata[0]);
        } catch (NumberFormatException e) {
            configdata[0] = Integer.toString(p);
        }

        StringQueue sq = new StringQueue(2048);
        for (p = 0; p < configdata.length; p++) {
            sq.appendLine(configdata[p]);
        }

        if (p < 9) {
            XOMSX.doLog("#XomsCom: setconfigdata ServerConfigurationParameter Missing!");
            sq.append("0\n");
        }

        // prüfen, ob Loadbalance oder Failover verändert wurden
        p = 0;
        if (configdata.length >= 8) {
            if (!loadbalancing.equals(configdata[7])) {
                loadbalancing = new String(configdata[7]);
                p++;
            }
        }

        if (configdata.length >= 9) {
            if (!failover.equals(configdata[8])) {
                failover = new String(configdata[8]);
                p++;
            }
        }

        // es wurden Loadbalance oder Backup verändert
        if (p > 0) {
            setmaxhostvalue();
        }

        sq.appendLine(maxhostvalue);
        configdata = sq.split('\n');
        savestate(
            new String[]{ "CommandPort", "LomsPoolSize", "WorkPoolSize", "MaxConnections", "FilePath", "OMS_NAME", "OMS_VERSION", "LoadBalancing", "FailOver", "MaxHostValue" }, configdata);
    }

    /* Omsconfigdata bereitstellen */
    public static String[] getconfigdata() {
        ini(false);
        String[] configdata = new String[9];
        configdata[0] = Integer.toString(XOMSServer.command_port);
        configdata[1] = Integer.toString(getRMGDAO().getRmgSize());
        configdata[2] = Integer.toString(getJobDAO().getJPoolLimit());
        configdata[3] = Integer.toString(XOMSServer.r3_MaxConnections);
        configdata[4] = filepath;
        configdata[5] = omsname;
        configdata[6] = omsversion;
        configdata[7] = new String(loadbalancing);
        configdata[8] = new String(failover);
        return configdata;
    }

    /* eingangsparameter sap-data von spooler */
    public static void setsapdata(String[] sapdata) {
        sapdata[1] = XOMSUtil.enc(sapdata[1]);
        savestate(new String[]{ "UserName", "UserPassword", "SapHostName", "SapSystemNo", "SapMandant", "Language" },
            sapdata);
    }

    /* ausgabe sap-data an spooler */
    public static String[] getsapdata() {
        ini(false);
        String[] sapdata = new String[6];
        sapdata[0] = username;
        sapdata[1] = userpassword;
        sapdata[2] = sap_hostname;
        sapdata[3] = sap_systemno;
        sapdata[4] = sap_mandant;
        sapdata[5] = language;
        return sapdata;
    }

    /* Backup-und-Loadbalance String */
    private static String getmaxhostvalue() {
        String s = maxhostvalue.substring(maxhostvalue.indexOf(',') + 1);
        byte[] value = new byte[]{'0', '0'};
        XOMSUtil.DecodeResult decodeResult = XOMSUtil.dec(s, false, XOMSServer.isPword_invalid());
        s = decodeResult.result;
        XOMSServer.setPword_invalid(decodeResult.invalid);
        if (s.length() < 8) {
            XOMSX.doLog("#XomsCom: Keyword MaxHostValue is invalid, LB/BackupStrategy switched off.");
        } else {
            char ch = s.charAt(0);
            if (ch == '1') {
                value[0] = (byte)ch;
            }

            ch = s.charAt(7);
            if (ch == '1') {
                value[1] = (byte)ch;
            }
        }
        return new String(value);
    }

    /* Konfigzeile formatiert anhängen */
    private static void addline(StringQueue sq, String s1, String s2) {
        int p1 = 40;
        int p2 = 16;
        int p = s1.indexOf('=');
        if (p > 0) {
            sq.appendrfilled(' ', p2, s1.substring(0, p).trim());
            sq.append("= ");
            p++;
            sq.appendrfilled(' ', p1, s1.substring(p).trim());
        } else {
            sq.appendrfilled(' ', p1, s1.trim());
        }
        sq.append(";" + s2.trim() + "\r\n");
    }

    /* Check Konfigdatei */
    private static void check_cfg() {
        boolean ldir = false, fdir = false, write = false, mhv = false;
        String sub, fp, lp, bak;
        int pos = (int)omscfg.length();
        StringQueue sq = new StringQueue(256 + pos);
        try {
            RandomAccessFile raf = new RandomAccessFile(omscfg, "r");
            long len = raf.length();

            sub = "";
            String s1, s2, s;
            while (raf.getFilePointer() < len) {
                sub = raf.readLine().trim();
                if (sub.length() < 1) {
                    continue;
                }

                if (sub.startsWith(";###;")) {
                    break;
                }

                pos = sub.indexOf(';');

                // FilePath
                if (!fdir && sub.startsWith("FilePath")) {
                    fdir = true;
                    fp = getparam(sub);

                    if (!fp.equals(file_path)) {
                        s1 = sub.substring(0, sub.indexOf('=') + 1) + " " + file_path;
                        s2 = "";
                        if (pos > 0) {
                            pos++;
                            s2 = sub.substring(pos).trim();
                        }

                        addline(sq, s1, s2);
                        write = true;
                        continue;
                    }
                }

                // LogPath
                if (!ldir && sub.startsWith("LogPath")) {
                    ldir = true;
                    lp = getparam(sub);

                    if (!lp.equals(log_path)) {
                        s1 = sub.substring(0, sub.indexOf('=') + 1) + " " + log_path;
                        s2 = "";
                        if (pos > 0) {
                            pos++;
                            s2 = sub.substring(pos).trim();
                        }

                        addline(sq, s1, s2);
                        write = true;
                        continue;
                    }
                }

                // Loadbalance und Failover
                if (sub.startsWith("MaxHostValue")) {
                    maxhostvalue = getparam(sub);
                    mhv = true;
                }

                // LoadBalancing 1=on
                if (sub.startsWith("LoadBalancing")) {
                    loadbalancing = getparam(sub);
                    continue;
                }

                // Failover 1=on
                if (sub.startsWith("FailOver")) {
                    failover = getparam(sub);
                    continue;
                }

                if (mhv && (pos == 0)) {
                    continue;
                }

                // * dies ist contentzeile ohne keyword *
                if (pos < 1) {
                    sq.append(sub + "\r\n");
                    continue;
                }

                // * dies sist contentzeile mit keyword *
                s = sub.substring(0, pos);
                pos++;
                addline(sq, s, sub.substring(pos));
            } // end while

            raf.close();

            if (!loadbalancing.equals("0") && !loadbalancing.equals("1")) {
                loadbalancing = "0";
            }

            if (!failover.equals("0") && !failover.equals("1")) {
                failover = "0";
            }

            if (!mhv) {
                setmaxhostvalue();
                write = true;
            } else {
                s = getmaxhostvalue();
                if (!loadbalancing.equals(s.substring(0, 1))) {
                    loadbalancing = s.substring(0, 1);
                    write = true;
                    XOMSX.doLog("#XomsCom: LoadBalancing-Strategy changed. [" + loadbalancing + "]");
                }

                if (!failover.equals(s.substring(1, 2))) {
                    failover = s.substring(1, 2);
                    write = true;
                    XOMSX.doLog("#XomsCom: FailOver-Strategy changed. [" + failover + "]");
                }
            }

            if (!fdir) {
                addline(sq, "FilePath=" + file_path, "");
                write = true;
            }

            if (!ldir) {
                addline(sq, "LogPath=" + log_path, "");
                write = true;
            }

            // LB/Backupstring anstatt maxhostvalue schreiben
            if (!mhv) {
                addline(sq, "MaxHostValue=" + maxhostvalue, "used LB/BackupStrategy");
            }

            // den rest der Konfigdatei anhängen, eventuell ergänzt um FilePath
            if (write) {
                addline(sq, "LoadBalancing=" + loadbalancing, "use LB\r\n");
                addline(sq, "FailOver=" + failover, "use BackupMode\r\n");
                sq.append(";\r\n"
                        + ";------------------------------\r\n"
                        + ";\r\n"
                        + ";###; endMarker do not change!\r\n");

                // rename current-config (Backup)
                bak = omscfg.getAbsolutePath();
                bak = bak.substring(0, bak.length() - 3) + "bak";
                File bak_file = new File(bak);
                bak_file.delete();
                omscfg.renameTo(bak_file);

                // create new-config
                FileOutputStream fos = new FileOutputStream(omscfg);
                fos.write(sq.getBytes(), 0, sq.length());
                fos.close();
            }
        } catch (Exception e) {
            String s = XOMSX.handle_exception(e);
            XOMSX.doLog("#XomsCom: *Information* CheckConfigurationFile xoms_server.cfg *Failed*\r\n" + s);
        }
    }

    /* Init-Konfigdatei */
    public static void ini(boolean first) {
        if (first) {
            check_cfg();
        }

        String sub = "";
        int i = 0;
        try {
            int len = (int)omscfg.length();
            StringQueue sq = new StringQueue(len);
            sq.setLength(len);
            FileInputStream fis = new FileInputStream(omscfg);
            for (; i < len; ) {
                i += fis.read(sq.getBytes(), i, len - i);
            }
            fis.close();

            while (sq.hasNext()) {
                sub = sq.getNext('\n').trim();
                if (sub.startsWith(";###;")) {
                    break;
                }

                if ((sub.startsWith(";")) || (sub.length() < 2)) {
                    continue;
                }

                try {
                    if (sub.startsWith("CommandPorts")) {
                        XOMSServer.command_port = Integer.parseInt(getparam(sub));
                        continue;
                    }

                    if (sub.startsWith("LomsPoolSize")) {
                        getRMGDAO().setRmgSize(Short.parseShort(getparam(sub)));
                        continue;
                    }

                    if (sub.startsWith("MaxConnections")) {
                        XOMSServer.r3_MaxConnections = Short.parseShort(getparam(sub));
                        continue;
                    }

                    if (sub.startsWith("WorkPoolSize")) {
                        getJobDAO().setJPoolLimit(Short.parseShort(getparam(sub)));
                        continue;
                    }
                } catch (NumberFormatException e) { continue; }

                if (sub.startsWith("OMS_VERSION")) {
                    omsversion = getparam(sub);
                    continue;
                }

                // omsname
                if (sub.startsWith("OMS_NAME")) {
                    omsname = getparam(sub);
                    continue;
                }

                // UNC FilePath
                if (sub.startsWith("FilePath")) {
                    filepath = getparam(sub);
                    continue;
                }

                if (sub.startsWith("UserName")) {
                    username = getparam(sub);
                    continue;
                }

                if (sub.startsWith("UserPassword")) {
                    XOMSUtil.DecodeResult decodeResult = XOMSUtil.dec(getparam(sub), false, XOMSServer.isPword_invalid());
                    userpassword = decodeResult.result;
                    XOMSServer.setPword_invalid(decodeResult.invalid);
                    continue;
                }

                if (sub.startsWith("SapHostName")) {
                    sap_hostname = getparam(sub);
                    continue;
                }

                if (sub.startsWith("SapSystemNo")) {
                    sap_systemno = getparam(sub);
                    continue;
                }

                if (sub.startsWith("SapMandant")) {
                    sap_mandant = getparam(sub);
                    continue;
                }

                if (sub.startsWith("Language")) {
                    language = getparam(sub);
                    continue;
                }

                // LoadBalancing 1=on
                if (sub.startsWith("LoadBalancing")) {
                    loadbalancing = getparam(sub);
                    continue;
                }

                // Failover 1=on
                if (sub.startsWith("FailOver")) {
                    failover = getparam(sub);
                    continue;
                }

                // Loadbalance und Failover
                if (sub.startsWith("MaxHostValue")) {
                    maxhostvalue = getparam(sub);
                    continue;
                }

                // Auto-Server-Start eingeschaltet
                if (sub.startsWith("StartBySap")) {
                    if (getparam(sub).equals("1")) {
                        threadFlags[START_BY_SAP_INDEX] = true;
                    }
                    continue;
                }
            }

            // Defaultsize other Port
            com3port = XOMSServer.command_port + 3;
            if (omsname.equals("")) {   // omsname = (OMS_SYS)
                omsname = "OMS_SYS";
            }

            if (omsname.length() > 10) {
                omsname = omsname.substring(0, 10);
            }

            if (filepath.equals("")) {
                filepath = System.getProperty("user.dir") + File.separator + "sapfiles";
            }

            if (failover.equals("")){
                failover = "0";                 // failover = off (0)
            }

            if (loadbalancing.equals("")) {
                loadbalancing = "0";            // loadbalancing = off (0)
            }
        } catch (Exception e) {
            String s = XOMSX.handle_exception(e);
            XOMSX.doLog("#XomsCom: Access to ConfigurationFile xoms_server.cfg *Failed*\r\n" + s);
        }
    }

    /* Parameter extrahieren */
    private static String getparam(String sub) {
        int z = sub.indexOf('=');
        if (z < 0) {
            return "";
        }

        sub = sub.substring(z + 1, sub.length());
        for (z = 0; z < sub.length() && sub.charAt(z) != ';'; z++);
        return sub.substring(0, z).trim();
    }

    /* create new Konfigdatei */
    private static boolean create_cfg() {
        String s = "";
        try {
            StringQueue sb = new StringQueue(1024);
            sb.append(";Konfiguration OutputManagementSystem OMS\r\n"
                    + ";\r\n"
                    + "CommandPorts=12000;Used Ports (Range is port+6)\r\n"
                    + "LomsPoolSize=32;Amount LOMS              default = 32\r\n"
                    + "WorkPoolSize=250;Amount simultaneous Jobs default = 250\r\n"
                    + "MaxConnections=16;Amount R3Connections     default = 16\r\n"
                    + "FilePath=;Target R3Jobs            default = 'subdatadir'\r\n"
                    + "LogPath=;Target Logdateien        default = 'log'\r\n"
                    + "OMS_NAME=;OMSName (max 10 Chars)   default = OMS_SYS \r\n"
                    + "OMS_VERSION=;SAP-Interfaceversion     default = 2.00\r\n"
                    + "ThreadPoolUsage=;force ThreadpoolUsage    default = on\r\n"
                    + "JobLifeTime=;KeepJobsTimeAmount [m,h] default = 0\r\n"
                    + "ServerName=;alternate ServerName     default = notUsed\r\n"
                    + "ServerAddress=;alternate SeverAddress   default = notUsed\r\n"
                    + "FileMarker=;OMS spool ID             default = Hostname:\r\n"
                    + ";\r\n"
                    + ";------------------------------\r\n"
                    + "; SAP - Logon - Daten\r\n"
                    + "; SAP Host First Logon\r\n"
                    + ";\r\n"
                    + "UserName=;Username OMS\r\n"
                    + "UserPassword=;Password OMS\r\n"
                    + "SapHostName=;used R3 Logon Hostname\r\n"
                    + "SapSystemNo=;used R3 Systemnummer\r\n"
                    + "SapMandant=;used R3 Mandant\r\n"
                    + "Language=;used R3 Language,        default = EN\r\n"
                    + "RfcLoadBalancing=;FileName RfcLbHost(s)    default = notUsed\r\n"
                    + "RfcTimeout=;Timeperiod RFC-Call      default = 60 sec\r\n"
                    + "RfcThreshold=;Timeperiod RFC-Switch    default = notUsed\r\n"
                    + ";\r\n"
                    + ";-------------------------------\r\n"
                    + "LoadBalancing=;use LB\r\n"
                    + "FailOver=;use BackupMode\r\n"
                    + "SpoolerWaitTime=;max. waitTime for spoolerResponse default = 10 sec\r\n"
                    + "\r\n" + ";\r\n");

            FileOutputStream fos = new FileOutputStream(omscfg);
            fos.write(sb.getBytes(), 0, sb.length());
            fos.close();
        } catch (Exception e) {
            s = XOMSX.handle_exception(e);
            XOMSX.doLog("#XomsCom: CreateConfigurationFile xoms_server.cfg *Failed*\r\n" + s);
            return false;
        }
        return true;
    }

    public static boolean getThreadFlags(int aIndex) {
        return threadFlags[aIndex];
    }

    public static void setThreadFlags(int aIndex, boolean aValue) {
        threadFlags[aIndex] = aValue;
    }

    private static class MySessionReferenceProvider implements SessionReferenceProvider {
        private static MySessionReference sessionReference = new MySessionReference(1);

        public JCoSessionReference getCurrentSessionReference(String aArg0) {
            return sessionReference;
        }

        public boolean isSessionAlive(String aArg0) {
            return false;
        }

        public void jcoServerSessionContinued(String aArg0) throws SessionException {
        }

        public void jcoServerSessionFinished(String aArg0) throws SessionException {
        }

        public void jcoServerSessionPassivated(String aArg0) throws SessionException {
        }

        public JCoSessionReference jcoServerSessionStarted() throws SessionException {
            return null;
        }
    }

    private static class MySessionReference implements JCoSessionReference {
        private final int conn;

        public MySessionReference(int aConn) {
            conn = aConn;
        }

        public void contextFinished() {
        }

        public void contextStarted() {
        }

        public String getID() {
            return String.valueOf(conn);
        }
    }
}
