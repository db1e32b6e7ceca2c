/*
 * Serves one command connection from an SAP system: run reads a length-prefixed, zero-terminated
 * command, splits it into lines, dispatches on the second line (-submit, -polling, -query, -start,
 * -refresh, -jobquery, -cancel), and writes back a length-prefixed, zero-terminated reply. The
 * static arrays form shared slots: indices below TIMER_AMOUNT are timers, each guarded by a
 * watcher thread that sets tbuf_interupted after about 15 seconds; indices from TIMER_AMOUNT up to
 * TRBUF_AMOUNT are answer buffers that other components fill and this class polls in 50 ms steps.
 * Load-balanced commands are forwarded to the hosts listed before commas in the first command
 * line, and their answers are merged into the reply. ini allocates all shared arrays and must run
 * before any instance.
 */
package com.lh.xom;

import com.lh.xom.dao.JobDoneDAO;
import com.lh.xom.queue.StringQueue;
import com.lh.xom.util.XOMSUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * This Class handles all GetCommand Request by the SAP system.<br>
 *
 */
public class XOMSGetCommand  implements Runnable {
	
	/** Static OMS_HOST flag */
	public static final int OFFLINE = 999999;

	/** Statics Timer buffer settings */
	private static final short TIMER_AMOUNT = 128;
	/**
	 * Slots 0..TIMER_AMOUNT-1 are timers and slots TIMER_AMOUNT..TRBUF_AMOUNT-1 (128..319) are
	 * answer buffers, so any buffer index handed out is above zero and callers test success with >
	 * 0.
	 */
	private static final short TRBUF_AMOUNT = 320;

	/** Macros */
	private static final String VERSION = XOMSServer.omsversion + " ";
	/**
	 * Logged through report together with every command line received.
	 */
	private static final String PARAMETER_MISSING = "XomsGetCommand: parameter missing!\r\n";
	private static final String MANDANT_WRONG = "XomsGetCommand: mandant has wrong syntax!\r\n";

	/** Statics buffer settings */
	private static final int K_64 = 65536;

	/** Statics default values */
	private static final String Q_FLAG = "X";
	/**
	 * Default device flags used in the reply header when no device matches the requested printer.
	 */
	private static final String P_FLAG = "X";
	private static final String A_FLAG = ".";
	private static final String PN_FLAG = ".";
	private static final String XOMSDEVICE_STATE = XOMSUtil.toSAPEscapedState(XOMSServer.omsname+" Queue ready.");
	private static final String CLASSCODE_INFORMATION = "4 ";
	private static final String AREACODE_SPOOLER = "1 ";

	/** Static counters and helpers */
	private static short omshost_amount = (short)16;
	/**
	 * tbuf_interupted has only TIMER_AMOUNT entries, so it may be indexed by timer slots only;
	 * tbuf_iused covers timers and buffers and marks slots that are taken.
	 */
	private static boolean[] tbuf_interupted;
	private static boolean[] tbuf_iused;

	/**
	 * timer_counter rotates over 0..TIMER_AMOUNT-2, so timer slot TIMER_AMOUNT-1 is never handed
	 * out and serves as the fallback when no timer is free; index_counter rotates over the buffer
	 * range.
	 */
	private static short timer_counter = (short)0;
	private static short index_counter = TIMER_AMOUNT;

	/**
	 * Host names registered by exe_hostquery; index into oms_used and oms_int.
	 */
	private static String[] oms_hosts;

	/** Global OS-Column cache  */
	public static String[] oms_tbuf;
	/**
	 * oms_used marks which entries of the host list are filled; oms_int holds each host's reported
	 * job workload.
	 */
	public static boolean[] oms_used;
	public static int[] oms_int;

	/**
	 * lfn is the number given to a submitted job and tags log lines for this connection.
	 */
	private final Socket client;
	private final int lfn;

	/**
	 * Command lines of the current request; count accumulates the job count across the helper
	 * methods and is also reused as scratch by mcompress.
	 */
	private String[] cmdarray;
	private int count;

	/**
	 * index is this request's timer slot, newindex a buffer for forwarded submits or imported
	 * spool info, newindex2 a buffer for external jobs in query; -1 means none was taken, and run
	 * frees the buffers at the end.
	 */
	private short index = 0;
	private short newindex = -1;
	private short newindex2 = -1;

	/**
	 * Cleared when run executes on a thread outside the pool, so it does not lower the pool's
	 * thread count on exit.
	 */
	private boolean count_thread = true;
	/**
	 * Error flag; when set, the reply header gets an 'X' at offset 15.
	 */
	private boolean iflag;

	/**
	 * Creates a new GETCOMMAND instance.
	 */
	public XOMSGetCommand( Socket aClient,int aLFN ){
		client = aClient;
		lfn = aLFN;
	}
	/**
	 * Entry to take get command.
	 */
	public void exec(){
		// With a full pool a plain thread is started instead, and count_thread is cleared so run
		// skips the thread-count decrement.
		if(XOMSX.isFullThreadPool()){
			count_thread = false;
			Thread t = new Thread(this);
		    t.start();
		}
		else XOMSX.executeRunnable(this,"XomsGetCommand");
	}

	/**
	 * This method processes the SUBMIT-command <br>
 	 * aLBHostJob is a flag for LoadBalanceHost Job. <br>
 	 * aLBHost is a flag used in LoadBalanceHost Mode.<p>
	 *
 	 * @return Job, or null if the job is not taken by this host.
	 * @throws Exception
     */
	private XOMSJob submit( final DataInputStream aIn,final boolean aLBHostJob,final boolean aLBHost,final StringQueue aMessage,final int aLine)throws Exception{

		// Returns null whenever the reply in aMessage is already complete and the job must not be
		// stored; otherwise run replies and stores the returned job.
		XOMSJob omsJob;

  		/* Check if parameter count is sufficient */
		if( aLine<8 ){
     		// Submit rejection replies end with the line "-1", in place of the job number sent on
     		// success.
     		aMessage.append(VERSION+"1 1 - "+XOMSServer.omsname);
     		aMessage.appendState(": missing Parameter");
      		aMessage.append("-1");
      		report(PARAMETER_MISSING,aLine );
			return null;
		}

		/*  Save jobsize  */
		final long dlen = aIn.readLong();

		/*  Load Balancing  */
		if( (XOMSServer.threadFlags[13] || !XOMSServer.threadFlags[11]) && aLBHostJob ){
 			// When the job is marked for load balancing, the least loaded host is used only if its
 			// workload is below this host's pool plus input queue, or if this host is locked
 			// (threadFlags[11] false).
 			if( (index = exe_hostquery(cmdarray[0],true))!=-1 &&
 					(oms_int[index]<XOMSCom.getJobDAO().getJPoolCount()+XOMSCom.getInputJobDAO().size() || !XOMSServer.threadFlags[11]) ){
 				// XOMSCommand sends the job to the chosen host and fills oms_tbuf[newindex] with
 				// its answer; the slot stays marked until run frees it.
 				if( (newindex=get_timer(false))>0 ){
 					new XOMSCommand(cmdarray,newindex,oms_hosts[index],dlen).exec();

 					// Waits at most 300 times 50 ms, about 15 seconds; after the last try "#" is
 					// stored so the loop ends.
 					int i = 300;
					do {
						try{ Thread.sleep(50); }
							catch( Exception e ){}
	 					// The store happens before the loop condition is tested, so the loop
	 					// always exits once the counter reaches zero.
	 					if( --i==0 ) oms_tbuf[newindex] = "#";
					} while( oms_tbuf[newindex].length()==0 );

					/* No answer in time, host is offline  */
					if( oms_tbuf[newindex].charAt(0)=='#' ){
 						// A host that did not answer is marked OFFLINE and is skipped by later
 						// workload searches.
 						oms_int[index] = OFFLINE;
					} else {
						/* Errors from subsidiary managed host  */
						if( oms_tbuf[newindex].charAt(9)!='-' ){
							aMessage.append(oms_tbuf[newindex]+","+oms_hosts[index]);
		      				return null;
						}
		  			}
				} else XOMSX.doLog("XomsGetCommand: *** Buffer overflow ***\r\n");
	 		}
  		}

  		/* Failover if locked */
		if( XOMSServer.threadFlags[11]==false ){
     		// threadFlags[11] false rejects the job with the server's current state text.
     		aMessage.append(VERSION+"1 1 - ");
     		aMessage.appendState(":" + XOMSServer.omsname+XOMSServer.xomsServerState);
     		aMessage.append("-1");
     		return null;
		}

		/* Failover when host unknown  */
		if(aLBHost && XOMSServer.threadFlags[20] == false) {
			// aLBHost is only set when the first line contains a comma, so the host part before it
			// always exists; an address that checkaddress returns negative for is rejected.
			final String ss = cmdarray[0].substring(0, cmdarray[0].indexOf(','));
			if(XOMSServer.checkaddress(ss) < 0) {
				aMessage.append(VERSION+"1 1 - ");
				aMessage.appendState(":Job rejected (FailOver not available)");
				aMessage.append("-1");
				return null;
			}
		}

		// The job is built before the first two command lines are rewritten below.
		omsJob = new XOMSJob(cmdarray, lfn,aLine,dlen);

		// Keeps only the text after the first ';' of the host line, and the second line becomes
		// the current date.
		cmdarray[0] = cmdarray[0].substring(cmdarray[0].indexOf(';') + 1);
		cmdarray[1] = XOMSX.date(false);

		// Callback jobs need a known RMG group; a negative index rejects the job.
		if(omsJob.isCallback()) {
			omsJob.setRmgNum(XOMSCom.getRMGDAO().getLomsIndex(omsJob.getRmgname()));
			if(omsJob.getRmgNum()<0) {
	     		 aMessage.append(VERSION + "1 1 - " );
	     		 aMessage.appendState(":RMG-Group "+omsJob.getRmgname()+" not handled!");
	     		 aMessage.append("-1");
	     		 return null;
			}
		}
		return omsJob;
	}

