package com.lh.xom;

import com.lh.xom.queue.IntegerQueue;

import java.io.InterruptedIOException;
import java.net.ServerSocket;

/**
 * Accepts new socket-connections of client programs for data 
 * transfer. Launches a new thread for each connection.<br>
 * Also holds the "transferlist" for mapping the Local File 
 * Number with the destination of the accepting thread.
 */
public class XOMSFileServer extends Thread {
	
	/**
	 * Maximum of independent data transfers
	 */
	public final static int TRANSFERLIST_SIZE = 256;

	/** Transfer Table for the running data transfers */
	public static IntegerQueue transferlist = new IntegerQueue();

	/**
	 * Shared by all instances. It is reset at each start of run and by resetErrorCounter.
	 */
	private static int ERROR_COUNTER;
	
	private final int port;
	
	private final String workdir;

	public XOMSFileServer(String filepath, int file_port) {
		workdir = filepath;
		port = file_port;
	}
	
	/**
	 * ensures configuration info for thread and processes the server socket loop to 
	 * accept new connections and forward to thread.<p>
	 * When the error limit of the server socket is reached, a system shutdown is 
	 * initialized and the run() method returns. 
	 */
	@Override
	public void run() {
		
		XOMSX.doLog("#XomsFileServer started");
		// Creates 512 slots. The first 256 are addressed directly by lfn % 256, the upper 256 are
		// the overflow area. A value of 0 marks a free slot.
		if (transferlist.size() == 0) transferlist.initialize(TRANSFERLIST_SIZE * 2, 0);

		// Marks the file server as running. The finally block clears it again.
		XOMSServer.threadFlags[0] = true;

		/* Initialize ErrorCounter */
		ERROR_COUNTER = 0;
		
		/* accept connections */
		ServerSocket scs = null;
		try {
			//create server socket bound to the server address
			scs = new ServerSocket(port, 50, XOMSServer.getAddress());
			while (true) {
				try {
					/* hand each accepted connection to its own XOMSGetFile */
					new XOMSGetFile(scs.accept(), workdir).exec();
				} catch (InterruptedIOException e) {
					// A timeout during accept is not counted as an error.
					continue;
				} catch (Exception e) {
					XOMSX.doLog("XomsFileServer: ExecuteGetClient *Failed*\r\n" + e.toString());
					// Only more than errorLimit failures trigger the shutdown.
					if (++ERROR_COUNTER > XOMSServer.errorLimit) {
						XOMSCom.LOG.error("XomsFileServer SystemShutdown initialized -- ErrorLimitExceeded!");
						XOMSServer.shutdown(" XomsFileServer SystemShutdown initialized -- ErrorLimitExceeded!");
						return;
					}
				}
			}
		} catch (Exception e) {
			XOMSX.doLog("XomsFileServer: CreatingServerSocket *Failed*\r\n" + e.toString());
			XOMSServer.shutdown(" XomsFileServer SystemShutdown initialized -- CreatingServerSocketFailed!");
			return;
		} finally {
			try {
				// scs is still null if creating the socket failed. The resulting exception is
				// ignored here.
				scs.close();
			} catch (Exception sck) {}
			/* signal to XomsServer threadFlag "down"  and a termination */
			XOMSX.doLog("#XomsFileServer stopped");
			XOMSServer.threadFlags[0] = false;
		}

	}
	
	/**
	 * Adds a transfer to the transfer list and returns the index, 
	 * to which it was added.
	 * 
	 * @param lfn the Local File Number
	 * @return the index in the transferlist
	 */
	public synchronized static int addtransfer(int lfn) {
		// lfn 300 goes to slot 44. If that slot is taken, the first free overflow slot from 256
		// upward is used. If none is free, the list grows by one entry.
		int index = lfn % TRANSFERLIST_SIZE;
		if ( transferlist.get(index) == 0 ) {  //try to put on position lfn % TRANSFERLIST_SIZE
			transferlist.set(index, lfn);
			return index;
		} else {
			/* position is busy -- search or create a new one */
			for (int k = TRANSFERLIST_SIZE; k < transferlist.size(); k++) {
				if ( transferlist.get(k) == 0 ) {
					transferlist.set(k, lfn);
					return k;
				}
			}
			/* queue is full --> add to queue */
			transferlist.add(lfn);
			return transferlist.size()-1;
		}
	}

	/**
	 * Checks if a Transfer with the received Local File Number is active<br>
	 * If the value received is "0" returns true, if anything is being transmitted at all.
	 * 
	 * @param lfn is the Local File Number observed for data transfer.
	 * @return true if the requested data transfer is running.
	 */
	public static boolean activetransfer(int lfn) {
		// An lfn of 0 asks whether any slot holds a positive value.
		if (lfn == 0) {
			/* Check, whether any transfer is active */
			for (int k=0; k < transferlist.size(); k++)
				if (transferlist.get(k) > 0)
					return true;
			return false;
		} else {
			/* Test, whether an interface with lfn is active -- */
			return transferlist.getOccurrences(lfn) != 0;
		}
	}
	
	public static void resetErrorCounter() {
		ERROR_COUNTER = 0;
	} 
	
}
