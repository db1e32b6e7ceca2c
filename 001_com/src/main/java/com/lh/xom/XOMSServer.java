/*
 * Holds the spool server's process-wide state in static fields and drives its lifecycle: init
 * records the caller and config location, start reads the configuration through ini, restores
 * counters and unfinished jobs from the log directory and then launches the service threads, and
 * shutdown tears the run down again. ini parses a key=value configuration file and derives ports,
 * directories and the SAP host list that start logs on to. get_rfclb and is_rfclb keep a table of
 * RFC load-balancing hosts read from a second file. The threadFlags array is shared with the
 * started threads, and a service is started only when its flag is not already set. Spool IDs come
 * from getNextID, which counts lfn up from the highest restored value and wraps below lfnMax;
 * start sets both before the command server thread runs.
 */
package com.lh.xom;

import com.lh.xom.dao.LFNDAO;
import com.lh.xom.queue.StringQueue;
import com.lh.xom.util.XOMSUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

public class XOMSServer {

	public static final String OPT = "V002A1";
	
	public static final String TASK_VENDOR = "ExampleVendor";
	public static final String TASK_NAME = "OmsSpooler V2.00";
	
	public static final String SEPARATION_LINE_1 = "<--------------------------------------";
	public static final String SEPARATION_LINE_2 = "-------------------------------------->";
	
	public static final int IN_QUEUE_DEFAULT_SIZE = 100;
	
	/**
	 * Status text collected during start and shutdown and read back through getSAPText; start and
	 * shutdown clear it, and StringBuffer makes each single append or delete atomic across
	 * threads.
	 */
	private static StringBuffer sap_text = new StringBuffer(256);

	/**
	 * Log text appended by other parts of the server; checkTrimOMSLog keeps it bounded by cutting
	 * from the front.
	 */
	private static StringBuffer omslog = new StringBuffer(2048);
	private static InetAddress thisaddress = null;
	/**
	 * One String[8] per RFC load-balancing host, rebuilt empty by every ini call and filled by
	 * get_rfclb; slot 0 is the host key that is_rfclb matches.
	 */
	private static ArrayList<String[]> rfc_lb_hosts;
	private static File omscfg;
	private static int expiry_date = 15;
	
	public static String sapFilepath = "";
	public static String sapLogpath = "";
	public static String logpath = "";
	public static String cfgpath;
	public static String[] rfc_lb;
	public static String task_id;
	public static String servername;
	public static String thishostname = "";  // this Host
	public static String thishostaddress = "";
	public static String startTime;
	public static String r3_Caller;
	public static String mcFilename;
	public static String sap_Username = "";
	public static String sap_Userpassword = "";
	public static String sap_Hostname = "";
	public static String sap_SystemNo = "";
	public static String sap_Mandant = "";
	public static String sap_Language = "";
	public static String omsname = "";
	public static String omsversion = "2.00";
	public static String loadfactor = "";
	public static String xomsServerState;
	public static short lastLomsAmount;
	public static short startCounter;
	public static short r3_UsedConnects;
	public static short r3_Connections;
	public static short r3_MaxConnections = 16;
	public static int xjobs_counter = 0;
	public static int lastLfn = 0;
	public static int command_port = 12000;
	public static int inf_port = 12006;
	public static int d_priority;
	public static int errCounter = 0; //Versuchsmerker
	public static int errorLimit;
	public static int spoolerWaitTime = 10000;  // 10 sec. Waitingtime
	public static boolean debug; 
	public static boolean redirect; // SapRfc Redirection
	public static boolean exit; 
	public static boolean started; 
	public static boolean is_starting;
	public static boolean jobreport = false;
	public static boolean r3report = true;
	public static boolean srfc_call;
	public static boolean printerupd;
	/**
	 * Shared on/off flags indexed by the *_INDEX constants below; start and ini address them by
	 * literal index (13 is load balancing, 20 is failover, 21 is RFC load balancing, 11 is jobs
	 * enabled).
	 */
	public static boolean[] threadFlags = new boolean[24];
	
	public static final int XOMSFILESERVER_INDEX = 0;		//fileservice active
	public static final int XOMSCOMMANDSERVER_INDEX = 1;	//command-service active
	public static final int XOMSCOM1_INDEX = 2;				//disabled!
	public static final int XOMSCOM2_INDEX = 3;				//xomscom2 active
	public static final int JOBSCHEDULER_INDEX = 4;			//jobscheduler active
	public static final int XOMSOBSERVER_INDEX = 5;			//observer-service active
	public static final int XOMSCLIENTWATCH_INDEX = 6;		//udp-service active
	public static final int XOMSINFOSERVER_INDEX = 10;
	public static final int JOBS_ENABLED_INDEX = 11;
	public static final int LOADBALANCING_ENABLED_INDEX = 13;
	public static final int INQUEUEPOLLING_ENABLED_INDEX = 14;
	public static final int INQUEUEQUERY_ENABLED_INDEX = 15;
	public static final int FAILOVER_ENABLED_INDEX = 20;
	public static final int RFC_LOADBALANCING_ENABLED_INDEX = 21;

	/**
	 * Prefix written in front of spool IDs; start defaults it to the local host name and always
	 * ends it with a colon, and its length decides lfnMax in getMaxID.
	 */
	private static String fileMarker = "";
	private static int rfc_threshold = 0;
	private static File sapdir;
	private static File stopfile;
	private static String serveraddress; // IP-Address
	private static String ini_name = "";    //ServerName
	private static String ini_address = ""; //ServerAddress
	private static String rfc_lb_filename = "";
	private static String mhv_mod;
	private static String maxhostvalue;
	private static int file_port = 12001;
	private static int udp_port = 12002;
	private static boolean pword_invalid = false;
	private static boolean cfgread;
	/**
	 * Last spool ID handed out; guarded by the class lock in getActualID and getNextID.
	 */
	private static int lfn;
	private static int lfnMax;	// [0]....[lfnMax -1] = 10 digits

	
	/**
	 * Must run before start, because ini reads the config file object built here from cfg_path.
	 */
	public static void init(String r3mandant,String r3caller,InetAddress adr,String pid,String cfg_path) {
		
		r3_Caller = r3caller;
		thisaddress = adr;
		task_id = pid;
		cfgpath = cfg_path;
		omscfg = new File(cfg_path + File.separator + "xoms_server.cfg");
		
		if (!r3_Caller.equals("default")) {
			// the logon waits for this start, so a stop before it must not end it
			exit = false;
			new XOMSLogon(r3_Caller, r3mandant).exec();
		}
	}
		