	/**
	 * Returns a message for all pending Jobs, only used in polling mode
	 */
	private String[] pendingjob_getpoll(StringQueue aMessage,String xrmg,String printerdev,short index,int count, int polled ){
		// Returns the updated count, the updated polled number and a flag string that callers test
		// by its first character, 't' meaning an error was seen.
		String[] result;
		result = new String[3];
		result[0] = "0";
		result[1] = "0";
		result[2] = "t";

		// With threadFlags[14] off the result stays "0", "0", "t", so the caller takes zero for
		// both counts and raises its error flag.
		if( XOMSServer.threadFlags[14]==false ) return result;

		boolean iflag = false;

		XOMSJob oj;
		// The input queue is locked for the whole scan; the scan stops early once this request's
		// timer has run out.
		synchronized(XOMSCom.getInputJobDAO() ){
			for( int i=0; i<XOMSCom.getInputJobDAO().size(); i++ ){
				if( isTbuf_interupted(index) ){
					iflag = true;
					break;
				}

				oj = XOMSCom.getInputJobDAO().get(i);
				// Callback jobs are never listed in polling answers.
				if( oj.isCallback()==true ) continue;

				// Every match raises count, but only jobs not yet marked are reported and then
				// marked; a job that was already marked only sets the error flag.
				if( oj.getRmgname().equals(xrmg) && oj.getLomsPrinter().equals(printerdev) ){
					count++;
					if( oj.isChangedStatus() ) iflag = true;
					else {
						oj.setChangedStatus(true);
						polled++;
						// Job line: spool id, state, class, area and result codes, then the
						// running count and the state text.
						aMessage.append(oj.getSapSpoolID()+" "+oj.getJobstateCode()+" "+oj.getClassCode()+" "+oj.getAreaCode()+" "+ oj.getResultCode()+" ");

						aMessage.append(count+" ");
						if( !oj.isDelete() ) aMessage.appendState("Job pending in InputQueue "+XOMSServer.getFileMarker()+oj.getLfn());
			      		else aMessage.appendState(oj.getlaststate(false)+" "+XOMSServer.getFileMarker()+oj.getLfn());
					}
				}
			}
		}

		result[0] = Integer.toString(count);
		result[1] = Integer.toString(polled);
		// "true" or "false", so its first character gives the caller 't' or 'f'.
		result[2] = "" + iflag;
		return result;
	}

	/**
	 * This method answers POLLING requests<p>
	 * aLBHostJob is a flag for LoadBalanceHost Job. <br>
	 * aLoadBalance is a flag for LoadBalanceMode. <br>
	 * aLBHost is a flag for LoadBalanceHost Mode. <br>
 	 */
	private boolean polling(final boolean aLBHostJob,boolean aLoadBalance,final boolean aLBHost,final StringQueue aMessage,final int aLine, List<Integer> aReportedJobs, List<Integer> aDoneJobs )
	{
		// The reply is rebuilt from scratch; get_queuestate later prefixes it with the version and
		// device flags, putting a six-digit counter right before offset 15.
		aMessage.ensureCapacity(K_64);
		aMessage.setLength(0);

 		// Reply header template for a failed poll, with the error flag X already in place.
 		if( aLine<4 ){
			aMessage.append(VERSION+"....000000XUUUUUUUUUUUUUUUUUUU 1 1 ");
			aMessage.appendState(": missing Parameter");
			report(PARAMETER_MISSING,aLine);
			return aLoadBalance;
		}

 		/* Load Balancing  */
		index = get_timer(true);

		// Pairs of buffer slot and host slot filled by exe_hostpoll, read back by
		// exe_addloadbalanced.
		short[] indexlist = null;

 		// indexlist[1] <= 0 means no backup host got a buffer, so their answers are not merged;
 		// indexlist[0] > 0 means the local host is not first in the host list, which also sets the
 		// error flag.
 		if( aLBHost && aLBHostJob ){
			aLoadBalance = true;
 			indexlist = exe_hostpoll(cmdarray);
			if( indexlist[1]<=0 ){
				iflag = true;
				aLoadBalance = false;
			}
 			if( indexlist[0]>0 ) iflag = true;
  		}

		/* Ask the spool_info concerning all requests that are pending  */
		if( XOMSImport.inuse ){
			// XOMSImport writes its answer into buffer newindex, which exe_addimported parses
			// before the reply is finished.
			if( (newindex=get_timer(false))>0 ) XOMSImport.get_info(cmdarray[2],cmdarray[3],index,newindex);
			else {
   	    			iflag = true;
   	    			XOMSX.doLog("XomsGetCommand: *** Buffer overflow ***\r\n");
			}
		}

		/* Format POLL message  */
   		get_queuestate(aMessage,3,false);
   		// No free timer: slot TIMER_AMOUNT-1, which the rotation never hands out, is used instead,
   		// and load balancing is dropped because no timer bounds the waits for other hosts.
   		if( index==-1 ){
   			XOMSX.doLog("XomsGetCommand: *** Buffer overflow ***\r\n");
   			index = TIMER_AMOUNT-1;
   			if( aLoadBalance ){
   				aLoadBalance = false;
   				iflag = true;
   			}
   		}

   		int polled=0;

   		/* Search all done requests in SJob list  */
   		if( XOMSCom.getJobDoneDAO().getDoneJobsCount()>0 ){
	   		int[] result = XOMSCom.getJobDoneDAO().donejob_getpoll(aMessage,cmdarray[2],cmdarray[3],index,aDoneJobs);
	   		count += result[0];
	   		polled += result[1];
   		}

   		/* look in MainMemory */
   		short pc;
    	// Every path through the loop body calls resetpermission with the value getpermission
    	// returned, so a job is never left with its permission taken; the timer check comes before
    	// getpermission.
    	for( int k=0; k<XOMSCom.getJobDAO().getJPoolSize(); k++ ){
       		if( tbuf_interupted[index] ){
   	    		iflag = true;
   	    		break;
   			}

       		pc = XOMSCom.getJobDAO().getJob(k).getpermission(true);
       		/* Counting all Print-requests in POLLING Mode  */
       		if( XOMSCom.getJobDAO().getJob(k).isCallback()==false ){
              	if( XOMSCom.getJobDAO().getJob(k).isFinalreport()==false ){
          			if( XOMSCom.getJobDAO().getJob(k).getRmgname().equals(cmdarray[2]) ){
						if( XOMSCom.getJobDAO().getJob(k).getLomsPrinter().equals(cmdarray[3]) ){
							count++;
							// Unlike the input queue, a pool job is reported only when its changed
							// status is already set; an unset one only raises the error flag.
							if( XOMSCom.getJobDAO().getJob(k).isChangedStatus()==false ){
	              			iflag = true;
	              			XOMSCom.getJobDAO().getJob(k).resetpermission(pc);
	               		} else {
	                			polled++;

	                		aMessage.append(XOMSCom.getJobDAO().getJob(k).getSapSpoolID()+" "+XOMSCom.getJobDAO().getJob(k).getJobstateCode()+" "+XOMSCom.getJobDAO().getJob(k).getClassCode()+" "+XOMSCom.getJobDAO().getJob(k).getAreaCode()+" "+XOMSCom.getJobDAO().getJob(k).getResultCode()+" ");
                			aMessage.append(count+" ");

                			aMessage.appendState(XOMSCom.getJobDAO().getJob(k).getlaststate(false));

                			// Reported job numbers go to JobRefresh after the final handshake
                			// succeeds.
                			aReportedJobs.add(Integer.valueOf(XOMSCom.getJobDAO().getJob(k).getLfn()));

                			XOMSCom.getJobDAO().getJob(k).resetpermission(pc);
	            		}
	         		} else XOMSCom.getJobDAO().getJob(k).resetpermission(pc);
			 		} else XOMSCom.getJobDAO().getJob(k).resetpermission(pc);
              	} else XOMSCom.getJobDAO().getJob(k).resetpermission(pc);
			} else XOMSCom.getJobDAO().getJob(k).resetpermission(pc);
		}

    	/* Search in the list of pending Jobs */
    	if( !XOMSCom.getInputJobDAO().isEmpty() ){
    		// count and polled are passed in and the helper's results replace them.
    		String[] result = pendingjob_getpoll(aMessage,cmdarray[2],cmdarray[3],index,count,polled);
    		count = Integer.parseInt(result[0]);
    		polled = Integer.parseInt(result[1]);
    		if( !iflag && result[2].charAt(0)=='t' ) iflag = true;
    	}

		/* Format POLL message  */
		if( aLoadBalance ) exe_addloadbalanced(indexlist,aMessage);

		// newindex is above zero only if an import buffer was taken during this request.
		if( newindex>0 ) exe_addimported(aMessage);

		/* Display counter  */
		String qc = String.valueOf(count);
		// The counter is written so its last digit sits just before offset 15; count 42 gives qc
		// "42", written over offsets 13 and 14, so "000000" becomes "000042".
		aMessage.replace(15-qc.length(),15,qc);

		/* ERROR-Flag  */
		if( iflag ) aMessage.replace(15,17,Q_FLAG);

		/* Q-flag  */
		if( count>0 ) aMessage.replace(8,9,Q_FLAG);

		// Removes the final character of the reply.
		aMessage.setLength(aMessage.length()-1);

		if( XOMSServer.r3report ) 
			XOMSServer.appendSAPText("\nPolling to "+cmdarray[2]+" -- "+cmdarray[3]+" with "+count+" / "+polled+" events ");

		// Ends this request's timer early; the watcher sees the flag within a second and frees the
		// slot, and any other wait still running for this request stops.
		tbuf_interupted[index] = true;
		return aLoadBalance;
	}

