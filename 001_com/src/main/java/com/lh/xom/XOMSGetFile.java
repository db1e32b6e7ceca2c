package com.lh.xom;

import com.lh.xom.queue.StringQueue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Server process. Instantiated and started by accept loop in fileServer-object. 
 * Receives a file over the accepted connection and stores it in the working directory.
 */
public class XOMSGetFile implements Runnable {

	/**
	 * size of buffer used for data transfer =  32K
	 */
	private static final int BUFSIZE = 32768;

	/** client socket delivered by accept loop of file server */
	private final Socket csocket;
	
	private final String workdir;
	
	/**
	 * Set to false when a separate thread is used, so the thread amount is decremented only for
	 * pool runs.
	 */
	private boolean count_thread = true;
    
	/**
	 * Constructor for the class
	 * @param aClient - socket for connections delivered by server socket
	 * @param aWorkdir - root of working directory
	 */
	public XOMSGetFile(Socket aClient, String aWorkdir) {
		csocket = aClient;
		workdir = aWorkdir;
	}

	public void exec() {

		if (XOMSX.isFullThreadPool()) {
			/* thread pool is full: use an independent thread */
			count_thread = false;
			Thread t=new Thread(this);
			t.start();
		} else {
			XOMSX.executeRunnable(this, "XomsGetFile");
		}
		
	}

	@Override
	public void run() {

		long dlen = 0;
		int lfn = 0;
		int retry = 0;
		
		/* position in TransferTable */
		int p = 0;
		boolean success = false;
	    
		DataInputStream inpu = null;
		DataOutputStream outpu = null;
		
		try {

            // A stalled client raises a timeout after 20 s. That is handled as a failed transfer.
            csocket.setSoTimeout(20000); // read timeout of twenty seconds
		    
			/* Initialisations here */
			inpu = new DataInputStream(new BufferedInputStream(csocket.getInputStream(), 65536));
			outpu = new DataOutputStream (csocket.getOutputStream());
			
			/* read data transfers parameters from channels */
			retry = inpu.readInt();
			dlen = inpu.readLong();  
			lfn = inpu.readInt();
			
			/* put LFN in transfer list */
			p = XOMSFileServer.addtransfer(lfn);
			
			/* add LFN to Observed List in HashSet */ 
			if (retry > 0) {
			    XOMSFileWatch.addObservedLFN(lfn);
			}
			
			/* read data transfer flag information */
			int i = inpu.read();
			
			/* test for Compression */
			boolean zip = false;
			if (i == 1) {  /* flag 1 marks a zipped transmission */
			    zip = true;
			    i = 0;
			}
			
			/* Test flag - decide between success and failure */
			if (i != 0) { //error flag from client
			    outpu.write(1);

			} else {

			    /*  acknowledge transmission receipt -- client may send now -- */
			    outpu.write(0);	
			    outpu.flush();

			    StringQueue str = new StringQueue(workdir + File.separator + "sap");
			    str.appendlfilled('0', 14, lfn + ".prt");
			    // write data to file 
			    BufferedOutputStream fos = null;
			    InflaterInputStream iis = null;
			    try {
			        fos = new BufferedOutputStream(new FileOutputStream(new File(str.toString())), 65536);
			        if (zip)  iis = new InflaterInputStream(inpu, new Inflater(), 32768);
                    byte [] netbuf = new byte [BUFSIZE];
                    
                    long counter = 0;
                    int j;
                    int bufferSize = BUFSIZE;
                    while (true) {
                        /* avoid reading after transfer end */
                        if (counter + bufferSize > dlen) {
                            // The last chunk is shortened so that no more than dlen bytes are
                            // read. With dlen 70000 the chunks are 32768, 32768 and 4464. When
                            // compressed, dlen counts the inflated bytes.
                            bufferSize = (int) (dlen - counter);
                        }
                        if (zip) j = iis.read(netbuf, 0, bufferSize); else
                            j = inpu.read(netbuf, 0, bufferSize);
                        if (j > 0) {
                            fos.write(netbuf, 0, j);
                            counter += j;
                        } else if (j < 0) {
                            // End of stream ends the loop even before dlen bytes arrive. A read of
                            // 0 just loops again.
                            break;
                        }
                        if (counter >= dlen) break;
                    }
    
                    fos.flush();
                    /*  acknowledge transmission receipt	 */
                    outpu.write(0);	
                    outpu.flush();
                    // The transfer counts as successful only if the client answers the second
                    // acknowledgement with 0.
                    if (inpu.read() == 0) success = true;
			    } finally {
			        if (iis != null) try { iis.close(); } catch (Throwable e) {}
			        if (fos != null) try { fos.close(); } catch (Throwable e) {}
			    }
			    
			}
			
			
		} catch (Exception e) {
			/*  Error in the data stream */
			String sub = XOMSX.handle_exception(e);
			XOMSX.doLog("XomsGetFile: FileTransfer *Failed* TransferID: " + lfn + sub);
			int k;
			// Keeps the text between the first ':' and the first line break for the message list.
			// ESC separates it from the LFN.
			if ((k = sub.indexOf(':')) > 0) sub = sub.substring(k+1);
		    if ((k = sub.indexOf('\n')) > 0) sub = sub.substring(0,k);
			/* add File Transfer to message list */
			JobScheduler.appendFtMessage(lfn + "\u001b" + sub + "\n");

		} finally {
			try {if (inpu != null) inpu.close(); } catch (Throwable e1) {}
			try {if (outpu != null) outpu.close(); } catch (Throwable e1) {}
		    	try {if (csocket != null) csocket.close(); } 
		    	catch (Exception e){
				XOMSX.doLog("XomsGetFile: CloseOperation *Failed*" + XOMSX.handle_exception(e));
		    	}
		}
	    
		/* complete LogSequence here quietly... */
		if (success) {			
			XOMSCom.getObtainedJobDAO().add(lfn, true);
		} else {
			// A negative retry starts no watch. A failure before retry was read leaves it at 0 and
			// starts a watch.
			if (retry >= 0)     
			    XOMSX.executeRunnable(new XOMSFileWatch(lfn), "XomsFileWatch");
		}
		
	    /* make transferlist entries empty again for new LFNs */
		XOMSFileServer.transferlist.set(p, 0);
		
		/* release thread count */
		if (count_thread) XOMSX.increaseThreadAmount(-1); 

	}

}