	private static int getMaxID() throws Exception {
		// erzeugt eine neue lfnMax - Zahl aus der Dateikennung.

		if (fileMarker.length() > 16) 
			throw new NumberFormatException("file-marker too big : " + fileMarker.length());	
		
		// Ten to the power of max(9, 20 - length), narrowed to int. A marker of 10 characters or
		// fewer gives 10^10 or more, which the int cast caps at 2147483647; a marker of 11 to 16
		// characters gives 10^9. For example, "HOST1:" (6 characters) gives 10^14, which becomes
		// 2147483647.
		return (int)Math.pow(10,Math.max(9,20-fileMarker.length()));	
	}
	
	private static void restoreLFNEntry() {
		// alle Rückstelldaten werden restored

		try {
			// Restores the saved counter entry from the log path; an EOFException means no saved
			// entry exists and is ignored silently.
			LFNDAO.LFNEntry lfnEntry = XOMSCom.getLFNDAO(sapLogpath).restore();
			
			// lastLfn only moves upward, so a value already raised elsewhere is kept if it is
			// higher.
			if (lastLfn < lfnEntry.lfn) {
				lastLfn = lfnEntry.lfn;
			}	
			lastLomsAmount = lfnEntry.lomsAmount;
			// der Connection-Pool wird vergrößert wenn erforderlich
			if (r3_MaxConnections < 16) {
				r3_MaxConnections = 16;
			}
			// Grows the pool in steps of 8 until it is at least sapAmount + 8, then at least
			// r3_Connections + 8. For example, a max of 16 with sapAmount 12 becomes 24, and 3
			// configured connections then need no further growth.
			while (r3_MaxConnections < lfnEntry.sapAmount+8) {
				r3_MaxConnections = (short) (r3_MaxConnections+8);
			}
			while (r3_MaxConnections < r3_Connections+8) {
				r3_MaxConnections = (short) (r3_MaxConnections+8);
			}
		}
		catch (EOFException eofE) { /* no help file exists */}
 		catch (Exception e) {
			XOMSX.doLog("#*Warning* RestoreOperation Failed!\r\n"+e.getMessage());
		}
	}

