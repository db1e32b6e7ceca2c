/*
 * Tracing helpers for the client: timestamped lines appended to the configured trace file,
 * exception stack traces, and task-exit notices sent by UDP when the configuration asks to send.
 * It also has file-name, hex and MD5 helpers. The writeTrace overloads layer up: checks against
 * the configuration's debug level decide whether a message is traced. Only the (configuration,
 * message) overload writes to the file, and only when sending is off. Every call also logs through
 * commons-logging regardless of level.
 */
package com.lh.xom.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XOMSClientUtil {
	
	private static Log log = LogFactory.getLog(XOMSClientUtil.class);
	
	private static final String DATE_SEPARATOR = ".";
	
	/**
	 * The packet goes to the command port plus two, e.g. 4000 sends to 4002; the message uses the
	 * platform default charset and any failure is swallowed.
	 */
	public static void sendMessage(String aAddress, int aCommandPort, String aMessage) {
		log.info("sending message to xoms-server["+aAddress+":"+aCommandPort+"(+2) "+aMessage+"]");
		try {
			DatagramSocket dsocket = new DatagramSocket();
			InetAddress address = InetAddress.getByName(aAddress);
			byte[] data = aMessage.getBytes();
			DatagramPacket packet = new DatagramPacket(data, data.length, address, aCommandPort+2);
			dsocket.send(packet);
			dsocket.close();
		}catch (Exception e) {
		}
	}
	
	/**
	 * x counts backslashes already inserted, shifting each later index: "a b c" has spaces at 1
	 * and 3, inserted at 1 and then 4, giving "a\ b\ c".
	 */
	public static String escapeSpaces(String aState) {
		int z=0;
		int k=0;
		int x=0;
		StringBuffer sbr=new StringBuffer(aState);
		while((z=aState.indexOf(" ",k))>=0){
			sbr.insert(z+x,"\\");
			k=z+1;
			x++;
		}
		return sbr.toString();
	}	

	/**
	 * Renders the stack trace as a bracketed block; a leading "java." is dropped, so
	 * "java.io.IOException" reads "io.IOException".
	 */
	private static String getExceptionTrace(Exception e) {
		
		ByteArrayOutputStream bis = new ByteArrayOutputStream(512);
		PrintStream s = new PrintStream(bis);
		e.printStackTrace(s);
		String sub = bis.toString();
		try{
			bis.close();
		}catch (Exception e1){
		}
		s.close();
		if (sub.startsWith("java.")){
			sub = sub.substring(5);
		}
		StringBuffer temp = new StringBuffer();
		temp.append("\r\n[\r\n4X: InternalExceptionTraceLog\r\n");
		// keep line breaks, drop all other control characters
		for (int k=0; k < sub.length() ;k++){
			char c=sub.charAt(k);
			if ((c=='\n')||(c=='\r')||(c>(char) 31)) temp.append(c);
		}
		temp.append("]");
		return temp.toString();
	}

	public static void writeTrace(
			XOMSClientDebugConfiguration aDebugConfiguration, 
			int aLog, 
			String aMessage, 
			boolean taskExit, 
			Exception e,
			String aAddress, 
			int aCommandPort) {
		// The exception trace is written first (level 4 or more), then the message only when the
		// level reaches aLog, as a task exit if requested.
		log.error(aMessage,e);
		if (aDebugConfiguration!=null) {
			writeTrace(aDebugConfiguration, e);
			if (aDebugConfiguration.getDebugLevel() >= aLog) {
				if (taskExit) writeTraceTaskExit(aDebugConfiguration, aMessage,aAddress,aCommandPort);
				else writeTrace(aDebugConfiguration, aMessage);
			}          	
		}
	}
    
	public static void writeTrace(XOMSClientDebugConfiguration aDebugConfiguration, Exception e) {
		log.error(e);
		if ((aDebugConfiguration!=null)
			&&(aDebugConfiguration.getDebugLevel()>=4)) 
				writeTrace(aDebugConfiguration, getExceptionTrace(e)); 
	}

	public static void writeTrace(XOMSClientDebugConfiguration aDebugConfiguration, int aLog, String aMessage) {
		log.info(aMessage);
		if ((aDebugConfiguration!=null)
			&&(aDebugConfiguration.getDebugLevel() >= aLog))
				writeTrace(aDebugConfiguration, aMessage);
	}

	/**
	 * Appends in the default charset, opening and closing the file on each call; write errors are
	 * ignored.
	 */
	public static void writeTrace(String aTraceFile, String aTraceMessage) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(aTraceFile,true);
			fos.write(aTraceMessage.getBytes());
		}catch (Exception e){
		}finally {
			try {
				if (fos!=null) fos.close();
			}catch (Exception e) {
			}
		}
	}
		
	public static void writeTrace(XOMSClientDebugConfiguration aDebugConfiguration, String aMessage) {
		log.info(aMessage);
		if (aDebugConfiguration!=null){
			StringBuffer traceLog = new StringBuffer(2048);
			traceLog.append(time());
			traceLog.append(aMessage);
			traceLog.append("\r\n");
			// With sending on, the line is built but neither written nor sent; only
			// writeTraceTaskExit sends.
			if (!aDebugConfiguration.isSendDebugFile()) 
				writeTrace(aDebugConfiguration.getTraceFile(),traceLog.toString());
		}
	}
	
	public static void writeTraceTaskExit(
			XOMSClientDebugConfiguration aDebugConfiguration, 
			String aMessage, 
			String aAddress, 
			int aCommandPort){
		log.error(aMessage);
		if (aDebugConfiguration!=null){
			StringBuffer traceLog = new StringBuffer(2048);
			traceLog.append(time());
			traceLog.append(aMessage);
			traceLog.append("\r\n");
			traceLog.append(time()+"*** TaskExit ***\r\n");
			if (!aDebugConfiguration.isSendDebugFile()) writeTrace(aDebugConfiguration.getTraceFile(),traceLog.toString());
			else sendMessage(aAddress, aCommandPort, traceLog.toString());
		}
	}
	
	public static String getRandomFileName() {
		 // Drops the first three characters ("#" and a two-digit counter) and turns dots into
		 // dashes: "#0A dd.mm.yyyy hh.mm.ss " becomes "Tdd-mm-yyyy hh-mm-ssx<random>.trc".
		 return "T"+time().substring(3).trim().replace(DATE_SEPARATOR.charAt(0),'-')+"x"+(int)(Math.random()*Integer.MAX_VALUE)+".trc";
	}
	
	static public String time(){
		GregorianCalendar kalender=new GregorianCalendar();
		String jahr=""+kalender.get(Calendar.YEAR);
		while(jahr.length()<4){
			jahr="0"+jahr;
		}
		String monat=""+(1+kalender.get(Calendar.MONTH));
		if (monat.length()==1){
			monat="0"+monat;
		}
		String tag=""+kalender.get(Calendar.DAY_OF_MONTH);
		if (tag.length()==1){
			tag="0"+tag;
			}
		// HOUR runs 0 to 11, so adding 12 for PM gives 0 to 23; 3 PM becomes 15.
		int h=kalender.get(Calendar.HOUR);
		if (kalender.get(Calendar.AM_PM)!=0){
			h=h+12;
			}
		String stunde;
		if (h<10){
			stunde="0"+h;
		}else{
			stunde=""+h;
		}
		String minute=""+kalender.get(Calendar.MINUTE);
		if (minute.length()==1){
			minute="0"+minute;
		}
		String sekunde=""+kalender.get(Calendar.SECOND);
		if (sekunde.length()==1){
			sekunde="0"+sekunde;
		}

		// The counter is shown as at least two uppercase hex digits: 10 gives "0A", 255 gives
		// "FF".
		int label=Counter.next();

		String idx;
		if (label<16){
			idx="0"+Integer.toHexString(label).toUpperCase();
		}else{
			idx=Integer.toHexString(label).toUpperCase();
		}

		return ("#"+idx+" "+tag+DATE_SEPARATOR+monat+DATE_SEPARATOR+jahr+" "+stunde+"."+minute+"."+sekunde+" ");
	}
	
	public static void createDummyFile(File aFile) throws Exception {
		log.info("creating dummy file["+aFile.getAbsolutePath()+"]");
		RandomAccessFile rf = null; 
		try {
			rf = new RandomAccessFile(aFile, "rw");
			rf.writeBytes("fake");
		}finally {
			if (rf!=null)
				try {
					rf.close();
				}catch (Throwable e) {
				}
		}
	}

	public static String hex(byte[] aArray) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < aArray.length; ++i) {
			// OR-ing 0x100 forces three hex digits so the substring keeps exactly two: byte 0x0A
			// becomes "10a", then "0a".
			sb.append(Integer.toHexString((aArray[i] & 0xFF) | 0x100).toLowerCase().substring(1, 3));
		}
		return sb.toString();
	}

	public static String md5 (String aString) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// The string is encoded as UTF-8 before hashing; the result is 32 lowercase hex
		// characters.
		md.update(aString.getBytes("UTF-8"));
		return hex(md.digest());
	}
	
}