	/**
	 * Returns the pending jobs for a printer
	 */
	private String pendingjob_getquery(StringQueue aMessage, String printerdev, short index, int count){
		// Returns "t" or "f" followed by the updated count; with threadFlags[15] off the count is
		// returned unchanged with "t", which makes the caller raise its error flag.
		if( XOMSServer.threadFlags[15]==false ) return "t"+count;

		boolean iflag = false;
		XOMSJob oj;

		synchronized(XOMSCom.getInputJobDAO() ){
			for( int i=0; i<XOMSCom.getInputJobDAO().size(); i++ ){
				if( isTbuf_interupted(index) ){
					iflag = true;
					break;
				}

				oj = XOMSCom.getInputJobDAO().get(i);

				if( oj.getLomsPrinter().compareTo(printerdev)==0 ){
					count++;

					// Query job line: codes, running count, RMG name, file marker with job number,
					// size, then the fixed text " 5 <> <> " and the state.
					aMessage.append(oj.getSapSpoolID()+" "+oj.getJobstateCode()+" "+oj.getClassCode()+" "+oj.getAreaCode()+" "+
								oj.getResultCode()+" "+count+" "+oj.getRmgname()+" "+XOMSServer.getFileMarker()+oj.getLfn()+" "+
								oj.getFsize()+" 5 <> <> ");
					if( !oj.isDelete() ) aMessage.appendState("Job pending in InputQueue");
					else aMessage.appendState(oj.getlaststate(false));
				}
			}
		}
		if( iflag ) return "t"+count;
		else return "f"+count;
	}

	/**
	 * Handles Query command
	 */
	private boolean query(final boolean aLBHostJob,boolean aLoadBalance,final boolean aLBHost,final StringQueue aMessage,final int aLine) {
		// Query lines use cmdarray[2] as the printer, so three lines are the minimum.
		aMessage.ensureCapacity(K_64);
		aMessage.setLength(0);

		/*  Missing parametercount */
		if( aLine<3 ){
			aMessage.append(VERSION+"....000000XUUUUUUUUUUUUUUUUUUU 1 1 ");
			aMessage.appendState(": missing Parameter");
			report(PARAMETER_MISSING,aLine);
			return aLoadBalance;
		}

		/*  Load Balancing  */
		index = get_timer(true);

		// get_externaljobs fills the buffer right away; an empty answer becomes "#" so the later
		// wait ends and the text is skipped.
		newindex2 = get_timer(false);
		if( newindex2>0 ){
			oms_tbuf[newindex2] = XOMSCom.getOMSCom().get_externaljobs(cmdarray[2]);
			if( oms_tbuf[newindex2].length()==0 ) oms_tbuf[newindex2] = "#";
		} else XOMSX.doLog("XomsGetCommand: *** Buffer overflow ***\r\n");

		short[] indexlist = null;
 		// exe_hostpoll renames -query to -query1 before forwarding, so a receiving host sees a
 		// seven-character command and does not ask the spooler for a printer update, which is only
 		// done for exactly "-query".
 		if( aLBHost && aLBHostJob ){
			aLoadBalance = true;
  			indexlist = exe_hostpoll(cmdarray);
			if( indexlist[1]<=0 ){
				iflag = true;
				aLoadBalance = false;
			}
 			if( indexlist[0]>0 ) iflag = true;
 		}

		/* Ask SPOOL_INFO concerning all pending requests  */
		if( XOMSImport.inuse ){
			// Import info for queries is requested with an empty first argument and the printer
			// from cmdarray[2].
			if( (newindex=get_timer(false))>0 ) XOMSImport.get_info("",cmdarray[2],index,newindex);
			else {
	     			iflag = true;
	     			XOMSX.doLog("XomsGetCommand: *** Buffer overflow ***\r\n");
			}
		}

		/* Format QUERY message  */
		if( cmdarray[1].length()==6 ){
			/* With drucker_update  */
			if( XOMSServer.printerupd ) get_queuestate(aMessage,2,true);
			else get_queuestate(aMessage,2,false);
		} else get_queuestate(aMessage,2,false);

     		// Same fallback as in polling: slot TIMER_AMOUNT-1 is used and load balancing is
     		// dropped.
     		if( index==-1 ){
     			XOMSX.doLog("XomsGetCommand: *** Buffer overflow ***\r\n");
      			index = TIMER_AMOUNT-1;
      			if( aLoadBalance ){
      				aLoadBalance = false;
      				iflag = true;
      			}
     		}

    		short pc;
    		/* Counting all Print-requests in MainMemory in QUERY mode */
    		for( int k=0; k<XOMSCom.getJobDAO().getJPoolSize(); k++ ){
        		if( tbuf_interupted[index] ){
   	    			iflag = true;
   	    			break;
   			}
   		pc = XOMSCom.getJobDAO().getJob(k).getpermission(true);
			if( !XOMSCom.getJobDAO().getJob(k).isFinalreport() ){
				if( !XOMSCom.getJobDAO().getJob(k).isPrinted() ){
					if( XOMSCom.getJobDAO().getJob(k).getLomsPrinter().equals(cmdarray[2]) ){
						count++;

						aMessage.append(XOMSCom.getJobDAO().getJob(k).getSapSpoolID()+" ");

						aMessage.append(XOMSCom.getJobDAO().getJob(k).getJobstateCode()+" "+XOMSCom.getJobDAO().getJob(k).getClassCode()+" "+XOMSCom.getJobDAO().getJob(k).getAreaCode()+" "+XOMSCom.getJobDAO().getJob(k).getResultCode()+" ");

	            		aMessage.append(count+" ");

						aMessage.append(XOMSCom.getJobDAO().getJob(k).getRmgname()+" "+XOMSServer.getFileMarker()+XOMSCom.getJobDAO().getJob(k).getLfn()+" "+XOMSCom.getJobDAO().getJob(k).getFsize()+" 5 <> <> ");

						aMessage.appendState(XOMSCom.getJobDAO().getJob(k).getlaststate(false));

						XOMSCom.getJobDAO().getJob(k).resetpermission(pc);
					} else XOMSCom.getJobDAO().getJob(k).resetpermission(pc);
	         		} else XOMSCom.getJobDAO().getJob(k).resetpermission(pc);
                   } else XOMSCom.getJobDAO().getJob(k).resetpermission(pc);
		}

    		/* Search in the list of pending Jobs  */
    		if( !XOMSCom.getInputJobDAO().isEmpty() ){
    			// The first character is the error flag and the rest is the new count.
    			String dev = pendingjob_getquery(aMessage,cmdarray[2],index,count);
    			count = Integer.parseInt(dev.substring(1));
    			if( !iflag && dev.startsWith("t") ) iflag = true;
    		}

 		if( aLoadBalance ) exe_addloadbalanced(indexlist,aMessage);

    		if( newindex>0 ) exe_addimported(aMessage);

		/* Wait for answer from the spool_info  */
		if( newindex2>0 ){
			// Sleeps in 50 ms steps until the external answer arrives or the timer runs out.
			while( oms_tbuf[newindex2].length()==0 ){
				try{ Thread.sleep(50); }
				catch( Exception e ){}

				if( tbuf_interupted[index] ){
 					iflag = true;
 					break;
				}
			}
			// The last line of the answer is its job count; in "L1\nL2\n2" the last newline is at
			// 5, z becomes 6, qc is "2" and "L1\nL2\n" is appended.
			if( !tbuf_interupted[index] ){
				if( oms_tbuf[newindex2].charAt(0)!='#' ){
					int z = oms_tbuf[newindex2].lastIndexOf('\n');
					String qc = oms_tbuf[newindex2].substring(++z);
					count += Integer.parseInt(qc);
					aMessage.append(oms_tbuf[newindex2].substring(0,z));
					oms_tbuf[newindex2] = "";
 				}
			}
		}

		/* Display counter  */
		String qc = String.valueOf(count);
		// Same counter write as in polling, here done before the error flag is set.
		aMessage.replace(15-qc.length(),15,qc);

		/* Q-flag  */
		if( count>0 ) aMessage.replace(8,9,Q_FLAG);

		/* ERROR-flag  */
		if( iflag ) aMessage.replace(15,17,Q_FLAG);
		aMessage.setLength(aMessage.length()-1);

		// Releases the timer early, as in polling.
		tbuf_interupted[index] = true;
		return aLoadBalance;
	}