	/**
	 * The steps run in a fixed order: ini must succeed first, the DAOs are reset before
	 * restoreLFNEntry reads the saved counters, unfinished jobs are requeued before the worker
	 * threads start, and lfn is seeded from lastLfn before the command server can hand out IDs.
	 */
	public static void start() {
		
		started = true;
		is_starting = true;
		// startCounter counts every start since the process began, so startTime keeps the first
		// start only.
		++startCounter;	
		if (startCounter == 1) 
			startTime = XOMSX.date(false); //nicht löschen
		xomsServerState = " is starting";
		exit = false;
		XOMSX.setPoolEnabled(true);
		sap_text.delete(0,sap_text.length());
		jobreport = false;
		r3report = false;
		errCounter = 0;
		xjobs_counter = 0;	
		XOMSConfig.r3Initialized = false;
		d_priority = 5;  // Thread.NORM_PRIORITY; 
		// Clears busy marks left by an earlier run in the same process before ini may change the
		// pool limits.
		XOMSCom.getJobDAO().disableBusy();
		maxhostvalue = "";  //Sicherheitsinitialisation
		// A failed ini leaves the server in the stopped state, with exit set, and starts no
		// threads.
		if (!ini()) {
			started = false;
			exit = true;
			is_starting = false;
			System.err.println("*\r\n *** ProgrammStart aborted ****\r\n*");
			return;
		}
		if (errorLimit <= 0) {
			errorLimit = 6;
		}
		XOMSX.doLog("#"+omsname+ " " +OPT+" Start initialized ["+startCounter+"] at "+XOMSX.date(false));
		// thisaddress is the address passed to init; servername and serveraddress below come from
		// the local host lookup instead, and checkaddress compares incoming hosts against both
		// pairs.
		thishostname = thisaddress.getHostName();
		thishostaddress = thisaddress.getHostAddress();
		try {
			InetAddress address = InetAddress.getLocalHost();
			servername = address.getHostName();
			serveraddress = address.getHostAddress();
		}
		catch (Exception e) {
			 XOMSX.doLog("#Xomsserver GetLocalInetAddress *Failed*\r\n"+e.getMessage());
		}
		// default
		if (fileMarker.equals("")) fileMarker = servername+":";
		else {
			// The colon is added only if missing, so a configured "SRV1" and "SRV1:" give the same
			// marker.
			if (!fileMarker.endsWith(":")) fileMarker += ":";
		}
		// xomsAlias
		if (omsname.equals("")) omsname = "OMS_SYS"; // Sicherheit
		// omsname is capped at 10 characters; a version string that is not exactly 4 characters
		// falls back to "2.00".
		if (omsname.length() > 10) omsname = omsname.substring(0,10); //Sicherheit
		if (omsversion.equals("") || omsversion.length() != 4) omsversion = "2.00";
		
		// Load balancing forces failover on; checkstrategy below can then override both flags from
		// MaxHostValue.
		if (threadFlags[13]) threadFlags[20] = true; //LB activ -> BS=on
		// LoadBalancing angemeldet
		if (!maxhostvalue.equals("")) 
			checkstrategy();	
		sap_text.append("\n*** "+omsname+": starting ***");
		//<<=== Starting jobs
		XOMSGetCommand.ini(maxhostvalue);

		// These resets must come before restoreLFNEntry and restorelaststatus, which refill the
		// same stores.
		XOMSCom.getLFNDAO().reset();
		XOMSCom.getRMGDAO().ini();
		XOMSCom.getJobDAO().ini();
		XOMSCom.getJobDoneDAO().reset();
		restoreLFNEntry();
		
		XOMSCommand.setPort(command_port);
		
		// sap_Hostname is the newline-separated, upper-cased host list built at the end of ini;
		// when it is empty, no R3 logon is attempted at all.
		if (sap_Hostname.equals("")) {
			sap_text.append("\nNo valid R3 Hosts found!");
			XOMSX.doLog("#*Information* No valid R3 Hosts found.");
		}
		else {
			if (!pword_invalid) {
				XOMSConfig.r3Logon(sap_Hostname);
			}
			else {
				XOMSX.doLog("#*Information* SapLogon skipped Password is invalid.");
			}
		}
		
		// Obtained-job IDs from a previous run are dropped before restorelaststatus registers the
		// jobs found on disk.
		XOMSCom.getObtainedJobDAO().clear();
		xjobs_counter = 0;
		restorelaststatus();
		// Each service below starts only when its flag is false, that is, when the service is not
		// already marked active.
		if (!threadFlags[6]) {
			XOMSClientWatch spy = new XOMSClientWatch(udp_port);
			spy.setName("xomsclientwatch");
			spy.start();
		}
				
		if (!threadFlags[0]) {
			XOMSFileServer ofs = new XOMSFileServer(sapFilepath, file_port);
			ofs.setName("xomsfileserver");
			ofs.start();
		}
		if (!threadFlags[1]) {
			try {
				// lfnMax depends on the final fileMarker length; a marker longer than 16
				// characters throws, which triggers the shutdown in the catch block.
				lfnMax = getMaxID();
				// IDs continue from lastLfn, which restoreLFNEntry and restorelaststatus may have
				// raised.
				lfn = lastLfn;	
				XOMSCommandServer ocs = new XOMSCommandServer(command_port);
				ocs.setName("xomscommandserver");
				ocs.start();
			}
			catch (Exception e) {
				XOMSX.doLog("XomsCommandServer failure creating Filemarker (OMS spool ID)\n"+e.getMessage()+"\nFilemarker (default=Hostname) exceeds maximum size");
				threadFlags[1] = false;
				shutdown(" XomsCommandServer SystemShutdown initialized -- CreatingFilemarkerFailed!");
			}
		}
		if (!threadFlags[2]) {

			XOMSX.doLog("#XomsCom1 started");
			XOMSX.doLog("#XomsCom1 stopped");
			threadFlags[2] = false;
		}
		// The remaining workers start only when xomscom2 is not already active; otherwise start
		// throws a RuntimeException after launching the earlier services.
		if (!threadFlags[3]) {
			XOMSCom2 oc2 = new XOMSCom2();
			oc2.setName("xomscom2");
			// Worker threads run one step below d_priority, which is reset to 5 at the top of
			// start.
			oc2.setPriority(d_priority-1);
			oc2.start();

			if (!threadFlags[5]) {
				XOMSObserver otf = new XOMSObserver(expiry_date);
				otf.setName("xomsobserver");
				otf.setPriority(d_priority-1);
				otf.start();
			}
			JobScheduler ja = new JobScheduler(sapFilepath);
			ja.setPriority(d_priority-1);
			ja.setName("jobscheduler");
			ja.start();
			XOMSManager om = new XOMSManager();
			om.setName("xomsmanager");
			om.start(); 
			// The info server starts only when load balancing is on and the info server is not
			// already active; its port, command_port + 6, matches inf_port.
			if (!threadFlags[10] && threadFlags[13]) {
				XOMSInfoServer infoServer = new XOMSInfoServer(command_port+6);
				infoServer.setName("xomsinfoserver");
				infoServer.start();
			}
			//>>=== Starting jobs
			XOMSCom3 oc3 = new XOMSCom3(0,0,"");
			// The pause after this call gives a shutdown time to set exit, which is then checked
			// so that an aborted start logs its abort and returns.
			oc3.exec();
			try {Thread.sleep(500);}catch(Exception e){}
			
			if (exit) {
				is_starting = false;
				xomsServerState = " is stopped!";
				XOMSX.doLog("#*\r\n *** ProgrammStart aborted ****\r\n*");
				XOMSX.doLog("");
				return;
			}
			xomsServerState = " is shutting down!";
			DeadJobFileDeletion djfdel = new DeadJobFileDeletion();
			djfdel.deleteDeadJobs();
			is_starting = false;

			// Only a start that gets this far sets the jobs-enabled flag; shutdown clears it
			// again.
			threadFlags[11] = true;
			XOMSX.doLog("#\r\n<----------------------------------------------------------------------------->\r\n");
			XOMSX.doLog("#\r\n<----------------------------------------------------------------------------->\r\n");
			XOMSX.doLog("#\r\n<--------------------------------------S-------------------------------------->\r\n");
			XOMSX.doLog("#\r\n<--------------------------------------T-------------------------------------->\r\n");
			XOMSX.doLog("#\r\n<--------------------------------------A-------------------------------------->\r\n");
			XOMSX.doLog("#\r\n<--------------------------------------R-------------------------------------->\r\n");
			XOMSX.doLog("#\r\n<--------------------------------------T-------------------------------------->\r\n");
			XOMSX.doLog("#\r\n<----------------------------------------------------------------------------->\r\n");
			XOMSX.doLog("#\r\n<----------------------------------------------------------------------------->\r\n");
			XOMSX.doLog("#\r\n"+omsname);
			XOMSX.doLog("# startet by " + r3_Caller);
			XOMSX.doLog("#, LastID: "+fileMarker+lastLfn);
			XOMSX.doLog("#, ProzessID: " +task_id+","+OPT);
			XOMSX.doLog("#\r\nLB/FO: "+mhv_mod+", IPAddress: "+thisaddress.toString());
			XOMSX.doLog("#, PortRange beginning at: "+command_port+"\r\n");
			XOMSX.doLog("#Time: "+XOMSX.date(false)+"\r\n*");
			sap_text.append("\n*** "+omsname+" started by " + r3_Caller+" ***");
			
		}
		else 
			throw new RuntimeException("Xomscom2 already active");
		
		XOMSX.doLog("");
		
	}
	
