/*
 * Keeps the state of a pool of SAP JCo connections in parallel static arrays, all indexed by
 * channel number and sized by XOMSServer.r3_MaxConnections in r3Ini. r3Logon reads a host list and
 * calls r3Connect for each entry. r3Connect runs sapLogon to build a JCoDestination, then xmiLogon
 * to open a stateful session, then groupsConfig and devicesConfig. Those two rebuild the RMG and
 * device lists held by the XOMSCom DAOs from SAP query results. sapLogoff undoes a connection,
 * getTarget moves work to another channel of the same system when one fails, and getPermission and
 * releasePermission serialize RFC use through rfc_lock. r3Ini must run before any method reads the
 * arrays, and sapLogon calls it lazily if needed.
 */
package com.lh.xom;

import com.lh.xom.jco.XOMSDestinationProvider;
import com.lh.xom.queue.StringQueue;
import com.lh.xom.util.XOMSUtil;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XOMSConfig {

	private static Log log = LogFactory.getLog("spooler.xom.xoms-config");

	/**
	 * Status texts returned by getChannelState: 0 when not initialized or no channel matches, 1
	 * connected and free, 2 locked with isBusy below zero, 3 locked and busy, 4 not connected, 5
	 * reconnecting, 6 unparsable e4, 7 channel out of range.
	 */
	public final static String[] RFC_MESSAGES = { "ready", "RfcConnected", "RfcConnected(ACTIVE)", "RfcConnectBusy(CB)", "NoRfcConnect", "RfcReConnecting",
			"ready_Wrong_E4_Syntax", "RfcChannelUnknown" };
	/**
	 * Set by r3Ini. Cleared in sapLogoff only when the last connected channel drops while the
	 * server is exiting.
	 */
	public static boolean r3Initialized = false;
	/**
	 * Unlike the other per-channel arrays, recwatch holds 2 * r3_MaxConnections + 1 entries.
	 */
	public static boolean[] recwatch;
	public static String[] cwatch;
	/**
	 * Every array from here on stays null until r3Ini allocates it.
	 */
	public static String[] sap_sysname;
	/**
	 * Holds "host_sysno" per channel, with the client part already split into sap_mandant by
	 * sapLogon.
	 */
	public static String[] sap_hostnamen;
	public static String[] sap_mandant;
	/**
	 * A leading '#' marks an error that getConnectionInfo reports even while the channel is not
	 * connected.
	 */
	public static String[] sap_error;
	public static boolean[] sap_connected;
	/**
	 * Marks a slot as allocated. Several loops stop at the first unused slot, so they only see
	 * used slots that start at 0 with no gap.
	 */
	public static boolean[] sap_used;
	public static boolean[] sap_reconnect;
	public static boolean[] sap_configured;
	public static boolean[] sap_cflag;
	public static boolean[] sap_lb;
	public static boolean[] xmi_connected;
	public static boolean[] xsp_connected;
	public static boolean[] xsp_enabled;
	public static boolean[] reconf_flag;
	/**
	 * Per-channel RFC lock taken by getPermission; rfc_caller names the owner that last took or
	 * released it.
	 */
	public static boolean[] rfc_lock;
	public static short[] reconfig_time;
	public static short[] retry_time;
	public static byte[] rfc_tc;

	/**
	 * Null until sapLogon creates a destination; the repository helpers at the end dereference it
	 * directly.
	 */
	private static JCoDestination[] jcoDestinations;
	private static final String XMI_DEFAULT_VERSION = "0.1";
	/**
	 * An empty entry means the interface version has not been looked up yet for that channel.
	 */
	private static String[] xom_version;

	/**
	 * Milliseconds. getTarget waits this long for each JobCallBack, and r3Ini raises it to at
	 * least 1000.
	 */
	public static int rfc_timeout = 60000;

	/**
	 * Incremented on each granted permission and returned as the ticket number.
	 */
	private static int cbcounter = 0;
	/**
	 * Set by the first successful sapLogon and cleared when sapLogoff finds no channel still
	 * connected. getChannel(String[]) returns -3 while it is false.
	 */
	private static boolean r3Connected = false;
	private static String[] rfc_caller;
	/**
	 * Extra recipient of refresh commands in do_refresh when it is not empty.
	 */
	private static String m_user = "";

	private static XOMSDestinationProvider destinationProvider = new XOMSDestinationProvider();

	/**
	 * Allocates every per-channel array and resets each slot to defaults, with system name
	 * "UNKNOWN_k", client "default", and 300 for both reconfig and retry times. Calling it again
	 * replaces every array, so all existing connection state is lost.
	 */
	public static void r3Ini() {
		sap_configured = new boolean[XOMSServer.r3_MaxConnections];
		rfc_lock = new boolean[XOMSServer.r3_MaxConnections];
		sap_connected = new boolean[XOMSServer.r3_MaxConnections];
		xsp_enabled = new boolean[XOMSServer.r3_MaxConnections];
		xsp_connected = new boolean[XOMSServer.r3_MaxConnections];
		xmi_connected = new boolean[XOMSServer.r3_MaxConnections];
		sap_cflag = new boolean[XOMSServer.r3_MaxConnections];
		rfc_caller = new String[XOMSServer.r3_MaxConnections];
		sap_hostnamen = new String[XOMSServer.r3_MaxConnections];
		sap_mandant = new String[XOMSServer.r3_MaxConnections];
		sap_used = new boolean[XOMSServer.r3_MaxConnections];
		sap_reconnect = new boolean[XOMSServer.r3_MaxConnections];
		sap_sysname = new String[XOMSServer.r3_MaxConnections];
		sap_error = new String[XOMSServer.r3_MaxConnections];
		cwatch = new String[XOMSServer.r3_MaxConnections];
		xom_version = new String[XOMSServer.r3_MaxConnections];
		// For k, indices 2k and 2k+1 are cleared. With 3 connections the array has 7 entries and
		// k=2 clears 4 and 5, while the last index keeps Java's default false.
		recwatch = new boolean[(XOMSServer.r3_MaxConnections * 2) + 1];
		reconfig_time = new short[XOMSServer.r3_MaxConnections];
		retry_time = new short[XOMSServer.r3_MaxConnections];
		reconf_flag = new boolean[XOMSServer.r3_MaxConnections];
		jcoDestinations = new JCoDestination[XOMSServer.r3_MaxConnections];
		sap_lb = new boolean[XOMSServer.r3_MaxConnections];
		rfc_tc = new byte[XOMSServer.r3_MaxConnections];
		for (short k = 0; k < XOMSServer.r3_MaxConnections; k++) {
			jcoDestinations[k] = null;
			sap_configured[k] = false;
			rfc_lock[k] = false;
			sap_connected[k] = false;
			xsp_enabled[k] = true;
			xsp_connected[k] = false;
			xmi_connected[k] = false;
			sap_used[k] = false;
			sap_cflag[k] = false;
			sap_reconnect[k] = false;
			sap_sysname[k] = "UNKNOWN_" + k;
			sap_hostnamen[k] = "";
			sap_error[k] = "";
			cwatch[k] = "";
			recwatch[k] = false;
			recwatch[(k * 2) + 1] = false;
			recwatch[(k * 2)] = false;
			rfc_caller[k] = "";
			sap_mandant[k] = "default";
			xom_version[k] = "";
			reconfig_time[k] = 300;
			retry_time[k] = 300;
			reconf_flag[k] = false;
			sap_lb[k] = false;
			rfc_tc[k] = 0;
		}
		r3Initialized = true;
		// Devices are reinitialized only after the flag is set, so code reached from here already
		// sees r3Initialized as true.
		XOMSCom.getDeviceDAO().initDevices();
		if (rfc_timeout < 1000)
			rfc_timeout = 1000;
	}

	/**
	 * Compares hosts case-insensitively and stops at the first unused slot. It returns -1 when no
	 * used slot in the contiguous run from 0 matches.
	 */
	private static short getChannel(String aSAPIdent) {
		for (short k = 0; k < XOMSServer.r3_MaxConnections; k++) {
			if (!sap_used[k])
				break;
			if (sap_hostnamen[k].equalsIgnoreCase(aSAPIdent)) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * sapIdent comes from XOMSUtil.parseSapName: [0] host, [1] system name, [2] client. It returns
	 * -3 with no connection and -2 for an empty host. A matching host is accepted only while its
	 * system name is still the UNKNOWN placeholder or equals sapIdent[1]; otherwise it returns -1.
	 */
	public static short getChannel(String[] sapIdent) {
		if (!r3Connected)
			return -3;
		if (sapIdent[0].equals(""))
			return -2;
		short channel = getChannel(sapIdent[0]);
		if (channel != -1 && (sap_sysname[channel].startsWith("UNKNOWN") || sap_sysname[channel].equals(sapIdent[1]))) {
			return channel;
		}
		return -1;
	}

	/**
	 * For example, a connected channel with no lock gives "RfcConnected", and a locked one whose
	 * group isBusy result is negative gives "RfcConnected(ACTIVE)".
	 */
	public static String getChannelState(short iconNumber) {
		if (iconNumber < XOMSServer.r3_MaxConnections && iconNumber >= 0) {
			if (!sap_connected[iconNumber]) {
				if (!sap_reconnect[iconNumber])
					return RFC_MESSAGES[4];
				return RFC_MESSAGES[5];
			} else {
				if (!rfc_lock[iconNumber])
					return RFC_MESSAGES[1];
				if (XOMSCom.getRMGDAO().isBusy(iconNumber) < 0)
					return RFC_MESSAGES[2];
				else
					return RFC_MESSAGES[3];
			}
		}
		return RFC_MESSAGES[7];
	}

	public static String getChannelState(String e4) {
		if (r3Initialized) {
			// Parameter e4 must be parsed to get SAP_Hostname
			String[] sapIdents = { "", "", "" };
			// If parsing throws, sapIdents stays three empty strings, so the caller receives
			// "ready_Wrong_E4_Syntax".
			try {
				sapIdents = XOMSUtil.parseSapName(e4);
			} catch (Exception e) {
				XOMSX.doLog("Xomsconfig: parseSapName *Failed*\r\nWrong Syntax for Parameter &e4: [" + e4 + "]\r\n" + e.toString());
			}
			if (sapIdents[0].equals(""))
				return RFC_MESSAGES[6];
			short k = getChannel(sapIdents);
			// Negative results (-1, -2, -3) fall through to "ready", the same answer given before
			// initialization.
			if (k >= 0)
				return getChannelState(k);
		}
		return RFC_MESSAGES[0];
	}

	/**
	 * Locks on the device list object, so it excludes any other code that synchronizes on that
	 * list. The first pass claims the first never-used slot and marks it used. The second pass
	 * reuses an idle slot that is neither connected nor reconnecting, resetting its identity but
	 * leaving sap_used true. It returns -1 when every slot is active.
	 */
	public static short getUnUsedChannelNumber() {
		synchronized (XOMSCom.getDeviceDAO().getDevices()) {
			for (short k = 0; k < XOMSServer.r3_MaxConnections; k++) {
				if (!sap_used[k]) {
					sap_used[k] = true;
					return k;
				}
			}
			for (short k = 0; k < XOMSServer.r3_MaxConnections; k++) {
				if (!sap_connected[k] && !sap_reconnect[k]) {
					sap_mandant[k] = "default";
					sap_hostnamen[k] = "";
					sap_sysname[k] = "UNKNOWN_" + k;
					return k;
				}
			}
			return -1;
		}
	}

	/**
	 * Returns an existing channel with the same host and system name, starting an XOMSLogon on it
	 * if it is idle. Otherwise it allocates a slot, copies the client from the asking channel and
	 * starts a logon there. It returns -1 for an empty host or a full pool.
	 */
	private static short getChannelNumber(String sap_hostname, String sysnam, short iconNumber) {
		if (sap_hostname.equals(""))
			return -1;
		for (short k = 0; k < XOMSServer.r3_MaxConnections; k++)
			if (sap_hostnamen[k].equalsIgnoreCase(sap_hostname) && sysnam.equals(sap_sysname[k])) {
				if (!sap_connected[k] && !sap_reconnect[k]) {
					sap_configured[k] = true;
					new XOMSLogon(sysnam + " " + sap_hostname + " " + k, k).exec();
				}
				return k;
			}
		short k = getUnUsedChannelNumber();
		if (k >= 0) {
			sap_sysname[k] = sysnam;
			sap_hostnamen[k] = sap_hostname;
			sap_mandant[k] = sap_mandant[iconNumber];
			sap_configured[k] = true;
			new XOMSLogon(sysnam + " " + sap_hostname + " " + k, k).exec();
			return k;
		}
		XOMSX.doLog("getChannelNumber: ConnectionPoolSize exceeded No Space for " + sap_hostname + " available\r\nPoolSize (MaxConnections) was " + XOMSServer.r3_MaxConnections + "\r\n");
		return k;
	}

	/**
	 * Synchronized on the class, like r3Connect and the permission methods. It returns 0 when the
	 * channel is not connected. rc carries the JCoException group, or -999999 for any other
	 * failure of the XMI logoff.
	 */
	public static synchronized int sapLogoff(short iconNumber, String user) {
		int rc = 0;
		if (!sap_connected[iconNumber])
			return rc;
		if (xmi_connected[iconNumber]) {
			try {
				JCoFunction function = getJCORepositoryFunction(iconNumber, "SXMI_LOGOFF");
				function.getImportParameterList().setValue("INTERFACE", "XOM");
				executeJCORepositoryFunction(iconNumber, function);
				// Ends the stateful session that xmiLogon began with JCoContext.begin.
				JCoContext.end(jcoDestinations[iconNumber]);
			} catch (JCoException je) {
				rc = je.getGroup();
				XOMSX.doLog("xmiLogoff: Host " + sap_hostnamen[iconNumber] + " / " + iconNumber + "\r\n" + je.getMessage());
			} catch (Exception ex) {
				XOMSX.doLog("xmiLogoff: Host " + sap_hostnamen[iconNumber] + " / " + iconNumber + "\r\n" + ex.toString());
				rc = -999999;
			}
			// On group 132 the method returns before clearing any flags, so the channel still
			// counts as connected. getTarget checks for this same code.
			if (rc == 132)
				return rc;
		}
		boolean found = false;
		String info = "#sapLogoff by " + user + " Channel: " + iconNumber + " SapHost: " + sap_hostnamen[iconNumber] + "," + sap_sysname[iconNumber];
		sap_connected[iconNumber] = false;
		xmi_connected[iconNumber] = false;
		if (jcoDestinations[iconNumber] != null) {
		}
		if (XOMSServer.r3report) {
			String s = sap_hostnamen[iconNumber];
			// Strips the '#' marker before the host name goes into the report text.
			if (s.charAt(0) == '#')
				s = s.substring(1);
			XOMSServer.appendSAPText("\nlogout SAP-Host: " + s);
		}
		// Only when no channel remains connected is r3Connected cleared. During exit, the device
		// and RMG lists are also emptied.
		for (short k = 0; k < XOMSServer.r3_MaxConnections; k++) {
			if (sap_connected[k]) {
				found = true;
				break;
			}
		}
		if (!found) {
			r3Connected = false;
			if (XOMSServer.exit) {
				r3Initialized = false;
				XOMSCom.getDeviceDAO().removeAllDevices();
				XOMSCom.getRMGDAO().clear();
			}
		}
		// sap_used is left unchanged here, so the counter still includes the slot just logged off.
		updateConnectionUsedCounters();
		XOMSX.doLog(info);
		return rc;
	}

	private static void updateConnectionUsedCounters() {
		short usedCounter = 0;
		for (short k = 0; k < XOMSServer.r3_MaxConnections; k++) {
			if (sap_used[k])
				usedCounter++;
		}
		// Publishes the number of allocated slots, not the number of connected ones.
		XOMSServer.r3_UsedConnects = usedCounter;
	}

	/**
	 * Adds three strings for every channel that is connected, reconnecting or carrying a '#'
	 * error: an identity line "sysname host M_client", a state text, and the error without '#'.
	 * Readers must consume the result in groups of three. With no such channel, the single message
	 * "No Sap-Connection exists!" is returned.
	 */
	public static String[] getConnectionInfo() {
		List<String> result = new ArrayList<String>();
		if (r3Initialized)
			for (short i = 0; i < XOMSServer.r3_MaxConnections; i++) {
				if (sap_connected[i] || sap_reconnect[i] || sap_error[i].startsWith("#")) {
					String sysName = new String(sap_sysname[i]);
					if (sysName.startsWith("UNKNOWN_")) {
						// A placeholder system name is replaced by the database name stored for
						// the channel, or kept if none is stored.
						sysName = XOMSConnectionStorage.getSapDataBaseName(i);
						if (sysName.equals(""))
							sysName = "UNKNOWN_" + i;
					}
					result.add(sysName + " " + sap_hostnamen[i] + " M_" + sap_mandant[i]);
					String connectionState;
					if (sap_connected[i]) {
						connectionState = "Connected" + (rfc_lock[i] ? " (in use by " + rfc_caller[i] + ")" : " (free)");
						// Only the first active, in-use RMG bound to this channel that is busy or
						// waiting adds a suffix.
						for (short z = 0; z < XOMSCom.getRMGDAO().getRmgSize(); z++) {
							if (XOMSCom.getRMGDAO().getGroupActiv(z) && XOMSCom.getRMGDAO().getGroupInUse(z)) {
								if (XOMSCom.getRMGDAO().getGroupIconn(z) == i && XOMSCom.getRMGDAO().getGroupBusy(z)) {
									connectionState = connectionState + ", busy by Rfc-Call";
									break;
								} else if (XOMSCom.getRMGDAO().getGroupIconn(z) == i && XOMSCom.getRMGDAO().getGroupWait(z)) {
									connectionState = connectionState + ", wait for Rfc-Call";
									break;
								}
							}
						}
					} else {
						connectionState = sap_reconnect[i] ? "Reconnecting in Progress" : "Not Connected";
					}
					result.add(connectionState);
					result.add(sap_error[i].startsWith("#") ? sap_error[i].substring(1) : sap_error[i]);
				}
			}
		if (result.isEmpty())
			result.add("No Sap-Connection exists!");
		return result.toArray(new String[] {});
	}

	/**
	 * Returns true at once if the channel is already connected. Otherwise it marks the slot used,
	 * splits the identity into host, system number and client, and tries the configured credential
	 * lists until one works or a non-credential error occurs.
	 */
	private static boolean sapLogon(short iconNumber, String sapIdent, boolean validate, String owner) {
		if (!r3Initialized) {
			r3Ini();
		}
		if (sap_connected[iconNumber])
			return true;
		else {
			sap_used[iconNumber] = true;
			String sapHostname = "";
			String sapMandant = "";
			String sapSysNo = "";
			String info1 = "";
			// User names and passwords are comma-separated lists. The appended comma makes each
			// entry, including the last, end in a comma.
			String logname = XOMSServer.sap_Username + ",";
			String logpassword = XOMSServer.sap_Userpassword + ",";
			String logn = "";
			String logp = "";
			int start = 0;
			int end = 0;
			int index = 0;
			String info = "R3logonFailure(INVALID_DATA): [" + sapIdent + "," + iconNumber + "," + owner + "]\r\n";
			try {
				// With an empty sapIdent, the stored "host_sysno" and client are reused. Otherwise
				// "myhost_00_100" yields stored host "myhost_00", client "100", host "myhost" and
				// system number "00".
				if (sapIdent.equals("")) {
					index = sap_hostnamen[iconNumber].indexOf("_");
					sapMandant = sap_mandant[iconNumber];
					sapHostname = sap_hostnamen[iconNumber].substring(0, index);
					sapSysNo = sap_hostnamen[iconNumber].substring(++index);
				} else {
					index = sapIdent.lastIndexOf("_");
					sap_hostnamen[iconNumber] = sapIdent.substring(0, index);
					sap_mandant[iconNumber] = sapIdent.substring(++index);
					index = sap_hostnamen[iconNumber].indexOf("_");
					sapMandant = sap_mandant[iconNumber];
					sapHostname = sap_hostnamen[iconNumber].substring(0, index);
					sapSysNo = sap_hostnamen[iconNumber].substring(++index);
				}
				// A leading zero is dropped only from numbers longer than two characters: "001"
				// becomes "01" and "00" stays "00".
				if (sapSysNo.charAt(0) == '0' && sapSysNo.length() > 2) {
					sapSysNo = sapSysNo.substring(1);
				}
				info = "sapLogon on [" + sapHostname + "," + sapSysNo + "," + sapMandant + "," + iconNumber + "," + owner + ",(" + (sap_sysname[iconNumber].startsWith("UNKNOWN") ? XOMSConnectionStorage.getSapDataBaseName(iconNumber) : sap_sysname[iconNumber]) + ")]\r\n";
				// end becomes the larger entry count of the two lists. For "u1,u2," and "p1," that
				// is 2.
				index = 0;
				for (int z = 0; z < logname.length(); z++)
					if (logname.charAt(z) == ',')
						index++;
				end = index;
				index = 0;
				for (int z = 0; z < logpassword.length(); z++)
					if (logpassword.charAt(z) == ',')
						index++;
				if (index > end)
					end = index;
			} catch (Exception e) {
				XOMSX.doLog(info + XOMSX.handle_exception(e));
				if (XOMSServer.r3report)
					XOMSServer.appendSAPText("\nlogin SAP-Host: " + sapHostname + "/ " + iconNumber + " /  failed! (Invalid DATA)");
				sap_cflag[iconNumber] = true;
				return false;
			}
			// Each pass takes the next entry from each list. Once a list is used up, indexOf
			// returns -1 and the previous entry is kept. With users u1,u2 and password p1, the
			// first try is u1/p1 and the second is u2/p1.
			while (true) {
				try {
					index = logname.indexOf(',');
					if (index > 0) {
						logn = logname.substring(0, index);
						logname = logname.substring(++index);
					}
					index = logpassword.indexOf(',');
					if (index > 0) {
						logp = logpassword.substring(0, index);
						logpassword = logpassword.substring(++index);
					}
					jcoDestinations[iconNumber] = null;
					// Flag 21 enables load balancing. is_rfclb then decides whether the rfc_lb
					// parameters apply to this user, client and host.
					if (XOMSServer.threadFlags[21]) // use Load-Balancing?
					{
						if (XOMSServer.is_rfclb(logn, logp, sap_mandant[iconNumber], sap_hostnamen[iconNumber])) {
							info1 = " LoadBalancing Client Connection used\r\n";
							sap_lb[iconNumber] = true;
							jcoDestinations[iconNumber] = destinationProvider.getDestination(XOMSServer.rfc_lb[5], XOMSServer.rfc_lb[6], XOMSServer.rfc_lb[7], XOMSServer.rfc_lb[1], XOMSServer.rfc_lb[2], XOMSServer.rfc_lb[3], XOMSServer.rfc_lb[4]);
						} else {
							info1 = ":Default Client Connection used\r\n";
							sap_lb[iconNumber] = false;
							jcoDestinations[iconNumber] = destinationProvider.getDestination(sapHostname, sapSysNo, sapMandant, logn, logp, XOMSServer.sap_Language);
						}
					} else {
						info1 = ":Default Client Connection used\r\n";
						sap_lb[iconNumber] = false;
						jcoDestinations[iconNumber] = destinationProvider.getDestination(sapHostname, sapSysNo, sapMandant, logn, logp, XOMSServer.sap_Language);
					}
					XOMSX.doLog("#" + info);
					// The connection flags are set only if creating the destination did not throw.
					sap_connected[iconNumber] = true;
					sap_reconnect[iconNumber] = false;
					r3Connected = true;
					if (XOMSServer.r3report)
						XOMSServer.appendSAPText("\nlogin SAP-Host: " + sapHostname + "/ " + iconNumber + " / done\n" + info1);
					if (validate) {
						new XOMSR3Validate(iconNumber).exec();
					}
				} catch (JCoException e) {
					sap_error[iconNumber] = e.getMessage();
					int a = e.getGroup();
					// Only groups 101 and 103 lead to another try, and only while more credential
					// entries remain; every other error ends the loop.
					if ((a == 103 || a == 101) && ++start < end)
						continue;
					StringBuffer sb = new StringBuffer("\nlogin SAP-Host: " + sapHostname + "/ " + iconNumber + " /  failed" + info1);
					if (a == 103 || a == 101) {
						sb.append(" (Invalid LogonData) ");
						sap_cflag[iconNumber] = true;
						// The '#' prefix keeps this error visible in getConnectionInfo after the
						// logon has failed.
						sap_error[iconNumber] = "#Invalid LogonData";
					}
					if (XOMSServer.r3report)
						XOMSServer.appendSAPText(sb.toString());
					XOMSX.doLog(info + info1 + e.toString());
				} catch (Exception ex) {
					XOMSX.doLog(info + info1 + XOMSX.handle_exception(ex));
					sap_error[iconNumber] = ex.getMessage();
					if (XOMSServer.r3report)
						XOMSServer.appendSAPText("\nlogin SAP-Host: " + sapHostname + "/ " + iconNumber + " /  failed\n" + info1);
				}
				// Every pass that does not continue reaches this point and returns. On failure,
				// the stored error is cut at its first newline.
				updateConnectionUsedCounters();
				if (sap_connected[iconNumber]) {
					XOMSX.doLog("#" + info + info1 + " *** Success ***");
					sap_error[iconNumber] = "";
				} else if ((index = sap_error[iconNumber].indexOf(10)) > 0) {
					sap_error[iconNumber] = sap_error[iconNumber].substring(0, index);
				}
				return sap_connected[iconNumber];
			}
		}
	}

	public static boolean groupsConfig(boolean newstatus, short iconNumber) {
		return groupsConfig(newstatus, iconNumber, false);
	}

	/**
	 * When doBroadcast is set, refresh commands go to the other hosts first. Work happens only
	 * with an open XMI session and while the server is not exiting. The system name comes from the
	 * OMSFLAGS export parameter, and an empty one aborts the configuration. Each REPLY_GROUPS row
	 * updates or adds an RMG, and the smallest RETRYIV is tracked in rtime, which starts at 999.
	 */
	public static boolean groupsConfig(boolean newstatus, short iconNumber, boolean doBroadcast) {
		short rtime = 999;
		boolean found = false;
		String info = "R3groupsconfig:  Host " + sap_hostnamen[iconNumber] + " / " + iconNumber + "\r\n";
		if (doBroadcast) {
			XOMSX.doLog("# running RMG-reconfiguration with broadcast");
			do_refresh(iconNumber, "groupsconfig");
		} else
			XOMSX.doLog("# running RMG-reconfiguration without broadcast");
		if (xmi_connected[iconNumber] && !XOMSServer.exit) {
			try {
				JCoFunction function = getJCORepositoryFunction(iconNumber, "SXMI_XOM_RMGS_QUERY");
				function.getImportParameterList().setValue("ROMS", XOMSServer.omsname);
				executeJCORepositoryFunction(iconNumber, function);
				JCoTable tabell = function.getTableParameterList().getTable("REPLY_GROUPS");
				int rowcount = tabell.getNumRows();
				String omsFlag = function.getExportParameterList().getString("OMSFLAGS");
				String sysnam;
				String[] sapIdents = { "", "", "" };
				try {
					sapIdents = XOMSUtil.parseSapName(omsFlag.trim());
				} catch (Exception e) {
					XOMSX.doLog("Xomsconfig: parseSapName *Failed*\r\nWrong Syntax for Parameter &e4: [" + omsFlag.trim() + "]\r\n" + e.toString());
				}
				sysnam = sapIdents[1];
				if (sysnam.equals(""))
					throw new Exception("Cannot configure RmgGroup(s)\r\nParameter OMSFLAGS <" + omsFlag + "> is invalid!");
				if (!sapIdents[2].equals("")) {
					sap_mandant[iconNumber] = sapIdents[2];
				}
				if (newstatus && XOMSServer.r3report)
					XOMSServer.appendSAPText("\nGroupsConfigNewStatus: " + sap_hostnamen[iconNumber]);
				// The search runs before this channel's own name is assigned. An XOMSConfigWatch
				// thread therefore starts only when no used slot in the run from 0 already carries
				// this system name.
				for (short i = 0; i < XOMSServer.r3_MaxConnections; i++) {
					if (!sap_used[i]) {
						break;
					}
					if (sap_sysname[i].equals(sysnam)) {
						found = true;
						break;
					}
				}
				sap_sysname[iconNumber] = sysnam;
				if (!found) {
					XOMSConfigWatch otw = new XOMSConfigWatch(sysnam);
					otw.setName("xomsconfigwatch_" + sysnam);
					otw.start();
				}
				XOMSCom.getRMGDAO().register(sysnam);
				int size = XOMSCom.getRMGDAO().size();
				for (int i = 0; i < rowcount; i++) {
					tabell.setRow(i);
					String rmgId = tabell.getString("RMGID");
					String r3_cbtarget = tabell.getString("CALLBTRGT");
					// The first two characters of R3FLAGS form the level, and its second character
					// is parsed as the group's numeric level.
					String reportlevel = tabell.getString("R3FLAGS").substring(0, 2);
					// Rows that fail checkTarget are still read, but they neither update an RMG
					// nor create one.
					boolean valid = checkTarget(sysnam, rmgId, r3_cbtarget, iconNumber);
					String[] sapIdent = { "", "", "" };
					try {
						sapIdent = XOMSUtil.parseSapName(r3_cbtarget);
					} catch (Exception e) {
						XOMSX.doLog("Xomsconfig: parseSapName *Failed*\r\nWrong Syntax for Parameter &e4: [" + r3_cbtarget + "]\r\n" + e.toString());
					}
					// A non-numeric interval field throws NumberFormatException. The generic catch
					// handles it, so the whole configuration returns false.
					short retryiv = Short.parseShort(tabell.getString("RETRYIV"));
					short jcallbiv = Short.parseShort(tabell.getString("JCALLBIV"));
					short jcallback_amount = Short.parseShort(tabell.getString("JCALLBAMNT"));
					short dcallbiv = Short.parseShort(tabell.getString("DCALLBIV"));
					short dcallback_amount = Short.parseShort(tabell.getString("DCALLBAMNT"));
					if (retryiv < rtime) {
						rtime = retryiv;
					}
					found = false;
					for (int k = 0; k < size; k++) {
						RMG rm = XOMSCom.getRMGDAO().get(k);
						if (rm.getRmgName().equals(rmgId)) {
							rm.setChecked(true);
							found = true;
							if (valid) {
								rm.setRmglevel(reportlevel);
								XOMSCom.getRMGDAO().setGroupLevel(rm.getActiveNumber(), Byte.parseByte(reportlevel.substring(1, 2)));
								rm.setRetryiv(retryiv);
								rm.setJcallbiv(jcallbiv);
								rm.setJcallbackAmount(jcallback_amount);
								rm.setDcallbiv(dcallbiv);
								rm.setDcallbackAmount(dcallback_amount);
								// A changed callback target moves the RMG to the channel for the
								// new host, which may start a logon there, and then restarts the
								// group.
								if (!rm.getR3CBTarget().equals(r3_cbtarget)) {
									rm.setR3CBTarget(r3_cbtarget);
									rm.setChannel(getChannelNumber(sapIdent[0], sysnam, iconNumber));
									new RMGRestart(rm).exec();
								}
							}
							break;
						}
					}
					if (!found && valid) {
						XOMSCom.getRMGDAO().add(new RMG(reportlevel, jcallback_amount, jcallbiv, dcallback_amount, dcallbiv, retryiv, rmgId, r3_cbtarget, getChannelNumber(sapIdent[0], sysnam, iconNumber), sysnam));
					}
				}
				// The RECONFIG value and the smallest retry interval are applied to every used
				// channel of the same system, not only to this one.
				short ctime = Short.parseShort(function.getExportParameterList().getString("RECONFIG"));
				for (short z = 0; z < XOMSServer.r3_MaxConnections; z++) {
					if (!sap_used[z])
						break;
					if (sysnam.equals(sap_sysname[z])) {
						retry_time[z] = rtime;
						reconfig_time[z] = ctime;
					}
				}
				rtime = 999;
				XOMSCom.getRMGDAO().register();
				// Stores the connection data only after all rows have been processed without
				// error.
				new XOMSConnectionStorage(omsFlag, sysnam, true).storeConnections();
				return true;
			} catch (AbapException a) {
				XOMSX.doLog(info + a.toString());
				if (XOMSServer.r3report)
					XOMSServer.appendSAPText("\nConfiguration on SAP-Host " + sap_hostnamen[iconNumber] + " *Failed*");
				// An unknown ROMS name is recorded as a '#' error so getConnectionInfo keeps
				// showing it.
				if (a.toString().endsWith("ROMS_UNKNOWN")) {
					sap_cflag[iconNumber] = true;
					sap_error[iconNumber] = "#ROMS: " + XOMSServer.omsname + " Unknown!";
					XOMSServer.appendSAPText(" ROMS: " + XOMSServer.omsname + " Unknown!");
				}
			} catch (JCoException e) {
				XOMSX.doLog(info + e.getMessage());
				if (XOMSServer.r3report)
					XOMSServer.appendSAPText("\nConfiguration on SAP-Host " + sap_hostnamen[iconNumber] + " *Failed*");
			} catch (Exception ex) {
				XOMSX.doLog(info + ex.getMessage());
				if (XOMSServer.r3report)
					XOMSServer.appendSAPText("\nConfiguration on SAP-Host " + sap_hostnamen[iconNumber] + " *Failed*");
			}
		}
		return false;
	}

	public static boolean devicesConfig(boolean newstatus, short iconn_number) {
		return devicesConfig(newstatus, iconn_number, false);
	}

	/**
	 * Queries the destination list for this server's ROMS name and merges it into the device list
	 * of this channel's system. It returns true only when the query and the merge complete.
	 */
	public static boolean devicesConfig(boolean newstatus, short iconn_number, boolean doBroadcast) {
		int rowcount = 0;
		if (doBroadcast) {
			XOMSX.doLog("# running RMG-reconfiguration with broadcast");
			do_refresh(iconn_number, "devicesconfig");
		} else
			XOMSX.doLog("# running RMG-reconfiguration without broadcast");
		if (xmi_connected[iconn_number] && !XOMSServer.exit) {
			String info = "R3devicesconfig: Host " + sap_hostnamen[iconn_number] + " / " + iconn_number + "\r\n";
			try {
				JCoFunction function = getJCORepositoryFunction(iconn_number, "SXMI_XOM_DEVICES_QUERY");
				function.getImportParameterList().setValue("ROMS", XOMSServer.omsname);
				executeJCORepositoryFunction(iconn_number, function);
				JCoTable tabell = function.getTableParameterList().getTable("DESTINATIONS");
				rowcount = tabell.getNumRows();
				if (newstatus && XOMSServer.r3report)
					XOMSServer.appendSAPText("\nDevicesConfigNewStatus: " + sap_hostnamen[iconn_number]);
				int size = XOMSCom.getDeviceDAO().getDevices().size();
				// Walking backwards keeps the remaining indices stable while devices are removed.
				// Devices of this system that were not confirmed since the last pass are dropped
				// and the rest are unmarked. A printer missing from SAP's reply is therefore
				// removed on the following call.
				for (int i = size; i > 0; i--) {
					XOMSDevice de = XOMSCom.getDeviceDAO().getDevices().get(i - 1);
					if (de.getSysname().equals(sap_sysname[iconn_number])) {
						if (!de.isChecked()) {
							XOMSCom.getDeviceDAO().removeDevice(i - 1);
						} else if (de.getSysname().equals(sap_sysname[iconn_number])) {
							de.setChecked(false);
						}
					}
				}
				for (int k = 0; k < rowcount; k++) {
					tabell.setRow(k);
					String loms_drucker = tabell.getString("DEST");
					String rmgId = tabell.getString("RMGID");
					boolean found = false;
					// Devices are matched by printer name alone, whatever their system name, and a
					// match gets the row's RMG id and index.
					for (XOMSDevice next : XOMSCom.getDeviceDAO().getDevices()) {
						if (next.getHostPrinter().compareTo(loms_drucker) != 0)
							continue;
						next.setChecked(true);
						next.setRmgid(rmgId);
						next.setRmgNum(XOMSCom.getRMGDAO().getLomsIndex(rmgId));
						found = true;
						break;
					}
					if (!found) {
						XOMSCom.getDeviceDAO().addDevice(new XOMSDevice(loms_drucker, rmgId, sap_sysname[iconn_number], XOMSCom.getRMGDAO().getLomsIndex(rmgId)));
					}
				}
				return true;
			} catch (JCoException e) {
				XOMSX.doLog(info + e.toString());
				if (XOMSServer.r3report)
					XOMSServer.appendSAPText("\nConfiguration on SAP-Host " + sap_hostnamen[iconn_number] + " *Failed*");
			} catch (Exception ex) {
				XOMSX.doLog(info + XOMSX.handle_exception(ex));
				if (XOMSServer.r3report)
					XOMSServer.appendSAPText("\nConfiguration on SAP-Host " + sap_hostnamen[iconn_number] + " *Failed*");
			}
			return false;
		}
		return false;
	}

	/**
	 * With r3Check set and a channel above 0, the client suffix is stripped and an existing
	 * channel for the same "host_sysno" is looked for. If it is another channel, true is returned
	 * without a logon. Otherwise a fresh slot from getUnUsedChannelNumber replaces the given
	 * number. Channel 0 is never moved.
	 */
	public static synchronized boolean r3Connect(short iconNumber, String sapIdent, boolean r3Validate, boolean r3Check, String owner) {
		if (iconNumber > 0 && r3Check) {
			short channel = getChannel(sapIdent.substring(0, sapIdent.lastIndexOf('_')));
			if (channel != -1 && channel != iconNumber) {
				return true;
			}
			iconNumber = getUnUsedChannelNumber();
		}
		if (!sapLogon(iconNumber, sapIdent, r3Validate, owner))
			return false;
		// An XMI logon failure is only logged here, and the missing session then makes both
		// configuration steps return false.
		if (!xmi_connected[iconNumber])
			xmiLogon(iconNumber);
		if (!sap_configured[iconNumber]) {
			// Both steps must succeed. Short-circuiting skips devicesConfig when groupsConfig
			// fails, and either failure logs the channel off.
			if (groupsConfig(false, iconNumber, false) && devicesConfig(false, iconNumber, false)) {
				sap_configured[iconNumber] = true;
			} else {
				sapLogoff(iconNumber, "XomsConfig.r3Connect");
			}
		}
		return sap_configured[iconNumber];
	}

	/**
	 * The version lookup runs once per channel. The default is stored before the query, so a
	 * failed query still leaves "0.1" and suppresses later lookups. JCoContext.begin makes
	 * SXMI_LOGON and later calls share one stateful session until sapLogoff ends it.
	 */
	private static void xmiLogon(short iconNumber) {
		try {
			if (xom_version[iconNumber].equals("")) {
				xom_version[iconNumber] = XMI_DEFAULT_VERSION;
				JCoFunction function = getJCORepositoryFunction(iconNumber, "SXMI_VERSIONS_GET");
				function.getImportParameterList().setValue("INTERFACE", "XOM");
				executeJCORepositoryFunction(iconNumber, function);
				JCoTable tabell = function.getTableParameterList().getTable("VERSIONS");
				int size = tabell.getNumRows();
				for (int i = 0; i < size; i++) {
					tabell.setRow(i);
					if (tabell.getString("INTERFACE").compareTo("XOM") == 0) {
						xom_version[iconNumber] = tabell.getString("VERSION");
						break;
					}
				}
			}
			JCoContext.begin(jcoDestinations[iconNumber]);
			JCoFunction function = getJCORepositoryFunction(iconNumber, "SXMI_LOGON");
			JCoParameterList input = function.getImportParameterList();
			input.setValue("INTERFACE", "XOM");
			input.setValue("EXTCOMPANY", "ExampleVendor");
			input.setValue("EXTPRODUCT", "OmsSpooler V2.00");
			input.setValue("VERSION", xom_version[iconNumber]);
			executeJCORepositoryFunction(iconNumber, function);
			xmi_connected[iconNumber] = true;
		} catch (Exception ex) {
			String sub = XOMSX.handle_exception(ex);
			String info = "XmiLogon: Host " + sap_hostnamen[iconNumber] + " / " + iconNumber + " *Failed*\r\n";
			XOMSX.doLog(info + "InterfaceVersion: " + xom_version[iconNumber] + "\r\n" + sub);
		}
	}

	/**
	 * Polls XOMSServer.is_starting once a second, for about 30 seconds at most, and logs a warning
	 * if startup has not finished. The thread count is lowered only for the pooled variant that
	 * r3Logon starts with aCountThread true.
	 */
	private static Runnable getStartWatcher(final boolean aCountThread) {
		return new Runnable() {
			@Override
			public void run() {
				boolean starting = true;
				for (short k = 0; k < 30; k++) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					if (!XOMSServer.is_starting) {
						starting = false;
						break;
					}
				}
				if (starting)
					XOMSX.doLog("Start-Watcher:\r\n*Warning* Sap-Logon Procedure not complete!");
				if (aCountThread)
					XOMSX.increaseThreadAmount(-1);
			}
		};
	}

	/**
	 * Expects r3_Connections hosts, each ending in '\n'. After a host may come override entries
	 * ending in '\r': "_N.." sets the system number and any other two-character prefix sets the
	 * client. For "hostA\n_N01\r_M200\rhostB\n", the first entry connects as "hostA_01_200" and
	 * the second as hostB with the XOMSServer defaults.
	 */
	public static void r3Logon(String sapHostNamen) {
		if (XOMSX.isFullThreadPool()) {
			new Thread(getStartWatcher(false)).start();
		} else {
			XOMSX.executeRunnable(getStartWatcher(true), "Start-Watcher");
		}
		int x = 0;
		int y = 0;
		int et = 0;
		String sapnamen = "";
		for (short k = 0; k < XOMSServer.r3_Connections; k++) {
			y = sapHostNamen.indexOf(10, x);
			sapnamen = sapHostNamen.substring(x, y++);
			String sapSysNo = new String(XOMSServer.sap_SystemNo);
			String sapMandant = new String(XOMSServer.sap_Mandant);
			x = y;
			if ((et = sapHostNamen.indexOf(13, x)) > 0) {
				y = sapHostNamen.indexOf(10, x);
				// Overrides are read only when the next '\r' comes before the next '\n', so a
				// carriage return belonging to a later host is ignored.
				if (y < 0 || y > et) {
					do {
						String sub = sapHostNamen.substring(x, et++);
						if (sub.startsWith("_N"))
							sapSysNo = sub.substring(2);
						else
							sapMandant = sub.substring(2);
						x = et;
						et = sapHostNamen.indexOf(13, et);
					} while (et > 0 && (et < y || y < 0));
				}
			}
			// A failed connection starts a background XOMSReconnection on the channel found for
			// "host_sysno".
			if (!r3Connect(k, sapnamen + "_" + sapSysNo + "_" + sapMandant, true, true, "r3Logon")) {
				XOMSReconnection or = new XOMSReconnection(getChannel(sapnamen + "_" + sapSysNo), true, "XOMSServer");
				or.setName("xomsreconnection_" + k);
				or.start();
			}
		}
	}

	/**
	 * With serial RFC calls, every request maps to channel 0. A free lock is taken and a rising
	 * ticket number returned, while a held lock gives -1, even for the owner already holding it.
	 */
	public synchronized static int getPermission(short channel, String owner) {
		if (XOMSServer.srfc_call) {
			channel = 0; // serial RFC calls share channel 0
		}
		if (!rfc_lock[channel]) {
			rfc_lock[channel] = true;
			rfc_caller[channel] = owner;
			return ++cbcounter;
		}
		return -1;
	}

	/**
	 * Clears the lock whoever holds it and records the releasing owner as the last caller.
	 */
	public synchronized static void releasePermission(short channel, String owner) {
		if (XOMSServer.srfc_call) {
			channel = 0; // serial RFC calls share channel 0
		}
		rfc_caller[channel] = owner;
		rfc_lock[channel] = false;
	}

	/**
	 * Marks the channel as reconnecting, logs it off and starts a background reconnection, unless
	 * a reconnect is already under way. A 132 result from the logoff undoes the mark and returns
	 * -9999. The watcher owner reconnects this channel directly. Other owners try each connected
	 * channel of the same system with a JobCallBack, waiting up to rfc_timeout, and at least 5
	 * thread log entries count as success.
	 */
	public static short getTarget(short iconNumber, String rmgname, String ownr, short rmgnum, boolean empty) {
		if (!sap_reconnect[iconNumber]) {
			sap_reconnect[iconNumber] = true;
			int rc = sapLogoff(iconNumber, ownr + "GetNewTarget0");
			if (rc == 132) {
				sap_reconnect[iconNumber] = false;
				return -9999;
			}
			XOMSReconnection or = new XOMSReconnection(iconNumber, false, ownr + "GetNewTarget1");
			or.setName("xomsreconnection_" + iconNumber);
			or.start();
		}
		if (ownr.equals("XomsConfigWatch")) {
			XOMSReconnection.connect(iconNumber);
			return iconNumber;
		}
		boolean redirected = false;
		for (short k = 0; k < XOMSServer.r3_MaxConnections; k++) {
			if (iconNumber != k && sap_connected[k] && sap_sysname[iconNumber].equals(sap_sysname[k])) {
				JobCallBack cbx = new JobCallBack(ownr + "GetNewTarget2", rmgname, k, rmgnum, false, empty);
				cbx.exec();
				cbx.waitThreadLog(rfc_timeout);
				if (cbx.getThreadLogCount() >= 5) {
					iconNumber = k;
					redirected = true;
					break;
				}
			}
		}
		// Next come idle, used slots of the same system, which are connected without the
		// relocation check. A slot whose callback fails is logged off again, and the original
		// channel is returned if nothing succeeds.
		if (!redirected)
			for (short k = 0; k < XOMSServer.r3_MaxConnections; k++) {
				if (!sap_reconnect[k] && !sap_connected[k] && sap_used[k] && sap_sysname[iconNumber].equals(sap_sysname[k]) && r3Connect(k, "", false, false, "getTarget")) {
					JobCallBack cbx = new JobCallBack(ownr + "GetNewTarget3", rmgname, k, rmgnum, false, empty);
					cbx.exec();
					cbx.waitThreadLog(rfc_timeout);
					if (cbx.getThreadLogCount() >= 5) {
						iconNumber = k;
						// With the empty flag set, the helper channel is logged off again even
						// though the callback succeeded.
						if (empty) {
							sapLogoff(k, ownr + "GetNewTarget5");
						}
						return iconNumber;
					}
					sapLogoff(k, ownr + "GetNewTarget4");
				}
			}
		return iconNumber;
	}

	/**
	 * Valid only when the callback target's database name equals sysnam and the RMG id contains
	 * sysnam starting at its second character. For sysnam "PRD", "XPRD01" passes and "PRD01"
	 * fails.
	 */
	private static boolean checkTarget(String sysnam, String rmg, String cbtarget, short iconNumber) {
		String[] sapIdents = { "", "", "" };
		try {
			sapIdents = XOMSUtil.parseSapName(cbtarget);
		} catch (Exception e) {
			XOMSX.doLog("Xomsconfig: parseSapName *Failed*\r\nWrong Syntax for Parameter &e4: [" + cbtarget + "]\r\n" + e.toString());
		}
		String dbname = sapIdents[1];
		boolean db = dbname.equals(sysnam);
		boolean sy = rmg.regionMatches(1, sysnam, 0, sysnam.length());
		if (db && sy) {
			return true;
		}
		StringQueue sq = new StringQueue("Invalid RmgGroup: " + rmg + " (LOMS)\r\n");
		if (!db) {
			sq.append("CallbackTarget: " + cbtarget + " ");
			// When the parsed database name equals the whole target string, the target is reported
			// as badly formatted rather than as belonging to another database.
			if (dbname.equals(cbtarget)) {
				sq.append("is not an valid Format!\r\n");
			} else {
				sq.append("\r\nThis System has a different DataBaseName! (" + sysnam + " was expected!)\r\n");
			}
		}
		if (!sy) {
			sq.append("RmgGroup: " + rmg + " has a different DataBaseName! (" + sysnam + " was expected!)\r\n");
		}
		sq.append("SourceHost is System: " + sap_hostnamen[iconNumber] + ", DataBase: " + sap_sysname[iconNumber] + ", Channel: " + iconNumber + "\r\n");
		sq.append("Unable to create or update this RmgGroup. (LomsData ignored!)");
		XOMSX.doLog(sq.toString());
		return false;
	}

	/**
	 * Builds a "-refresh" command carrying this server's name and address, the channel's host and
	 * system, and the calling function's name. It goes to each OMS host in order until the first
	 * unused slot, skipping hosts for which checkaddress is not negative, and also to the master
	 * user when one is set.
	 */
	private static void do_refresh(short iconn, String function) {
		String[] refresh = { XOMSServer.servername + "," + XOMSServer.thishostaddress, "-refresh", sap_hostnamen[iconn], sap_sysname[iconn], function };
		for (short i = 0; i < XOMSGetCommand.getOmshost_amount(); i++) {
			if (!XOMSGetCommand.oms_used[i])
				break;
			if (XOMSServer.checkaddress(XOMSGetCommand.getOmsHost(i)) < 0) {
				new XOMSCommand(refresh, (short) -1, XOMSGetCommand.getOmsHost(i), -1L).exec();
			}
		}
		if (!m_user.equals(""))
			new XOMSCommand(refresh, (short) -1, m_user, -1L).exec();
	}

	public static void setMasterUser(String aMasterUser) {
		m_user = aMasterUser;
	}

	/**
	 * Requires sapLogon to have set a destination for this channel first.
	 */
	public static JCoFunction getJCORepositoryFunction(int aConnection, String aTemplate) throws JCoException {
		return jcoDestinations[aConnection].getRepository().getFunctionTemplate(aTemplate).getFunction();
	}

	/**
	 * Exceptions reach the caller, so a failed call leaves only the first debug line in the log.
	 */
	public static void executeJCORepositoryFunction(int aConnection, JCoFunction aFunction) throws JCoException {
		log.debug("trying to execute function '" + aFunction.getName() + "' on channel '" + aConnection + "' by thread " + Thread.currentThread().getName());
		aFunction.execute(jcoDestinations[aConnection]);
		log.debug("executed successfully function '" + aFunction.getName() + "' on channel '" + aConnection + "' by thread " + Thread.currentThread().getName());
	}

	public static boolean isR3Connected() {
		return r3Connected;
	}

	/**
	 * Returns the owner recorded by the latest getPermission or releasePermission on this channel.
	 */
	public static String getRfcCaller(short aIconNumber) {
		return rfc_caller[aIconNumber];
	}

}