	/**
	 * Handle the START command to start the OMS and initialize
	 * the values
	 */
	private boolean handleStart(final boolean aLBHostJob,boolean aLoadBalance,final boolean aLBHost,final StringQueue aMessage,final int aLine) {
	  	// Start replies begin with a single code, 0 for success or 1 for failure.
	  	if( aLine<4 ){
	     		aMessage.append("1 ");
	     		aMessage.appendState(XOMSServer.omsname+" missing Parameter");
	      		report(PARAMETER_MISSING,aLine);
		    	return aLoadBalance;
		}

		String mandant = "";

		/* Load Balancing  */
		index = get_timer(true);

		XOMSGetInfo.setOmsstart();

		short[] indexlist = null;

		// The mandant must be "M_" plus up to three characters: "M_100" is accepted, "M_1000" is
		// six characters and rejected.
		mandant = cmdarray[3];
		if( mandant.startsWith("M_") && mandant.length()>=3 && mandant.length()<=5 )
		{
	     		/* For Loadbalance triggers Start procedure from the Backup Hosts  */
	     		if( aLBHost && aLBHostJob && (XOMSServer.threadFlags[13] || XOMSServer.threadFlags[20]) ){
		   		aLoadBalance = true;
	           	    	indexlist = exe_hostpoll(cmdarray);
	           	    	if( indexlist[1]<=0 ) aLoadBalance = false;
	        	} //fi (aLBHost && aLBHostJob && (XOMSServer.threadFlags[13] || XOMSServer.threadFlags[20]))

	        	// In load-balancing mode text up to and including the first space is dropped, so
	        	// "X on S: " becomes "on S: ".
	        	String message = XOMSServer.omsname+" on "+XOMSServer.servername+": ";
		    	if( aLBHost ) message = message.substring(message.indexOf(' ')+1);

			// Only a running server answers 0 and starts the logon for the channel in cmdarray[2].
			if( XOMSServer.exit==false ){
				aMessage.append("0 ");
				aMessage.appendState(message+ XOMSConfig.getChannelState(cmdarray[2]));
			    	new XOMSLogon(cmdarray[2],mandant).exec();
	    		} else {
				aMessage.append("1 ");
				aMessage.appendState(message+XOMSServer.xomsServerState);
	    		} // if - else
	    		
	    		// Appends ", host: " and the last word of each backup's answer, minus its final
	    		// two characters, to the state line; every buffer used is freed, and a negative
	    		// slot ends the list with "BufferOverflow".
	    		if( aLoadBalance ){
	         		aMessage.setLength(aMessage.length()-1);
				for( short k=1; k<indexlist.length; k+=2 ){
					if( indexlist[k]==0 ) break;

					if( indexlist[k]<0 ){
 						aMessage.appendState("BufferOverflow");
 						break;
					}

					while( oms_tbuf[indexlist[k]].length()==0 ){
						try{ Thread.sleep(50); }
						catch( Exception e ){}
						if( tbuf_interupted[index] ) oms_tbuf[indexlist[k]] = "#";
					}
					if( oms_tbuf[indexlist[k]].charAt(0)!='#' ){
						int i = oms_tbuf[indexlist[k]].lastIndexOf(' ');
						aMessage.appendState(", "+oms_hosts[indexlist[k+1]]+": ");
						aMessage.setLength(aMessage.length()-1);
						aMessage.append(oms_tbuf[indexlist[k]].substring(++i));
						aMessage.setLength(aMessage.length()-2);
					}
					tbuf_iused[indexlist[k]] = false;
				} // for
				if( aMessage.charAt(aMessage.length()-1)!='\n' ) aMessage.append('\n');
	 		} // fi aLoadBalance

	 		/* Compress oversized message  */
	 		if( aMessage.length() > 111 ){
	        		report("#XomsGetCommand: Message oversized\r\n"+aMessage.toString()+"\r\n",aLine);
				mcompress(aMessage);
	 		}

	 		if( XOMSServer.r3report ) 
				XOMSServer.appendSAPText("\nGet InitialisationCommand from "+cmdarray[2]);
		}
		else {
	  		XOMSX.doLog( "SAP-mandant expected, please use syntax 'M_XXX' -> won't proceed query");

			aMessage.append("1 ");
			aMessage.appendState(XOMSServer.omsname+" wrong mandant "+mandant);
				
	    		report(MANDANT_WRONG,aLine);
		} // if mandant.startsWith("M_") ...
		
		return aLoadBalance;
	}

	/**
	 * Returns an empty string when no done job has this number; otherwise codes, the job's index
	 * in the done list, "0 0" and the state, which for callback jobs is only the text after the
	 * last newline without its final character.
	 */
	private String getDoneJobInfo( final int lfn ){
		JobDoneDAO doneDao = XOMSCom.getJobDoneDAO();
		XOMSJobDone doneJob = doneDao.getDoneJobByLFN(lfn);

		if(doneJob==null) return "";

		String sub = doneJob.getJobstate_cod()+" "+doneJob.getClass_cod()+" "+doneJob.getArea_cod()+" "+doneJob.getResult_cod()+" "
				+doneDao.getDoneJobIndexByLFN(lfn)+" 0 0 ";

		if( doneJob.isCB() == true )
			return sub+XOMSUtil.toSAPEscapedState(doneJob.getJobstate().substring(1+doneJob.getJobstate().lastIndexOf('\n'), (doneJob.getJobstate().length()-1)));
		else return sub+XOMSUtil.toSAPEscapedState(doneJob.getJobstate());
	}

	/**
	 * Queries a pending job by its LFN and optionally marks it for delete
	 */
	private String pendingjob_getinfo( final int aLFN ,boolean delete){
		// Returns "t" plus the queue index, "t-" plus the index for a job marked for delete, or
		// "f" if unknown; index 3 of a deleted job gives "t-3", which callers parse as -3. With
		// delete set, the job is marked, its state noted and the job file stored again.
		synchronized(XOMSCom.getInputJobDAO() ){
			XOMSJob oj = XOMSCom.getInputJobDAO().getByLFN(aLFN);
			int index = XOMSCom.getInputJobDAO().getIndexByLFN(aLFN);
			if( oj!=null ){
				if( delete ){
					oj.setDelete(true);
					oj.incrementEnter();
					oj.getJobstate().append("Job is marked for delete!\r");
					XOMSCom.getFileJobDAO().jstore(oj,"pendingjob_getinfo");
				}
				XOMSCom.getJobDAO().disableBusy();
				return oj.isDelete()?"t-"+index:"t"+index;
			}
		}
		return "f";
	}