	/**
	 * Returns true only when the file exists, is non-empty and is parsed without an exception.
	 * Settings missing from the file keep their defaults or the values of an earlier call, except
	 * for the flags and options that are reset just below.
	 */
	public static boolean ini() {
		
		cfgread = false;
		int i = 0;
		String s,sub;
		int len;
		
		// The file length sizes the read buffer; a missing or zero-length file fails at once.
		len = (int)omscfg.length();
		if (!omscfg.isFile() || len == 0) {
			XOMSX.doLog("Initialisation failed, File not found or empty.\r\nFile: "+omscfg.getAbsolutePath()+"\r\n");
			return cfgread;
		}
		// Defaults that every ini call restores before the file may override them.
		printerupd = true;	
		threadFlags[13] = false;	//Loadbalancing
		threadFlags[14] = true;		//InQueuePolling
		threadFlags[15] = true;		//InQueueQuery
		threadFlags[20] = false;	//Failover
		srfc_call = false;
		XOMSCom.setThreadFlags(8, false); //AutoStart-Indicator
		redirect = true; 			//true = rfc call
		
		try{
			StringQueue sapLogon = new StringQueue(256);
			StringQueue sq = new StringQueue(len);
			sq.setLength(len);
			FileInputStream fis = new FileInputStream(omscfg);
			// Repeats read until len bytes have been accumulated into the queue's byte array.
			for (;i < len;i += fis.read(sq.getBytes(),i,len-i));
			fis.close();
			while (sq.hasNext()) {
				sub = sq.getNext('\n').trim();
				// A line beginning ";###;" ends parsing; later lines are ignored.
				if (sub.startsWith(";###;")) break;
				// Comment lines and lines shorter than 2 characters are skipped.
				if (sub.startsWith(";") || sub.length() < 2) continue;
				// numerische Parameter: ungültige Werte werden übergangen
				try {
					// A value that does not parse as a number skips the whole line and leaves the
					// old setting unchanged. RfcTimeout and RfcThreshold are given in seconds and
					// stored in milliseconds, so 30 becomes 30000.
					if (sub.startsWith("CommandPort"))
						command_port = Integer.parseInt(getparam(sub));
					else if (sub.startsWith("LomsPoolSize"))
						XOMSCom.getRMGDAO().setRmgSize(Short.parseShort(getparam(sub)));
					else if (sub.startsWith("MaxConnections"))
						r3_MaxConnections = Short.parseShort(getparam(sub));
					else if (sub.startsWith("WorkPoolSize"))
						XOMSCom.getJobDAO().setJPoolLimit(Integer.parseInt(getparam(sub)));
					else if (sub.startsWith("DefaultWorkPoolSize"))
						XOMSCom.getJobDAO().setJPoolDefaultSize(Integer.parseInt(getparam(sub)));
					else if (sub.startsWith("RfcTimeout"))
						XOMSConfig.rfc_timeout = 1000*Integer.parseInt(getparam(sub));
					else if (sub.startsWith("RfcThreshold"))
						rfc_threshold = 1000*Integer.parseInt(getparam(sub));
					else if (sub.startsWith("JobExpiryDate"))
						expiry_date = Integer.parseInt(getparam(sub));
					else if (sub.startsWith("SpoolerWaitTime"))
						spoolerWaitTime = Integer.parseInt(getparam(sub));
					else if (sub.startsWith("ErrorLimit"))
						errorLimit = Integer.parseInt(getparam(sub));
				}
				catch (NumberFormatException e) {
					continue;
				}
				// Keys are matched by prefix in this order, so the first prefix that fits wins.
				// "RfcLoadBalancing" is not caught by "LoadBalancing" because it starts with
				// "Rfc".
				if (sub.startsWith("OMS_VERSION"))
					omsversion = getparam(sub);
				else if (sub.startsWith("OMS_NAME"))
					omsname = getparam(sub); 
				else if (sub.startsWith("FilePath")) 
					sapFilepath = getparam(sub);
				else if (sub.startsWith("LogPath"))
					logpath = getparam(sub);
				else if (sub.startsWith("FileMarker"))
					fileMarker = getparam(sub);	
				else if (sub.startsWith("UserName"))
					sap_Username = getparam(sub);
				else if (sub.startsWith("UserPassword")) {
					// The decoded password replaces the stored one, and the invalid flag returned
					// by the decoder is carried over, so start skips the R3 logon when it is set.
					XOMSUtil.DecodeResult decodeResult = XOMSUtil.dec(getparam(sub), true, pword_invalid);
					sap_Userpassword = decodeResult.result;
					pword_invalid = decodeResult.invalid;
				}
				else if (sub.startsWith("SapHostName")) {
					// Each SapHostName line adds one newline-terminated host and counts one
					// connection; r3_Connections is not reset here, only by shutdown.
					sapLogon.append(getparam(sub)+"\n");
					r3_Connections++;
				}
				else if (sub.startsWith("SapSystemNo")) {
					String ss = getparam(sub);
					// Left-pads with zeros to at least 3 digits, so "1" becomes "001"; the Mandant
					// value below is padded the same way.
					while (ss.length() < 3) {ss = "0"+ss;}
					sap_SystemNo = ss;
				}
				else if (sub.startsWith("SapMandant")) {
					String ss = getparam(sub);
					while (ss.length() < 3) {ss = "0"+ss;}
					sap_Mandant = ss;
				}
				else if (sub.startsWith("S_RfcCall")) {
					// Switch keys test only the first character of the value: "1..." turns an
					// option on, "0..." turns it off, and anything else leaves the default.
					if (getparam(sub).startsWith("1"))
						srfc_call = true;
				}
				else if (sub.startsWith("Language")) {
					sap_Language = getparam(sub);
				
				}
				else if (sub.startsWith("PrinterQuery")) {
					if (getparam(sub).startsWith("0"))
						printerupd = false;
				}
				else if (sub.startsWith("LoadBalancing")) {
					if (getparam(sub).startsWith("1"))
						threadFlags[13] = true;
				}
				else if (sub.startsWith("FailOver")) {
					if (getparam(sub).startsWith("1"))
						threadFlags[20] = true;
				}
				else if (sub.startsWith("RfcRedirect")) {
					if(getparam(sub).startsWith("0"))
						redirect = false;
				}
				else if (sub.startsWith("MaxHostValue"))
					maxhostvalue = getparam(sub);
				else if (sub.startsWith("InQueuePolling")) {
					if (getparam(sub).startsWith("0"))
						threadFlags[14] = false;
				}
				else if (sub.startsWith("InQueueQuery")) {
					if (getparam(sub).startsWith("0"))
						threadFlags[15] = false;
				}
				else if (sub.startsWith("ThreadPoolUsage")) {
					if (getparam(sub).startsWith("0"))
						XOMSX.setPoolEnabled(false);
				} 
				else if (sub.startsWith("RfcLoadBalancing"))
					rfc_lb_filename = getparam(sub);
				else if (sub.startsWith("ServerName"))
					ini_name = getparam(sub);
				else if (sub.startsWith("ServerAddress"))
					ini_address = getparam(sub);
				else if (sub.startsWith("LoadFactor"))
					loadfactor = getparam(sub);
				// eigenständige und automatische Statusbeobachtung
				else if (sub.startsWith("AutoStart")) {
					if (getparam(sub).equals("1")) {
						XOMSCom.setThreadFlags(8, true);
					}
				}
			}
			if (sap_Mandant.equals(""))
				sap_Mandant = "000";
			if (sap_SystemNo.equals(""))
				sap_SystemNo = "000";
			if (sap_Language.equals("")) 
				sap_Language = "EN";
			// Every other port is derived from CommandPort, so 12000 gives file 12001, UDP 12002
			// and info 12006, and any FilePort-style setting is not read.
			file_port = command_port + 1;
			udp_port = command_port + 2;
			inf_port = command_port + 6;
						
			// The stop file lives in LogPath; xomsgetfile_wait watches it as an early-abort
			// signal.
			stopfile = new File(logpath + File.separator + "stop");
			// Without a FilePath setting, the files go under "sapfiles" in the working directory.
			// Both this directory and its "log" subdirectory are created when missing.
			if (sapFilepath.equals(""))
				sapFilepath = System.getProperty("user.dir") + File.separator + "sapfiles";
			sapdir = new File(sapFilepath);
			if (!sapdir.isDirectory()) {
				sapdir.mkdirs();
			}
			sapLogpath = sapFilepath + File.separator + "log";
			mcFilename = sapLogpath + File.separator + "Mcount.bin";
			File logdirectory = new File(sapLogpath);
			if (!logdirectory.isDirectory()) {
				logdirectory.mkdirs();
			}
			
			// RFC load balancing is switched off first and switched on again only if get_rfclb
			// loads at least one host.
			threadFlags[21] = false; //RFC-LoadBalancing
			rfc_lb_hosts = new ArrayList<String[]>();
			if (!rfc_lb_filename.equals("")) {
				get_rfclb();
			}		
			// Stored connections are appended after the configured hosts.
			sapLogon.append(XOMSConnectionStorage.getSapConnections());
			// When the list begins with a newline, that character is removed and one is taken off
			// r3_Connections.
			if (sapLogon.charAt(0) == '\n') {
				r3_Connections--;
				sapLogon.deleteCharAt(0);
			}
			sap_Hostname = sapLogon.toString().toUpperCase();
		    cfgread = true;	
		}
		catch (Exception e) {
			s = XOMSX.handle_exception(e);
			XOMSX.doLog("Xomsserver: Initialization *Failed*\r\nFile: "+omscfg.getAbsolutePath()+"\r\nStart aborted!\r\n"+s);
		}
		return cfgread;
	}

