/*
 * Keeps the SAP host list file sap_server.cfg in the configuration directory. The static
 * getSapConnections reads the file into a class-wide array of entries and returns an encoded host
 * list. An instance rewrites the file for one system name: it keeps the other systems' lines and,
 * when add is set, appends fresh lines built from XOMSConfig. getSapDataBaseName searches that
 * static array, so it finds nothing until getSapConnections has filled it.
 */
package com.lh.xom;

import com.lh.xom.queue.StringQueue;
import com.lh.xom.util.XOMSUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class XOMSConnectionStorage {

	private static final String SAP_SERVER_CFG = XOMSServer.cfgpath +  File.separator + "sap_server.cfg";

	/**
	 * Raw entry lines kept by the last getSapConnections call; only the first sapVisitorsLength
	 * slots are valid.
	 */
	private static String[] sapVisitors;

	private static short sapVisitorsLength;
	
	private final String visitor;
	
	private final String sysname;
	
	private final boolean add;

	public XOMSConnectionStorage(String aVisitor, String aSysname, boolean aAdd) {
		visitor = aVisitor;
		sysname = aSysname;
		add = aAdd;
	}

	/**
	 * The whole file is replaced: a comment header naming the visitor, the sorted lines of all
	 * other systems, then this system's current slots.
	 */
	public void storeConnections() {
		StringQueue sb = new StringQueue(";\r\n;SapHostList\r\n;last updated at " + XOMSX.date(false) + "  from: " + visitor + "\r\n;\r\n");
        sb.append(getSapVisitors());
        sb.append(";\r\n");
		/* Now create new Entries */
        if (add) {
            for (short k=0; k < XOMSServer.r3_MaxConnections; k++) {
                // The first unused slot ends the scan, so used slots are expected to sit together
                // from index zero.
                if (!XOMSConfig.sap_used[k])  break;
                if (XOMSConfig.sap_sysname[k].equals(sysname)) {
                    sb.append(sysname + " " + XOMSConfig.sap_hostnamen[k] + " M_" + XOMSConfig.sap_mandant[k] + "\r\n");
                }
            }
        }
        store(sb);
	}
	
	public static String getSapConnections() {
        
	       /* readSapBelegung */
        sapVisitors = new String[XOMSServer.r3_MaxConnections];
        // Array and count are reset on every call, but XOMSServer.r3_Connections is only
        // incremented below, never reset here.
        sapVisitorsLength = 0;
        RandomAccessFile raf = null;
        StringQueue sq = null;
        StringQueue sb = new StringQueue(256);
        boolean success = false;
        try {
            raf = new RandomAccessFile(SAP_SERVER_CFG, "r");
            int len = (int) raf.length();
            sq = new StringQueue(len);
            raf.readFully(sq.getBytes());
            sq.setLength();
            success = true;
        } catch (Exception e) {
            XOMSX.doLog("XomsRegister.getSapConnections Error reading File: " + SAP_SERVER_CFG + "\r\n" + e.getMessage());
        } finally {
            if (raf != null)
                try {
                    raf.close();
                } catch (Exception e) {
                }
        }
        if (success) {
            while (sq.hasNext()) {
                String str = sq.getNext('\n').trim();
                // Lines starting with ';' are comments; lines shorter than five characters are
                // ignored.
                if (!str.startsWith(";") && str.length() >= 5) {
                    String[] sapIdent = new String[] { "", "", "" };
                    try {
                        sapIdent = XOMSUtil.parseSapName(str);
                    } catch (Exception e) {
                        XOMSX.doLog("Xomsconfig: parseSapName *Failed*\r\nWrong Syntax for Parameter &e4: [" + str + "]\r\n" + e.toString());
                    }
                    // If parseSapName throws, sapIdent keeps its empty strings, no '_' is found
                    // and the line is skipped. For a first token "abc_01" the host becomes "abc"
                    // and sysno "01".
                    int i = sapIdent[0].indexOf('_');
                    if (i < 0) {
                        /* entry without host_sysno is skipped */
                        XOMSX.doLog("XomsRegister Create SAP HostlistEntry *Failed*\r\nEntry: <" + str + ">  is skipped.\r\n");
                        continue;
                    }
                    String host = sapIdent[0].substring(0, i);
                    String sysno = sapIdent[0].substring(++i);
                    // Entries beyond r3_MaxConnections are not stored in the array but are still
                    // encoded and counted.
                    if (sapVisitorsLength < XOMSServer.r3_MaxConnections) {
                        sapVisitors[sapVisitorsLength++] = str;
                    }
                    // Each entry is encoded as host, "\n_N" plus sysno, "\r_M" plus the third
                    // parsed field, then "\r".
                    sb.append(host + "\n_N" + sysno + "\r_M" + sapIdent[2] + "\r");
                    XOMSServer.r3_Connections++;
                }
            }
            
        }
        return sb.toString();
	  
	}

	private String getSapVisitors() {
		StringQueue sq = new StringQueue(128);
		synchronized(this) {
			try {
				Set<String> ts = new TreeSet<String>();
				RandomAccessFile raf = new RandomAccessFile(SAP_SERVER_CFG, "r");
				long len = raf.length();
				while (raf.getFilePointer() < len) {
					String str = raf.readLine().trim();
					// Lines of the instance's own system are dropped by a case-sensitive prefix
					// test; the TreeSet sorts the uppercased rest and removes duplicates.
					if (!str.startsWith(";") && str.length() >= 5 && !str.startsWith(sysname))
						ts.add(str.toUpperCase() + "\r\n");
				}
				Iterator<String> it = ts.iterator();
				while(it.hasNext()) {
					sq.append(it.next());
				}
				raf.close();
			} catch (FileNotFoundException ef) {
				XOMSX.doLog("#XomsRegister.verify: File sap_server.cfg not found!");
			} catch (Exception e) {
				XOMSX.doLog("XomsRegister.verify: Error checking sap_server.cfg!" + XOMSX.handle_exception(e));
			}
		}
		return sq.toString();
	}
	
	private void store(StringQueue sb) {
        synchronized(this) {
        	FileOutputStream fos = null;
        	try {
        		// Opening the stream truncates the file, so a failed write can leave it empty or
        		// partial.
        		fos = new FileOutputStream(SAP_SERVER_CFG);
        		fos.write(sb.getBytes(), 0, sb.length());
        		fos.close();
        	} catch (Exception e) {
        		XOMSX.doLog("XomsRegister: Fileupdate *Failed*\r\n" + 
        				e.getMessage());
        	} finally {
        		if (fos != null) try {fos.close();} catch (Throwable e) {}
        	}
        }
	}

	/**
	 * Returns the DataBase name of the sap system, which is found for the provided index
	 * @param iconNumber the index, of which sap system informations are needed. 
	 * @return DataBase name
	 */
	public static String  getSapDataBaseName(short iconNumber) {
		
		try {
			for (short k=0; k < sapVisitorsLength; k++) {	
				int space = sapVisitors[k].indexOf(' ');
				// Compares the text after the first space with the channel's host name as a
				// prefix; with no space, space is -1 and matching starts at index 0. Any
				// exception, such as a bad index, yields "".
				if (sapVisitors[k].regionMatches(space+1, XOMSConfig.sap_hostnamen[iconNumber], 0, 
						 XOMSConfig.sap_hostnamen[iconNumber].length())) {
					return sapVisitors[k].substring(0, space);
				}
			}
			return "";
		} catch (Exception e) {
			return "";
		}
		
	}
	
}