	/**
	 * The offset after the first ':' in cmdarray[2] is applied to every job id, so all ids must
	 * share that prefix length. Each id is looked up in the input queue first, then the pool, then
	 * the done jobs.
	 */
	private int jobQuery(int aVPos,final StringQueue aMessage,final int aLine){
		int i = 2;
		boolean found;
		boolean buffered;

		String sub;
		int lfn;
		short pc;
		int k;

		int pos = 0;
		int spos = cmdarray[i].indexOf(':')+1;

		// A bad id writes an error line and the loop moves on to the next id.
		for( buffered=false; i<aLine; i++ ){
			try{ lfn = Integer.parseInt(cmdarray[i].substring(spos)); } catch( Exception e ){
				aMessage.append(VERSION+"8 4 1 2 0 0 0 ");
				aMessage.appendState("Job unknown, bad JobID: "+cmdarray[i]);
		     		report("XomsGetCommand: Job unknown, bad JobID:\r\n",aLine );
				continue;
			}
			found = false;
			buffered = false;

			if( !XOMSCom.getInputJobDAO().isEmpty() ){
				sub = pendingjob_getinfo(lfn,false);
				if( sub.startsWith("t") ){
					buffered = true;
					aVPos = Integer.parseInt(sub.substring(1));
				}
			}

			if( buffered==false ){
		   		for( k=0; k<XOMSCom.getJobDAO().getJPoolSize(); k++ ){
		    			pc = XOMSCom.getJobDAO().getJob(k).getpermission(true);
					if(lfn==XOMSCom.getJobDAO().getJob(k).getLfn()){
		        		sub = XOMSCom.getJobDAO().getJob(k).getlaststate(false);
		        		aMessage.append(VERSION+XOMSCom.getJobDAO().getJob(k).getJobstateCode()+" "+XOMSCom.getJobDAO().getJob(k).getClassCode()+" "+XOMSCom.getJobDAO().getJob(k).getAreaCode()+" "+XOMSCom.getJobDAO().getJob(k).getResultCode()+" ");
		        		/* sets position in printer queue  */
		        		aMessage.append(pos+" 0 0 ");
		        		XOMSCom.getJobDAO().getJob(k).resetpermission(pc);
		        		aMessage.appendState(sub);
					found = true;
					break;
		    		} else XOMSCom.getJobDAO().getJob(k).resetpermission(pc);
			}

			// Done jobs are searched only when the id was in neither the input queue nor the pool.
			if( !found && XOMSCom.getJobDoneDAO().getDoneJobsCount() > 0) {
				String str = getDoneJobInfo(lfn);
				if( str.length()>0 ){
					found = true;
					aMessage.append(VERSION+str);
				}
			}

			}

			// Ids found in the input queue reach this point with found still false, so they get
			// the pending or delete line with the position from pendingjob_getinfo.
			if( !found ){
				if( buffered ){
					aMessage.append(VERSION+"2 4 1 2 0 0 0 ");
					if( aVPos<0 ) aMessage.appendState("Job is marked for delete");
					else aMessage.appendState("Job pending in InputQueue, Position="+aVPos);
				}
				else {
					aMessage.append(VERSION+"7 4 1 4 0 0 0 ");
					aMessage.appendState("Job not found: "+cmdarray[i]);
				}
			}
		} // for

		// Removes the final character of the reply.
		aMessage.setLength(aMessage.length()-1);
		return aVPos;
	}

	/**
	 * Cancels a job
	 */
	private int cancel(int aVPos,final StringQueue aMessage,final int aLine){
		// Handles at least cmdarray[2]; a continue in this do-while jumps straight to the loop
		// test, so the bad-id branch advances i itself.
		int i = 2;
		int number = -1;

		boolean foundx = false;
		boolean foundy = false;
		String sub = "";

		int spos = cmdarray[i].indexOf(':')+1;
		do {
	     		try{ number = Integer.parseInt(cmdarray[i].substring(spos)); } catch( Exception e ){
				aMessage.append(VERSION+"8 4 1 2 ");
				if( i==aLine )
					aMessage.appendState("DeleteRequest fails, JobID missing");
        			else aMessage.appendState("DeleteRequest fails, Job unknown, bad JobID: "+cmdarray[i++]);
		        	report("XomsGetCommand: Job unknown, bad JobID\r\n",aLine );
				continue;
			}

			foundx = false;
			foundy = false;

			if( !XOMSCom.getInputJobDAO().isEmpty() ){
		  		// Jobs in the input queue are only marked for delete here; they are stored again
		  		// with that mark.
		  		sub = pendingjob_getinfo(number,true);
				if( sub.startsWith("t") ){
					foundx = true;
		    		aVPos = Integer.parseInt(sub.substring(1));
				}
			}
			if( foundx==false ){
		  		for( int k=0; k<XOMSCom.getJobDAO().getJPoolSize(); k++ ){
		    			if(number == XOMSCom.getJobDAO().getJob(k).getLfn()){
			  	    		// An unprinted pool job is handed to JobDelete; a printed one cannot
			  	    		// be cancelled.
			  	    		if( XOMSCom.getJobDAO().getJob(k).isPrinted()==false ){
				     		aMessage.append(VERSION+"2 4 1 2 ");
				     		aMessage.appendState("Job marked for delete");
				     		new JobDelete(XOMSCom.getJobDAO().getJob(k)).exec();
		         		}				
			  	    		else {
							aMessage.append(VERSION+"4 4 1 1 ");
							aMessage.appendState("Job already printed");
			  	    		}
						foundy = true;
			 			break;
		    			}
					} // for
		 	}
			else {
				// Reached when the job was found and marked in the input queue.
				aMessage.append(VERSION+"2 4 1 2 ");
				aMessage.appendState("Job marked for delete");
			}

			if( foundx==false && foundy==false ){
				aMessage.append(VERSION+"4 4 1 1 ");
	        		// An unknown id lower than this connection's lfn is reported as possibly
	        		// already printed, a higher one as not known.
	        		if(number<lfn) {
					aMessage.appendState("DeleteRequest fails, Job may be already printed");
	        		}
				else {
					aMessage.appendState("DeleteRequest fails, Job not known");
				}
			}
			i++;
		} while( i<aLine );
		// Removes the final character of the reply.
		aMessage.setLength(aMessage.length()-1);
  		return aVPos;
	}