	/**
	 * Returns the text between the first '=' and the next ';', trimmed, or "" when there is no
	 * '='. For example, "CommandPort = 12000 ; main port" gives "12000".
	 */
	private static String getparam(String s) {
		int z = s.indexOf('=');
		if (z < 0) return "";
		s = s.substring(z+1);
		for (z = 0;z < s.length();z++)
			if (s.charAt(z) == ';') break;
		return s.substring(0,z).trim();
	}


	/**
	 * Looks for the file at the configured path first, then relative to cfgpath; if neither is
	 * found or the file cannot be read, it logs the problem and returns with RFC load balancing
	 * still off.
	 */
	private static void get_rfclb() {
		
		int z,len;
		File f = new File(rfc_lb_filename);
		if (!f.isFile()) {
			f = new File(cfgpath+File.separator+rfc_lb_filename);
			if (!f.isFile()) {
				XOMSX.doLog("#XomsServer, File not found: "+rfc_lb_filename+"\r\n#File not found: "+f.getAbsolutePath()+"\r\nRFC-LoadBalancing not avalaible!\r\n*");
				return;
			}
		}
		if (!f.canRead()) {
			XOMSX.doLog("#XomsServer, FileAccess failed: "+f.getAbsolutePath()+"\r\nRFC-LoadBalancing not avalaible!\r\n*");
			return;
		}
		RandomAccessFile raf = null;
		len = (int)f.length();
		StringQueue sq = new StringQueue(len);
		try {
			raf = new RandomAccessFile(f,"r");
			raf.readFully(sq.getBytes(),0,len);
			sq.setLength(len);
		}
		catch (Exception e) {
			String s = XOMSX.handle_exception(e);
			XOMSX.doLog("#XomsServer: FileAccess failed: "+f.getAbsolutePath()+"\r\nRFC-LoadBalancing not avalaible!\r\n"+s+"\r\n*");
		}
		try {raf.close();}
		catch (Exception e) {}

		if (sq.length() == 0) return;

		String sub = "";
		len = 0;
		boolean start = false;
		String rfclb[] = new String[8]; 
		while (sq.hasNext()) {
			sub = sq.getNext('\n').trim();
			if (sub.startsWith(";") || sub.length() == 0) continue;
			// The whole line is upper-cased before parsing, so the stored values, passwords
			// included, are upper case too.
			sub = sub.toUpperCase();
			// The end marker pads unset slots with "" and adds the current array. A block without
			// this marker is never added, and lines after it are ignored until the next
			// RFC_LB_HOST line.
			if (sub.startsWith("[RFC_LB_HOST_END]")) {
				for (z = 0; z < rfclb.length; z++) {
					if (rfclb[z] == null) rfclb[z] = "";
				}
				rfc_lb_hosts.add(rfclb);
				start = false;
			}
			if (sub.startsWith("RFC_LB_HOST")) {
				// The first host reuses the array created above; every later host gets a fresh
				// one, so the arrays already added are not overwritten.
				if (len++ > 0) {
					rfclb = new String[8];
				}
				rfclb[0] = getparam(sub);
				start = true;
			}
			if (!start) {
				continue;
			}
			if (sub.startsWith("CLIENT")) {
				rfclb[1] = getparam(sub);
				continue;
			}
			if (sub.startsWith("USER")) {
				rfclb[2] = getparam(sub);
				continue;
			}
			if (sub.startsWith("PASSWORD")) {
 				rfclb[3] = getparam(sub);
				continue;
			}
			if (sub.startsWith("LANGUAGE")) {
				rfclb[4] = getparam(sub);
				continue;
			}
			if (sub.startsWith("MSHOST")) {
				rfclb[5] = getparam(sub);
				continue;
			}
			if (sub.startsWith("R3NAME")) {
				rfclb[6] = getparam(sub);
				continue;
			}
			if (sub.startsWith("GROUP"))
				rfclb[7] = getparam(sub);
		}
		if (rfc_lb_hosts.size() > 0) 
			threadFlags[21] = true;
	}

	/**
	 * Returns true when a host block's key equals sapname_sapsysno, ignoring case, and leaves a
	 * copy of that block in rfc_lb. Empty client, user and password slots are filled from the
	 * caller's arguments. On no match it returns false and rfc_lb is a fresh array of nulls.
	 */
	public static boolean is_rfclb(String logn,String logp,String mandant,String sapname_sapsysno) {
		// Der Sapserver kann als RFC-LoadBalancing-Quelle verwendet werden. 
		// Die Zieladresse kann im sapname_sapsysno gespeichert sein.
		boolean found;
		int z, k;
		String[] rfclb;
	
		rfc_lb = new String[8]; //nur RFC-Sapentries!!!
		for (z = 0; z < rfc_lb_hosts.size(); z++) {
			rfclb = rfc_lb_hosts.get(z);
			if (rfclb[0].equalsIgnoreCase(sapname_sapsysno)) {
				for (k = 0; k < rfclb.length; k++) {
					rfc_lb[k] = new String(rfclb[k]);
				}
				found = true;
				if (rfc_lb[1].equals(""))
					rfc_lb[1] = mandant;
				if (rfc_lb[2].equals(""))
					rfc_lb[2] = logn;
				if (rfc_lb[3].equals(""))
					rfc_lb[3] = logp;
				else {
					// A stored password is decoded before use, and the decoder's invalid flag is
					// carried into pword_invalid.
					XOMSUtil.DecodeResult decodeResult = XOMSUtil.dec(rfc_lb[3], true, pword_invalid);
					rfc_lb[3] = decodeResult.result;
					pword_invalid = decodeResult.invalid;
				}
				return found;
			}
		}
		return false;
	}

	
	/**
	 * Rebuilds the job queues from the job files left in the log directory, raises lastLfn above
	 * every restored ID and restores message counters from Mcount.bin. Each job is routed by its
	 * state: done, deleted, waiting for its print file, or queued.
	 */
	public static void restorelaststatus() {
		
		int i,len;
		int[] store;
		int sqlen,strlen, amount;
		boolean mcheck = false;
		
		String f_name = "";
		File logdir = new File(sapLogpath);
		String[] newliste = logdir.list();
		MStore mStore = null;
		XOMSJob oj = null;

		StringQueue sq = new StringQueue(64);
		sq.append(sapLogpath + File.separator + "afn_");
		sqlen = sq.length();
		
		//Importfactory
		f_name = sapLogpath+File.separator+"tmp";
		File tempdir = new File(f_name);
		// If the tmp directory holds any name ending in "job", a single import thread is started
		// with the full list.
		if (tempdir.isDirectory()) {
			String[] import_list = tempdir.list();
			for (i = 0;i < import_list.length;i++) {
				if (import_list[i].endsWith("job")) {
					XOMSImport ji = new XOMSImport(new File(sapFilepath),tempdir,import_list,true,true);
					ji.setName("xomsimport_"+i);
					ji.start();
					break;
				}
			}
		}
		i = len = newliste.length;
		int k;
		for (k = 0;k < i;k++) {
			// Restoring happens only when at least one name in the log directory ends in "job";
			// otherwise nothing is read.
			if (newliste[k].endsWith("job")) { // nur die Werte zurückholen wenn jobs bestehen
				mcheck = true; // Restore for MessageCounter
				break;
			}
		}
		if (!mcheck) { // Rückstellwerte müssen noch vorhanden sein
			return;
		}
		mcheck = false;
		sap_text.append("\nRestoring last State with ca.: "+(len)+" Jobs");
		// Base path for print files: sapFilepath plus a "sap" prefix, to which each job's padded
		// ID is appended below.
		StringQueue str = new StringQueue(sapFilepath+File.separator+"sap");
		strlen = str.length();
		
		// mcheck now records whether the saved message counters were read; without them, callback
		// jobs keep their own mcount.
		File logname = new File(mcFilename);
		if (logname.isFile() && logname.length() > 0) {
			ObjectInputStream obj = null;
			try {
				obj = new ObjectInputStream(new FileInputStream(logname));
				mStore = (MStore)obj.readObject();
				mcheck = true; //Vorbelegung erfolgt
			}
			catch (Exception e) {XOMSX.doLog("#XomsServer: *Information* FileAccess to  "+mcFilename+
									" *Failed*\r\nLast JobMessageCounter(s) may be not available."+XOMSX.handle_exception(e));}
			try {obj.close();}catch (Exception e) {}
		}
		// Sized for every directory entry; names that do not start with "afn_" or do not parse
		// leave 0. Sorting puts the zeros first and the largest ID last, so the names
		// afn_0000000042.job, afn_0000000107.job and x.txt give [0, 42, 107].
		store = new int[len]; 
		for (k = 0; k < len; k++) {
			try {
				if (newliste[k].startsWith("afn_"))
					store[k] = Integer.parseInt(newliste[k].substring(newliste[k].indexOf('_')+1, newliste[k].indexOf('.')));
			}
			catch(Exception e) {
			}
		}
		Arrays.sort(store);
		for (k = 0; k < len; k++) {
			if (store[k] > 0) {
				XOMSX.doLog("#XomsServer, RestoreLastStatus: Read in "+len+" DataFile(s) [Range:"+store[k]+","+store[len-1]+"]\r\n*");
				break;
			}
		}
		// Adds a margin of 1000 to the highest ID found, so [0, 42, 107] raises lastLfn to at
		// least 1107.
		amount = store[len-1]+1000;
		if (lastLfn < amount)
			lastLfn = amount;
		// Any ID registered before the transfers finished is discarded next, because the loop
		// below registers every job again.
		xomsgetfile_wait();
		if (XOMSCom.getObtainedJobDAO().size() > 0) {
			XOMSCom.getObtainedJobDAO().clear(); // alle IDs sind wertlos
		}
		for (i = 0;i < len;++i) {
			if (store[i] == 0) {
				continue;
			}
			if (exit) { 
				return;
			} 
			try {  
		    	// Rebuilds the job file name with a 10-digit, zero-padded ID: 42 becomes
		    	// afn_0000000042.job.
		    	sq.setLength(sqlen);
				sq.appendlfilled('0',10,Integer.toString(store[i]));
				sq.append(".job");

				f_name = sq.toString();
				oj = XOMSCom.getFileJobDAO().jrestore(f_name,"RestoreLastStatus");
				// A restored lfn of 0 means no usable job, and the entry is skipped.
				if (oj.getLfn() != 0) {
					oj.setLocked(false);
					// A job whose final report is already done has its log file deleted and is not
					// requeued.
					if (oj.isFinalreport()) {
						oj.getLogname().delete();
						continue;
					}
					if (oj.isCallback()) {
						if (mcheck) {
							oj.setMcount(mStore.getM(oj.getLfn(),oj.getMcount()));
						}	
						// A negative group index means the callback group is not known locally, so
						// RMGAlloc is asked to register it.
						oj.setRmgNum(XOMSCom.getRMGDAO().getLomsIndex(oj.getRmgname()));
						if (oj.getRmgNum() < 0) {
							RMGAlloc.add(oj.getCallbackTarget(),oj.getRmgname());
						}
					}
					// Printed jobs go to the done list and count toward their group, if known,
					// instead of being requeued.
					if (oj.isPrinted()) {
						XOMSCom.getJobDoneDAO().donejob_add(oj);
						if (oj.isCallback()) {
							if (oj.getRmgNum() < 0) {
								RMGAlloc.add(oj.getCallbackTarget(),oj.getRmgname());
							}
							else {
								XOMSCom.getRMGDAO().increaseGroupCounter(oj.getRmgNum());
							}
						}
						continue;					
					}
					if (!XOMSFileServer.activetransfer(oj.getLfn())) {
						str.setLength(strlen);
						// Pads "<lfn>.prt" to 14 characters, so job 42 looks for
						// sap0000000042.prt.
						str.appendlfilled('0',14, oj.getLfn() +".prt");
						File f = new File(str.toString());
						if (f.isFile()) {
							// The file counts as submitted only when its size equals the size
							// recorded in the job. The job is then handed to a free worker, or to
							// the input queue if none is free.
							if (oj.getFsize() == f.length()) {
								oj.setFilesubmit(true);
								XOMSCom.getObtainedJobDAO().add(oj.getLfn(),true);
							}
							else {
								oj.setFilesubmit(false);
								XOMSCom.getObtainedJobDAO().add(oj.getLfn(),false);
							}
							// wenn freier Worker existiert -> Job dorthin geben	
							if (!XOMSCom.getJobDAO().addjob(oj)) {
								XOMSCom.getInputJobDAO().add(oj);
							}	
							continue;
						}
						else {
							// When no print file exists, the job is still registered, unless it
							// was already marked submitted, and then falls through to be queued.
							if (!oj.isFilesubmit()) {
								XOMSCom.getObtainedJobDAO().add(oj.getLfn(),false); 
							}
						}	
					}	
					// wenn Freier Worker existiert -> Job dorthin geben	
					if (!XOMSCom.getJobDAO().addjob(oj)) {
						XOMSCom.getInputJobDAO().add(oj);
					}
				}
			}
			catch (Exception e) {
				String s = XOMSX.handle_exception(e);
				XOMSX.doLog("#XomsServer: RestoreLastStatus *Failed* Job: "+f_name+s);
			}
		}
	}

	
	/**
	 * Returns which local identity matches: 0 server name, 1 server address, 2 configured name, 3
	 * configured address, 4 init host name, 5 init host address, and -1 for none. The first match
	 * wins; only the two server names are compared ignoring case.
	 */
	public static short checkaddress(String host) {
		
		if (host.equalsIgnoreCase(servername))
			return 0;
		if (host.equals(serveraddress))
			return 1;
		if (host.equalsIgnoreCase(ini_name))
			return 2;
		if (host.equals(ini_address))
			return 3;
		if (host.equals(thishostname))
			return 4;
		if (host.equals(thishostaddress))
			return 5;
		else return -1;
	}
	
	
	private static void checkstrategy() {
			
			// Decodes the part of MaxHostValue after its first comma, or the whole value if there
			// is no comma.
			XOMSUtil.DecodeResult decodeResult = XOMSUtil.dec(maxhostvalue.substring(maxhostvalue.indexOf(',')+1),false, pword_invalid);
			mhv_mod = decodeResult.result;
			pword_invalid = decodeResult.invalid;

			// A decoded value shorter than 8 characters disables both load balancing and failover.
			if (mhv_mod.length() < 8) {
				XOMSX.doLog("#XomsServer, Keyword MaxHostValue is invalid, used LB/BackupStrategy switched off.\r\n*");
				threadFlags[13] = false;
				threadFlags[20] = false;
				mhv_mod = "00";
			}
			else {
				boolean b = threadFlags[13];
				// The first character controls load balancing; a '1' there also forces the eighth
				// character to '1', so load balancing always brings failover with it.
				if (mhv_mod.charAt(0) == '1') {
					threadFlags[13] = true;
					mhv_mod = mhv_mod.substring(0,7)+"1";
				}
				else {
					threadFlags[13] = false;
					mhv_mod = "0"+mhv_mod.substring(1);
				}
				if (b != threadFlags[13])
					XOMSX.doLog("#XomsServer, LoadBalancing-Strategy changed ["+mhv_mod.charAt(0)+"].\r\n*");
				b = threadFlags[20];
				if (mhv_mod.charAt(7) == '1') 
					threadFlags[20] = true;
				else {
					threadFlags[20] = false;
					mhv_mod = mhv_mod.substring(0,7)+"0";
				}
				if (b != threadFlags[20])
					XOMSX.doLog("#XomsServer, FailOver-Strategy changed ["+mhv_mod.charAt(7)+"].\r\n*");
				// The mode is reduced to two characters, first and eighth, giving "11", "01" or
				// "00"; start logs this as LB/FO.
				mhv_mod = mhv_mod.substring(0,1)+ mhv_mod.substring(7,8);
			}
	}