	/**
	 * This method answer the XOMS SAP Get-commands<p>
	 *
	 */
	 public void run(){	
 		/* ** Helpers and counters  */
		List<Integer> reportedJobs = new ArrayList<>();

		// Filled by polling and handed to JobRefresh once the final handshake succeeds.
		List<Integer> doneJobs = new ArrayList<>();

 		/* Input and Output Stream */
	 	DataInputStream in = null;
	 	DataOutputStream out = null;

		// Number of command lines; also the count report prints when logging.
		int line = 0;

		try{
			/* ** Helpers and counters */
			int host_number = 0;
			boolean transmiterror = false;

			/* ** LoadBalancingMode */
			boolean lbhost_job = false;
			boolean lbhost = false;

      	// Reads block at most 20 seconds before an exception ends the request.
      	client.setSoTimeout(20000);
			in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
			out = new DataOutputStream(client.getOutputStream());

			/* ** read COMMAND Request and parse it */
			int i = in.readInt( );
			// The length word must be 1..65536 bytes; anything else ends the connection without a
			// reply.
			if( i<1 || i>K_64 ) throw new IOException("XomsGetCommand: invalid command length "+i);

			/* ****** Memory improvement ******** */
			byte[] commandMessage = new byte[i];
			in.readFully(commandMessage,0,i);

			//the COMMAND has to end with a zero byte
			i--;

			// A final zero byte is acknowledged with 0, anything else with 2 and no reply.
			if( commandMessage[i]==0 ){
            			out.write(0);

            			// The terminator is not part of the text; lines are split on '\n'.
            			cmdarray = new String(commandMessage,0,i).split("\n");

		    		line = cmdarray.length;
		    		// A comma in the host line switches on load-balancing mode.
		    		if( cmdarray[0].indexOf(',')>0 ) lbhost = true;
		    		i--;
		    		// A '#' before the terminator marks the command as not to be load balanced and
		    		// clears oms_used[0], which makes the next exe_hostquery reset the host list.
		    		if( commandMessage[i] != '#' ) lbhost_job = true;
		    		else oms_used[ host_number ] = false;
			} // fi
			else {
		    		// The last byte is logged as the return code.
		    		i = commandMessage[commandMessage.length-1];
		    		XOMSX.doLog( "XomsGetCommand HandshakeFailed! [T:"+lfn+"RC:"+i+"]\r\n"+(new String(commandMessage)+"\r\n"));
		    		out.write(2);
		    		transmiterror = true;
			} // fi else commandMessage[commandMessage.length-1]

			XOMSJob omsJob = null;

			int vpos = 0;
			boolean addjob = false;
			boolean polling = false;
			boolean loadbalance = false;

			/* ** Answer COMMAND request */
			StringQueue message = new StringQueue(i);
			if( !transmiterror ){
				message = new StringQueue(i);
		    		if( cmdarray[1].startsWith("-submit") ){
			    		/* Submit request */
					if( (XOMSServer.exit==true && lbhost==true) || XOMSServer.is_starting==true ){
		    				message.append("java.net.ConnectException: Connection refused no further Information");
						omsJob = null;
					}
		    			else {
			    	   		// A trailing "-zip" line is not counted as a parameter.
			    	   		if( cmdarray[line-1].equals("-zip") ){
				    	   		line--;
 			    	   		}
		  	   			omsJob = submit(in,lbhost_job,lbhost,message,line);
					}

				   	if( omsJob!=null ){
		    	   			// Success reply: class and area codes, the file marker and job number,
		    	   			// a transfer state and finally the job number line.
		    	   			if( !addjob ){
					           	addjob = true;
					           	message.append(VERSION+omsJob.getClassCode()+" "+omsJob.getAreaCode()+" "+XOMSServer.getFileMarker()+omsJob.getLfn()+" ");
		        	   	    	message.appendState("Transfering Job "+XOMSServer.getFileMarker()+lfn);
					            message.append(Integer.toString(lfn));
		                 	}
				    	    	if( XOMSServer.jobreport ) 
							XOMSServer.appendSAPText("\n"+XOMSServer.getFileMarker()+omsJob.getLfn()+"  Host: "+cmdarray[0]+" <"+omsJob.getSapSpoolID()+"-"+omsJob.getRmgname()+">  Size: "+omsJob.getFsize()+" bytes");
				   	}
			   	} // fi submit
			   	else if( XOMSServer.exit==true ) message = new StringQueue("java.net.ConnectException: Connection refused, no further Information");
			   	/* polling request */
			   	else if( cmdarray[1].startsWith("-polling") ){ 
					// polling is remembered so JobRefresh runs after the final handshake.
					polling = true;
					loadbalance = polling(lbhost_job,loadbalance,lbhost,message,line, reportedJobs, doneJobs);
	   			} else if( cmdarray[1].startsWith("-query") ){ 
					/* query-command Request */
					loadbalance = query(lbhost_job,loadbalance,lbhost,message,line);
	   			} else if( cmdarray[1].startsWith("-start") ){ 
					/* start-command Request */
					loadbalance = handleStart(lbhost_job,loadbalance,lbhost,message,line);
			   	} else if( cmdarray[1].startsWith("-refresh") ){ 
			    	/* refresh Drucker command */
					if( line<3 )
						report(PARAMETER_MISSING,line);
					else XOMSX.executeRunnable(new XOMSComRefresh(cmdarray),"XomsComRfresh");
				} else if( cmdarray[1].startsWith("-jobquery") ){ 
					/* jobquery-command Request */
					vpos = jobQuery(vpos,message,line);
				} else if( cmdarray[1].startsWith("-cancel") ){ 
					// vpos carries the last queue position from one id to the next.
					vpos = cancel(vpos,message,line);
				} else {
		   			// Unknown command: the first later line starting with "-" chooses the error
		   			// template, and only submits get the extra "-1" line.
		   			message.append(VERSION);
		   			boolean found = false;
		   		
		   			for( i=2; i<line; i++ ){
						if( cmdarray[i].startsWith("-")){
							if( cmdarray[i].startsWith("-submit") )
		    					message.append("1 1 - ");
							else if( cmdarray[i].startsWith("-polling") )
		    					message.append("....000000X 1 4 ");
							else if( cmdarray[i].startsWith("-jobquery") )
		    					message.append("2 2 1 2 0 0 0 ");
							else if( cmdarray[i].startsWith("-cancel") )
		    					message.append("2 2 1 2 ");
							else if( cmdarray[i].startsWith("-query") )
		    					message.append("....000000X 1 4 ");
							else if( cmdarray[i].startsWith("-start") )
		    					message.append("1 ");
		
							message.appendState(":Invalid CommandLine");
		
							if( cmdarray[i].startsWith("-submit") ) message.append("-1");
		
			    			found = true;
			    			break;
						}
					}
					// No option line was found either.
					if( !found ) message.append("1 1 - :UnknownCommand:\n-1");
	
					report("<XomsGetCommand "+message.toString()+">\r\n",line);
		    	   	} // fi else cancel
	   		} // fi XOMS commands

	   		/* COMMAND Finish */
  			if( !transmiterror ){
    			// The length sent excludes the zero byte appended next, so the peer receives the
    			// length and then that many bytes plus one.
    			out.writeInt(message.length());
    			message.append('\0');
	    		out.write(message.getBytes(),0,message.length());
	    		out.flush();

	    		// The peer confirms with 0; 99 means the operation was aborted from outside, so
	    		// the job is not stored and no refresh runs.
	    		if( (i=in.read())!=0 ){
		    		message.deleteAll();
		    		message.append( "XomsGetCommand: FinalHandshake *Failed* [T:"+lfn+",RC:"+i+"]\r\n");
		    		if( i==99 ) message.append( "Current Operation aborted by external Request!\r\n");
		    		report( message.toString() ,line);
		    	}
	    	
		    	if( i!=99 ){
	      		/* Talk-end of the call-backs Request */
		    		if( addjob ){
				    	// A submitted job is stored to file and its number registered before it
				    	// joins the pool, or the input queue when the pool is full; afterwards a
				    	// poll's reported and done jobs go to JobRefresh.
				    	XOMSCom.getFileJobDAO().jstore(omsJob,"XomsGetCommand");
				    	XOMSCom.getLFNDAO().add(omsJob.getLfn() );
	
		   			/* Job cache full?  */
					if( !XOMSCom.getJobDAO().addjob(omsJob) ) XOMSCom.getInputJobDAO().add(omsJob);
				}
		    	    	
		    	/* Write Regestered Jobs in POLLING Mode  */
		    		if( polling ) new JobRefresh(reportedJobs,doneJobs,false).exec();
		    	}
	    	}
	   	} catch( Exception e ){
			// Any failure is logged with the connection number and slot indices; the cleanup below
			// still runs.
			report("XomsGetCommand: JobExecutionFailure! [TIN:"+lfn+","+index+","+newindex+"]"+XOMSX.handle_exception(e)+"\r\n",line);
    		}
	   		
    		/* Cleaning the Timers  */
    		if( newindex>=0 ) tbuf_iused[newindex] = false;
		// Only buffers are freed here; the timer slot is freed by its watcher thread.
		if( newindex2>0 ) tbuf_iused[newindex2] = false;

		/* Cleaning the TCP/IP connection  */
		try{
			in.close();
			out.close();
			client.close();
		}
		catch( Exception e ){}

		// Only a thread taken from the pool lowers the pool's thread count.
		if( count_thread ) XOMSX.increaseThreadAmount(-1);
    	}