	private static void xomsgetfile_wait() {
			//Warten auf Abschluss des Datei-Transfers
			int i = 20;
			XOMSX.doLog("#StatusCheck FileTransfer");	
			// Polls every 500 ms for at most 20 rounds, about 10 seconds, and stops early when the
			// stop file appears. The logged RC is the number of rounds left, 0 on timeout.
			while (XOMSFileServer.activetransfer(0)) {
				try {Thread.sleep(500);} catch(Exception e) {} // macht 10 sec 
				if (stopfile.isFile() || --i == 0) {
					stopfile.delete();
					XOMSX.doLog("#StatusCheck FileTransfer aborted, RC="+i);
					return;
				}
			}
			XOMSX.doLog("#StatusCheck FileTransfer completed");
	}


	/**
	 * Shares the class lock with getActualID and getNextID, and the exit check makes repeated
	 * calls do nothing. It also forms the abort path of start, whose post-launch check then sees
	 * exit set.
	 */
	public static synchronized void shutdown(String condition) {
		if (exit) {return;}
		threadFlags[11] = false;
		exit = true;
		XOMSCom.setThreadFlags(5,true); 	//statusobserver
		jobreport = false;
		r3report = true;
		XOMSX.doLog("#"+omsname+" shutdown initialized,  ProzessID: "+task_id);
		appendSAPText("\n***"+omsname+": shutting down ***");
		//Sicherheitsvorkehrungen
		for (short k = 0;k < XOMSCom.getRMGDAO().getRmgSize(); k++) {
			// All groups are deactivated before the client watch stops and the R3 connections are
			// awaited.
			XOMSCom.getRMGDAO().setGroupActiv(k,false);
		}
		XOMSClientWatch.stop("#Shutdown Initialized at " + XOMSX.date(false));
		try {Thread.sleep(2500);}catch(Exception e) {} // warten bis Events angekommen sein sollten
		
		if (XOMSConfig.r3Initialized) {
		XOMSX.doLog("#"+omsname+" *** Disconnecting all SapHosts ***");
			int i = 20;
			//Warten auf Abbau der R3-Verbindungen
			while (i-- > 0 && XOMSConfig.isR3Connected()) {
				// Waits up to about 20 seconds for the R3 connections to close; when it gives up,
				// every group still in use is marked for abort.
				try {Thread.sleep(1000);} catch(Exception e) {} // macht ca. 20 sec 
			}
			if (!XOMSConfig.isR3Connected()) {
				XOMSX.doLog("#"+omsname+" *** Disconnecting Complete *** , tc="+i);
			}
			else {
				for (short k = 0;k < XOMSCom.getRMGDAO().getRmgSize(); k++) {
					if (XOMSCom.getRMGDAO().getGroupInUse(k)) {
						XOMSCom.getRMGDAO().abortByActiveNumber(k);
     	 				XOMSX.doLog("#*Warning* RmgGroup "+XOMSCom.getRMGDAO().getInfo(k)+" is still active!\r\nGroup is marked for abort.");
					}
				}
				XOMSX.doLog("#"+omsname+" *Warning* Disconnecting Incomplete *** , tc="+i);
			}
		}
		// These resets let a later start call run ini and log on from scratch; r3_Caller goes back
		// to "default".
		xomsServerState = " is stopped!";
		started = false;
		sap_Hostname = "";
		r3_Connections = 0;
		r3_Caller = "default";
		jobreport = false;
		
		clearOMSLog();
		clearSAPText();
		XOMSCom.getInputJobDAO().reset();
		// The clear calls come before this call and the SAP text is appended after it, so after
		// shutdown the SAP text holds only the stopped line.
		new XOMSCom3(0,0,condition).exec();
		
		// A flag still set for xomscom2 at this point is only logged; shutdown goes on regardless.
		if (threadFlags[3]) {
			XOMSX.doLog("#\r\n#XOMSServer *Warning* Instance Xomscom2 did not properly stopped!\r\n");
		}

		appendSAPText("\n***"+omsname+": stopped ***\n");
		System.out.println("\n*** xoms-server stopped ***\n");
		XOMSX.doLog("# " + omsname + " stopped by: " + condition + "\r\nLastID: "
				+ getFileMarker() + lastLfn + ", ProzessID: " + task_id + ", at " + XOMSX.date(false)); 
		XOMSX.doLog("#\r\n<----------------------------------------------------------------------------->\r\n");
		XOMSX.doLog("#\r\n<----------------------------------------------------------------------------->\r\n");
		XOMSX.doLog("#\r\n<--------------------------------------S-------------------------------------->\r\n");
		XOMSX.doLog("#\r\n<--------------------------------------T-------------------------------------->\r\n");
		XOMSX.doLog("#\r\n<--------------------------------------O-------------------------------------->\r\n");
		XOMSX.doLog("#\r\n<--------------------------------------P-------------------------------------->\r\n");
		XOMSX.doLog("#\r\n<----------------------------------------------------------------------------->\r\n");
		XOMSX.doLog("#\r\n<----------------------------------------------------------------------------->\r\n");
		XOMSX.doLog("");
	}


	public synchronized static int getActualID() {
		
		return lfn;
	}

	public synchronized static int getNextID() {
		
		// Pre-increments and wraps to 1 on reaching lfnMax, so it never returns 0 or lfnMax. With
		// lfnMax 1000000000, the ID 999999999 is followed by 1.
		if (++lfn >= lfnMax) lfn = 1;
		return lfn;
	}


	public static void appendSAPText(String aString) {
		
		sap_text.append(aString);
	}
	
	
	public static void clearSAPText() {
	
		sap_text.delete(0, sap_text.length());
	}	
	
	
	public static String getSAPText() {
		
		return sap_text.toString();
	}
	
	public static void appendToOMSLog(String aString) {
		
		omslog.append(aString);
	}
	
	
	public static void clearOMSLog() {
		
		omslog.delete(0, omslog.length());
	}
	
	
	public static void checkTrimOMSLog(int aMax, int aTrimLength){
	
		// Removes aTrimLength characters from the front once the length exceeds aMax, so a
		// 2100-character log with aMax 2048 and trim 1024 keeps the newest 1076.
		if ( omslog.length() > aMax ) {
			omslog.delete(0, aTrimLength);
		}
	}
	
	
	public static String getOMSLog() {
		
		return omslog.toString();
	}


	public static InetAddress getAddress() {
		
		return thisaddress;
	}


	public static int getRFCLBHostsAmount() {
		
		return rfc_lb_hosts.size();
	}


	public static File getOMSConfigFile() {
		
		return omscfg;
	}


	public static int getRfcThreshold() {
		
		return rfc_threshold;
	}


	public static String getFileMarker() {
		
		return fileMarker;
	}


	/**
	 * Set by the password decoder in ini, is_rfclb and checkstrategy; start skips the R3 logon
	 * while it is true.
	 */
	public static boolean isPword_invalid() {
		
		return pword_invalid;
	}


	public static void setPword_invalid(boolean aPword_invalid) {
		
		pword_invalid = aPword_invalid;
	}
	
}