	/**
	 * Builds the header: a six-digit counter, "\ " as error-flag space and nineteen U flags, then
	 * prefixes the version and four device flags; pos is the command line holding the printer
	 * name.
	 */
	private void get_queuestate(StringQueue sb, int pos, boolean ask_spooler) {
		sb.append("000000");

  		/* timer_flag */
  		sb.append("\\ ");

      		/* Flags  */
		sb.append("UUUUUUUUUUUUUUUUUUU");

		sb.append(" ");
   		if( XOMSServer.exit==false ){
	   		String dev;
    			/* Spool_status taken from the spooler  */
    			if( !ask_spooler ) dev = get_deviceinfo(cmdarray[pos]);
     			else {
				// Asks the spooler directly and waits up to 5 seconds on its threadlog monitor
				// before reading the message.
				XOMSCom3 xc3 = new XOMSCom3(2,0,cmdarray[pos]);
				xc3.exec();
		    		synchronized( xc3.threadlog ){
	 				try{ xc3.threadlog.wait(5000); } catch( InterruptedException e ){}
				}
     				dev = xc3.get_message();
     			}

      			// No device found: default flags with class 4, area 1 and the ready state.
      			if( dev.equals("") ){
				sb.insert(0,VERSION+Q_FLAG+P_FLAG+A_FLAG+PN_FLAG);
				sb.append(CLASSCODE_INFORMATION+AREACODE_SPOOLER+XOMSDEVICE_STATE);
      			}
    				else {
				// dev is cut at fixed offsets: four flag characters, four characters of class and
				// area codes, then the state text.
				sb.insert(0,VERSION+dev.substring(0,4));
				sb.append(dev.substring(4,8));
	    			sb.appendState(dev.substring(8));
    			}
	}
      	else {
      		// While shutting down the header gets "..." plus the PN flag and class 3, area 1.
      		sb.insert(0,VERSION+"..."+PN_FLAG);
      		sb.append("3 1 ");
     		sb.appendState(XOMSServer.omsname+" shutting down");
      	}
   	}

	/**
	 * Retrives the device info for the LOMS printer
	 */
    	private String get_deviceinfo( final String loms_drucker ) {
		// Returns the first device whose host printer equals the name, formatted as flags, class
		// code, area code and message; empty string if none matches.
		for ( XOMSDevice next : XOMSCom.getDeviceDAO().getDevices() ) {
    			if( loms_drucker.equals(next.getHostPrinter()) ){
				return next.getQueueFlag()+next.getPrintingFlag()+next.getAlarmFlag()+next.getPrintingNowFlag()+next.getClasscode()+" "+next.getAreaCode()+" "+next.getMessage();
			}
		}
		return "";
	}

	/**
	 * Logs a problem together with the command lines
	 */
	private void report( String state, int aLine )
	{
		// Appends the first aLine command lines, numbered from 0, after the state text.
		StringQueue stb = new StringQueue(state);
		for( int k=0; k<aLine; k++ ){
			stb.append(k+": "+cmdarray[k]+"\r\n");
		}
		XOMSX.doLog(stb.toString());
	}
	
	/**
	 * Marks the slot used, then sleeps up to fifteen one-second steps or until the slot is
	 * interrupted, then sets the interrupt flag and frees the slot; each request's waits are thus
	 * bounded by about 15 seconds.
	 */
	private Runnable getTransferWatcher( final short aIndex,final boolean aCountThread ){
		return new Runnable(){
			public void run(){
				tbuf_iused[aIndex] = true;
				for( short k=0; k<15; k++ ){
					try{ Thread.sleep(1000); } catch( Exception e ){}
					if( isTbuf_interupted(aIndex) ) break;
				}
				/* Set tbuf_interupted flag  */
				tbuf_interupted[aIndex] = true;
				/* Release the timer  */
				disableTbuf_iused(aIndex);
	
				if( aCountThread ) XOMSX.increaseThreadAmount(-1);
			}
		};	
	}

    	/**
     	 * Looks for a free buffer or timer <br>
	 * Every request has a maximum of TIMER_AMOUNT.<br>
	 * The space up to TRBUF_AMOUNT is extra.
      	 */
    	private synchronized short get_timer( boolean mod ) 
	{
		// The class lock serialises all instances, since the counters and flags are static.
		synchronized( XOMSGetCommand.class ){
		short dcount = 0;

    		/* Timer  */
    		if(mod) {
	   		do{
	    			dcount++;
	    			if(dcount>=TIMER_AMOUNT) break;
	    			if( ++timer_counter==(TIMER_AMOUNT-1) ) timer_counter = 0;
	   		} while( tbuf_iused[timer_counter] );

	   		if( dcount==TIMER_AMOUNT ) return -1;
    	   		else {
    	   			// The interrupt flag is cleared before the watcher starts so the new request's
    	   			// waits are not cut short.
    	   			tbuf_interupted[timer_counter] = false;
    	   			if( XOMSX.isFullThreadPool() ) new Thread(getTransferWatcher(timer_counter,false)).start();
    	   			else XOMSX.executeRunnable(getTransferWatcher(timer_counter,true),"Transfer-Watcher");
					
    	   			oms_tbuf[timer_counter] = "";
    	   			return timer_counter;
    	   		}
      		}

    		/* Buffer  */
    		else {
    			// Buffers rotate over 128..319: a counter of 319 steps to 320 and wraps to 128.
    			// Unlike timers, the slot is marked used here.
    			do{
	    			dcount++;
	    			if(dcount>=TRBUF_AMOUNT) break;
	    			if( ++index_counter==TRBUF_AMOUNT ) index_counter = TIMER_AMOUNT;
	   		} while( tbuf_iused[index_counter] );
	
	   		if( dcount==TRBUF_AMOUNT ) return -1;
	   		else {
	     			tbuf_iused[index_counter] = true;
	     			oms_tbuf[index_counter] = "";
	     			return index_counter;
	   		}
      		}
		}
   	}

    	/**
     	 * Return the OMS with lowest workload when argument workload is true.<br>
    	 * Otherwise it returns the position of the first used Backup-Host.
       	 */
	private synchronized short exe_hostquery(final String cmd,final boolean workload) {
		// cmd is a comma-separated host list; text after the last comma is ignored. New hosts go
		// into the first free slot, a known host stops at its own slot, and hosts registered after
		// the local one get an XOMSGetInfo thread. The result is the least loaded registered host
		// after the local one, or -1, when workload is set; otherwise it is the 1-based position
		// of the local host.
		synchronized( XOMSGetCommand.class ){
		int start = 0;
		int end;
		int jobamount = OFFLINE;

		boolean begin = false;
		short i = 0;

		short hostindex = -1;
		short pos = 0;

		String host;

		/* Reset the used entries of the OMS_HOST-list  */
		if( oms_used[i]==false ){
			while( oms_used[++i] ) oms_used[i] = false;
		}

		// Empty names from doubled commas are skipped.
		while( (end=cmd.indexOf(',',start))>0 ){
			host = cmd.substring(start,end);
	    		start =  ++end;

	    		if( host.equals("") ) continue;

	    		for( i=0; i<omshost_amount; i++ ){
				if( !oms_used[i] ){
		     			oms_hosts[i] = host;
		    			oms_used[i] = true;
		    			oms_int[i] = OFFLINE;
			 		if( begin ){
                				/* Cyclicall thread-command-transmission by Load Balanceing  */
                				XOMSGetInfo xg = new XOMSGetInfo(i,host);
                				xg.setPriority( XOMSServer.d_priority-1 );
                				xg.setName("xomsgetinfo_"+i);
                				xg.start();
			 		}
					break;
		    		}
				if( host.equals(oms_hosts[i]) ) break;
			} // for

    	  		// The local host is the first one checkaddress accepts; for "a,b,c," with b local,
    	  		// pos ends as 2.
    	  		if( begin==false ){
     				pos++;
     				i = XOMSServer.checkaddress(host );
	   				if( i>=0 ) begin = true;
	   			}
	    			else if( workload ) {
		   				/* Make sure that the host is binded  */
		   				for( i=pos; i<omshost_amount; i++ ){
		    					if( oms_used[i] ){
			    					// Only hosts with a workload below OFFLINE can be chosen, and
			    					// the lowest wins.
			    					if( host.equals(oms_hosts[i]) && jobamount>oms_int[i] ){
		        			   		   	hostindex = i;
		    				    	   		jobamount = oms_int[i];
				    				   	break;
			    					}
						} else break;
					} // for
	   			} // fi else begin==false
		} // while

		// hostindex stays -1 if no host after the local one has a known workload.
		if( workload ) return hostindex;

		return pos;
		}
	}

	/**
	 * Forwards the command to every registered host after the local one and returns pairs, from
	 * index 1, of buffer slot and host slot; index 0 holds the number of hosts before the local
	 * one. Unused pairs stay 0, which ends the readers' loops.
	 */
	private short[] exe_hostpoll( String[] cmd ){
		boolean retry = XOMSServer.threadFlags[ 20 ];
		short index = exe_hostquery(cmd[0],false);

		// Sized for one entry per host slot from the local position on; with "a,b,c," registered
		// in order from empty slots, index 2 gives eleven pairs' room for 16 hosts and the loop
		// starts at slot 2, host c.
		short[] indexlist = new short[2*(1+omshost_amount-index)];
		indexlist[0] = (short)(index-1);
		// The rename changes the shared command array, so later code here also sees "-query1".
		if( cmd[1].equals("-query") ) cmd[1] = "-query1";
		if( cmd[1].equals("-start") ) retry = true;

 		index = 0;
	 	for( int k=1+indexlist[0]; k<omshost_amount && oms_used[k]; k++ ){
			// Offline hosts are only retried when threadFlags[20] is set or the command is a
			// start; skipped ones raise the error flag.
			if( retry || oms_int[k]!=OFFLINE ){
				index++;
				// A -1 slot is kept in the list; readers treat a negative slot as a buffer
				// overflow and stop.
				indexlist[index] = get_timer(false);
				indexlist[++index] = (short)k;
				if( indexlist[index-1]!=-1 ){
					oms_tbuf[indexlist[index-1]] = "";
					new XOMSCommand(cmd,indexlist[index-1],oms_hosts[k],-1L).exec();
				} else XOMSX.doLog("XomsGetCommand: *** Buffer overflow ***\r\n");
			} 
			else iflag = true;
		} // for
		
		return indexlist;
	}

	/**
	 * Adds the answers of the load balanced hosts to the message
	 */
	private void exe_addloadbalanced( short[] aIndexList,final StringQueue aMessage ){
		// For each pair, waits in 50 ms steps until the host answers or this request's timer runs
		// out, which stores "#".
		for( short k=1; k<aIndexList.length; k+=2 ){
			if( aIndexList[k]==0 ) break;

			if( aIndexList[k]<0 ){
				iflag = true;
				break;
			}

			while( oms_tbuf[aIndexList[k]].length()==0 ){
				if( tbuf_interupted[index] ) oms_tbuf[aIndexList[k]] = "#";
				else {
					try{ Thread.sleep(50); }
						catch( Exception e ){}
				}
			}
			if( oms_tbuf[aIndexList[k]].charAt(0)=='#' ) iflag = true;
			else {
			  	// A remote 'X' at offset 15 passes its error flag on to this reply.
			  	if( oms_tbuf[aIndexList[k]].charAt(15)=='X' ) iflag = true;
			  	/* strip leading zeros of the counter */
			  	String sub = oms_tbuf[aIndexList[k]].substring(9,15);
				// The remote counter at offsets 9..15 loses its leading zeros: "000012" becomes
				// "12" and adds 12, "000000" becomes "0" and adds nothing.
				while( sub.charAt(0)=='0' && sub.length()>1 )
					sub = sub.substring(1);

				if( sub.charAt(0) != '0' ) {
					count += Integer.parseInt(sub);
					int i;
					// Everything after the remote header line is appended as job lines.
					if( (i=1+oms_tbuf[aIndexList[k]].indexOf('\n'))>0 )
			    			aMessage.appendLine(oms_tbuf[aIndexList[k]].substring(i));

             				oms_tbuf[aIndexList[k]] = "";
				}
			}
			// The buffer is freed whatever the answer was.
			tbuf_iused[aIndexList[k]] = false;
		} // for

		// Drops a trailing newline left by the last appended answer.
		if( aMessage.charAt(aMessage.length()-1)=='\n' ) aMessage.setLength(aMessage.length()-1);
	}

	private void exe_addimported( final StringQueue aMessage ){
		// The import answer ends with a count line and a flag line; in "J1\n3\nt" lf is 4, start
		// becomes 3, the count "3" is added, 't' sets the error flag and "J1\n" is appended.
		if( !tbuf_interupted[index] && oms_tbuf[newindex].charAt(0)!='#' ){
			int lf = oms_tbuf[newindex].lastIndexOf('\n');
			int start = oms_tbuf[newindex].lastIndexOf('\n',lf-1);
			String sub = oms_tbuf[newindex].substring(++start,lf);
			if( !iflag && oms_tbuf[newindex].charAt(lf+1)=='t' ) iflag = true;

			count += Integer.parseInt(sub);

			aMessage.append(oms_tbuf[newindex].substring(0,start));
			oms_tbuf[newindex] = "";
		}
	}

	/**
	 * Shrinks a start reply: words ending ",\" that equal an entry of RFC_MESSAGES are replaced by
	 * that entry's index; if the text is still over 111 characters the escapes are removed, and
	 * over 105 host names are replaced by their slot numbers.
	 */
	private void mcompress( final StringQueue aMessage ){
		String sub;
		StringQueue sq = new StringQueue(256);
	
		// The final character is replaced by ",\ " so the last word also ends in ",\" and gets
		// checked.
		aMessage.setLength(aMessage.length()-1);
		aMessage.append(",\\ ");
		
		while( aMessage.hasNext() ){
			// Words are taken with getNext(' '); count serves only as scratch in this method.
			sub = aMessage.getNext(' ');
			if( sub.endsWith(",\\") ){
				count = sub.length()-2;
				for( int i=0; i<XOMSConfig.RFC_MESSAGES.length; i++ ){
					if( count==XOMSConfig.RFC_MESSAGES[i].length() &&
							sub.regionMatches(0,XOMSConfig.RFC_MESSAGES[i],0,count) ){
						sub = i+",\\";
						break;
		   			}
				} // for
		  	} // if sub.endsWith
			sq.append(sub+" ");
		} // while
		
		// Turns the marker's ',' back into a newline and cuts the two characters after it, so
		// "ready.,\ " ends as "ready.\n".
		sq.setCharAt(sq.length()-3,'\n');
		sq.setLength(sq.length()-2);
		
		aMessage.deleteAll();
		if( sq.length() > 111 ){
			// A ':' or ',' followed by a backslash is copied alone and the next two characters are
			// skipped; the last character of sq is never copied and a newline is added instead.
			for( int i=0; i<sq.length()-1; i++ ){
				char ch = sq.charAt(i);
				if( sq.charAt(i+1)=='\\' && (ch==':' || ch==',') ) i += 2;
				aMessage.append(ch);
			} // for
	
			aMessage.append('\n');
			if( aMessage.length() > 105 ){
				aMessage.setCharAt(aMessage.length()-1,',');
                // The first two characters are kept; each part whose text, minus its last two
                // characters, equals a registered host is written as that host's slot number plus
                // those two characters, and parts matching no host are not copied.
                String[] ss  = aMessage.split(',');
				ss[0] = ss[0].substring(2);
				aMessage.setLength(2);		
				for( int i=0; i<ss.length; i++ ){
					count = ss[i].length()-2;
					for( int z=0; z<omshost_amount; z++ ){
						if( count==oms_hosts[z].length() && ss[i].regionMatches(0,oms_hosts[z],0,count) ){
							aMessage.append(z+ss[i].substring(count)+",");
							break;
						} // fi
					} // for
				} // for
	            aMessage.setCharAt(aMessage.length()-1,'\n');
			} // fi
		} // if sq.length() > ...
		else aMessage.append(sq.getBytes(),0,sq.length());
	}
	/**
	 * Initialisisation of the Oms Host buffers
	 */
	public static void ini( final String aMaxHostValue ){
		// The host count is the number before the first comma; a parse failure gives 16, and a
		// value without a comma keeps the current count.
		int i = aMaxHostValue.indexOf(',');
		if (i > 0) {
			try {
				omshost_amount = Short.parseShort(aMaxHostValue.substring(0,i));
			} catch (Exception e) {
				omshost_amount = 16;
			}
		}
		// Host arrays get two spare entries beyond the configured count.
		oms_hosts = new String[omshost_amount+2];
		oms_used = new boolean[omshost_amount+2];
		oms_int = new int[omshost_amount+2];

		oms_tbuf = new String[ TRBUF_AMOUNT ];
		tbuf_interupted = new boolean[TIMER_AMOUNT];
		tbuf_iused = new boolean[ TRBUF_AMOUNT ];

		// Host names start empty so name comparisons never meet null.
		for( int z=0; z<(omshost_amount+2); z++ ) oms_hosts[z] = "";
	}
	public static String getOmsHost(final int aIndex) {
		return oms_hosts[aIndex];
	}
	/**
	 * @return the omshost_amount
	 */
	public static short getOmshost_amount() {
		return omshost_amount;
	}

	/**
	 * @return the tbuf_interupted
	 */
	public static boolean isTbuf_interupted( int aIndex ) {
		// Valid only for timer slots, below TIMER_AMOUNT.
		return tbuf_interupted[aIndex];
	}
	/**
	 * Clears the tbuf_iused flag at the specified position
	 */
	public static void disableTbuf_iused( int aIndex ) {
	 // Used by the watcher to free its timer slot.
	 tbuf_iused[aIndex] = false;
	}
}
