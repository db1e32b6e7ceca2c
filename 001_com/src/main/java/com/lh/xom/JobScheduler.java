package com.lh.xom;

import com.lh.xom.queue.IntegerQueue;
import com.lh.xom.queue.StringQueue;

import java.io.File;

/**
 * The class implements the SAP spoolfile processing.
 * It takes the obtained jobs, checks their spoolfiles and assigns them
 * to the corresponding jobs of the WorkPool.
 */

public class JobScheduler extends Thread {
	
	private static final int VF_LENGTH = 256;
	private static StringBuffer ftMessage = new StringBuffer(256);
	private static Integer nextlfn = 0;
	private static int exhaustedCounter;
	private static String[] exhaustedJobs = new String[10];
	private String workdir;
	private String ftError = "";
	private StringQueue js;
	private StringQueue jobname;
	private int round;
	private int joblen;
	private short pc;
	private boolean success, transfer, in_queued, isfile;
	private File prtfile;
	private IntegerQueue vf;

	public JobScheduler(String filepath) {
		workdir = filepath;
	}

	/**
	 * JobScheduler class; i.e. it is an implementation of a Thread class.
	 */
	public void run() {					// check of spool and execution of jobs
		XOMSX.doLog("#JobScheduler started");
		XOMSServer.threadFlags[4] = true;
		jobname = new StringQueue (workdir + File.separator + "sap");
		js = new StringQueue (64);
		vf = new IntegerQueue(VF_LENGTH, 0);
		js.append('R');				// jobstate = RUNNING
		joblen = jobname.length();

		while (XOMSServer.exit == false) {	// go immediately to sleep only if database is empty
			if (XOMSCom.getObtainedJobDAO().size() != 0)
				nextlfn = XOMSCom.getObtainedJobDAO().removeNext();
			else {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				continue;
			}
			if (nextlfn == null) {
				XOMSX.doLog("#JobScheduler: *Warning* invalid QueueEntry detected, skipped.");
				continue;
			}
			if (nextlfn < 0) {
				transfer = false;
				nextlfn = -nextlfn;
			} else
				transfer = true;

		// Here all continued activities (process the SAP job by JobCallAPI)

			jobname.setLength(joblen);
			jobname.appendlfilled ('0', 14, nextlfn + ".prt"); // set the filename
			success = false;						// job not even in execution
			in_queued = XOMSCom.getInputJobDAO().isEmpty();
			round = 0;

			if (ftMessage.length() > 4096)		// compress invalid EntryList
				compressFtMessage();

			prtfile = new File (jobname.toString());
			isfile = prtfile.isFile();

			vf.set(nextlfn % VF_LENGTH, nextlfn);
			if (vf.getOccurrences(nextlfn) > 1) {
				XOMSX.doLog("#JobScheduler, *Warning* Job " + nextlfn +
					" already present, skipped\r\nExistenceCheck: <IT:" + isfile + "," + transfer +
					">");
				continue;
			}
		// setup logically a WorkPool via XOMSJob objects
			while (!success) {
				int k = 400;				// 400*50 ms --> wait 20 seconds
				while (XOMSCom.getJobDAO().isBusy()) {
					try {
						Thread.sleep(50);
					} catch (Exception e) {}
					if (--k == 0) {
						XOMSX.doLog("#JobScheduler\r\n*Warning* XomsManager exceeds TimeFrame, skipped.");
						break;
					}
				}

				if(XOMSServer.exit) break;

				for (XOMSJob nextJob: XOMSCom.getJobDAO().getJobs()) {
					if (nextJob.getLfn() == nextlfn) {	// check if job already in WorkPool
						success = true;
						js.setLength(1);				// j.s. == RUNNING
						js.appendLine (Integer.toString(nextlfn));
						pc = nextJob.getpermission (false);
						nextJob.setFilename(jobname.toString());
						nextJob.setFilesubmit (true);
						if (prtfile.length() != nextJob.getFsize()) {
							transfer = false;
							ftMessage.append(nextlfn + "\u001bFileTransfer corrupted, InvalidFileSize Job: " +
								XOMSServer.getFileMarker() + nextlfn +"\n");
						}
						if (nextJob.isDelete()) {
							js.appendLine ("Job deleted by SAP request " + XOMSServer.getFileMarker() + nextJob.getLfn());
							js.append ("6\n1\n2\n4\n\u0000");
							new File (nextJob.getFilename()).delete();
						} else {
							if (transfer) {
								js.appendLine("Job pending in WorkPool " + XOMSServer.getFileMarker() +
									nextJob.getLfn());
								js.append ("2\n1\n2\n4\n\u0000");
								XOMSCom.getSubmitJobDAO().add(XOMSCom.getJobDAO().getJobIndexByLFN(
									nextJob.getLfn()), true);
							} else {
								nextJob.setJoberror(true);
								if (getFtMessage())
									js.appendLine(ftError);
								else
									js.appendLine("FileTransfer failed Job: " + XOMSServer.getFileMarker() +
										nextlfn);
								js.append ("4\n1\n2\n1\n\u0000");
							}
						}
						nextJob.incrementEnter();
						if (!transfer) {
							try {
								new File (nextJob.getFilename()).delete();	// delete invalid spoolfile
							} catch (Exception e) {}
						}
						XOMSCom.getJobDAO().setJobState (js.toString(), nextJob.getLfn());
						nextJob.resetpermission (pc);
						JobState sjt = new JobState (js.toString());
						sjt.exec();
						break;
					}
				}

				if(success) break;

				if (round > 60) {		// too many tries
					if ((round = verifyJob(nextlfn)) == 0)
						continue;		// job found again, retry at once
					else {				// otherwise failure/timeout
						XOMSX.doLog("JobScheduler failure, Job " + XOMSServer.getFileMarker() + nextlfn +
								" exhausted (InputQueue/Workpool), skipped\r\nExistenceCheck: <IT:" + isfile +
								"," + transfer + ">");
						mark();
						setExhaustedJob(prtfile.getAbsolutePath(), prtfile.length());
						break;
					}
				}

				if (in_queued) {
					round++;
					in_queued = XOMSCom.getInputJobDAO().isEmpty();
				} else if (checkJob(nextlfn) == null)
					round++;

				try {
					Thread.sleep(750);
				} catch (InterruptedException e) {;}
			}
		}

		XOMSX.doLog("#JobScheduler stopped");
		XOMSServer.threadFlags[4] = false;
	}

	private XOMSJob checkJob (int aLFN) {
		XOMSJob oj;
		synchronized (XOMSCom.getInputJobDAO()) {
			oj = XOMSCom.getInputJobDAO().getByLFN(aLFN);
			if (oj != null)
				XOMSCom.getJobDAO().disableBusy();
		}
		return oj;
	}

	private int verifyJob (int lfn) {
		if (XOMSCom.getJobDAO().isBusy())
			return 0;

		StringQueue sq = new StringQueue (VF_LENGTH);
		String fname;
		int rc = XOMSCom.getLFNDAO().getOccurences(lfn);
		boolean repeat = false;

		sq.append("#JobWatch: IncHistoryBufferCheck: " + XOMSServer.getFileMarker() + lfn +
			",  VF_IDX: " + rc + "\r\n");
		do {
			boolean found = false;
			for (XOMSJob nextJob: XOMSCom.getJobDAO().getJobs()) {
				rc = nextJob.getpermission (true);
				if (nextJob.isFinalreport() || nextJob.getLfn() != lfn) {
					nextJob.resetpermission ((short)rc);
					continue;
					}

				nextJob.resetpermission ((short) rc);
				sq.append("[WorkPoolState: 1," + lfn + "," + XOMSCom.getJobDAO().getJobIndexByLFN(nextJob.getLfn()) +"] (Success)\r\n");
				rc = 0;
				found = true;

				if (XOMSCom.getJobDAO().getJobIndexByLFN(nextJob.getLfn()) >= XOMSCom.getJobDAO().getJPoolSize()) {
					sq.append("WorkpoolBorder is invalid, current Limit resized. <" + XOMSCom.getJobDAO().getJPoolSize() + "," +
						XOMSCom.getJobDAO().getJobIndexByLFN(nextJob.getLfn()) + ">\r\n");
					XOMSCom.getJobDAO().setJPoolSize(XOMSCom.getJobDAO().getJobIndexByLFN(nextJob.getLfn())+1);
				}
				break;
			}
		// here leave full job check - maybe Job is not yet pooled
			if (!found) {					// job is not in the WorkPool
				sq.append ("[WorkPoolState: 0," + lfn + "," + XOMSCom.getJobDAO().getJPoolLimit() + "] (*Failed*)\r\n");
				boolean inqEmpty = XOMSCom.getInputJobDAO().isEmpty();
				rc = XOMSCom.getInputJobDAO().size();
				sq.append("[InQueueState: " + rc + "," + inqEmpty + "]");
				if (!inqEmpty) {
					sq.append(" (Success)\r\n");
					XOMSJob checkedJob = checkJob(lfn);		// check again & disable
					if (checkedJob != null) {
						sq.append("[InQueueCheck:" + lfn + "] (Success)");
						rc = 0;
						break;
					}
					if (!repeat && (XOMSCom.getInputJobDAO().size() != rc ||
							XOMSCom.getInputJobDAO().isEmpty())) {
						sq.append("InQueueCheck aborted (StatusChange) <" + lfn + ">\r\n");
						try {
							Thread.sleep(500);
						} catch (Exception e) {}
						repeat = true;
						continue;
					}
					sq.append("[InQueueCheck:" + lfn + "] (*Failed*)");
				}
				else
					sq.append(" (*Failed*)\r\n");
				sq.append("FileState    : ");
				rc = sq.length();						// job isn't in queue
				sq.append(XOMSServer.sapLogpath + File.separator + "afn_");
				sq.appendlfilled('0', 10, Integer.toString(lfn));
				sq.append(".job");
				fname = sq.substring (rc);
				File logfile = new File (fname);
				if (logfile.isFile()) {
					sq.append ("\r\nJobFile found,");			// job was input queued
					XOMSJob oj = XOMSCom.getFileJobDAO().jrestore(fname, "Jobwatch.verify");	// get stored job
					if (oj.getLfn() != 0 && !oj.isPrinted()) {					// content yield ?
						oj.setLfn (lfn);
						if (!XOMSCom.getJobDAO().addjob(oj))				// otherwise put job to input queue
							XOMSCom.getInputJobDAO().add (oj);
						sq.append(" Jobfile reloaded (Success)\r\n");
						rc = 0;
					} else
						sq.append(" ReloadeOperation *Failed*\r\n");
				} else {
					sq.append(" JobFile NotFound\r\nDoneFileCheck: ");
					rc = sq.length();
					sq.append(XOMSServer.sapLogpath + File.separator + "dfn_");
					sq.appendlfilled('0', 10, Integer.toString(lfn));
					sq.append(".job");
					fname = sq.substring (rc);
					logfile = new File (fname);
					if (logfile.isFile()) {
						sq.append(" Found ReloadeOperationForbidden (Job already done)\r\n");
						XOMSJob oj = XOMSCom.getFileJobDAO().jrestore(fname, "Jobwatch.verify2");
						if (oj.getLfn() != 0)
							sq.append (oj.toString(true));		// copy contents into message area
					} else
						sq.append(" NotFound\r\n");
				}
			}
			break;
		} while (true);

		XOMSX.doLog(sq.toString());
		try {
			Thread.sleep(50);
		} catch (Exception e) {}
		return rc;
	}

	private void mark() {
		for (int i = 0; i < vf.size(); i++)
			if (nextlfn.intValue() == vf.get(i))
				vf.set(i, 0);
	}

	private void compressFtMessage() {
		int minValue = Integer.MAX_VALUE;
		StringQueue sq = new StringQueue (ftMessage);

		ftMessage.delete(0, sq.length());
		for (XOMSJob nextJob: XOMSCom.getJobDAO().getJobs())
			if (!nextJob.isFinalreport() && nextJob.getLfn() > 0 &&
					nextJob.getLfn() < minValue)
				minValue = nextJob.getLfn();

		if (minValue == Integer.MAX_VALUE)		// no more valid Jobs exist
			return;

		while (sq.hasNext()) {
			String s = sq.getNext('\n');
			try {
				if (Integer.parseInt(s.substring(0, s.indexOf((char) 0x1b))) >= minValue)
					ftMessage.append(s + "\n");
			} catch (Exception e) {
				continue;
			}
		}
	}

	private boolean getFtMessage() {
		if (ftMessage.length() == 0)
			return false;

		StringQueue sq = new StringQueue (ftMessage);
		while (sq.hasNext()) {
			String s = sq.getNext('\n');
			try {
				int idx = s.indexOf((char) 0x1b);
				if (Integer.parseInt(s.substring(0, idx)) != nextlfn)
					continue;
				idx++;
				ftError = s.substring(idx).trim();
				return true;
			} catch (Exception e) {
				continue;
			}
		}
		return false;
	}

	/**
	 * Accessor for setting the file transfer warnings.
	 * @param aAppendix reason of the current warning
	 */
	public static void appendFtMessage(String aAppendix) {
		ftMessage.append(aAppendix);
	}

	private void setExhaustedJob (String filename, long fsize) {	// (*  setup '-</jobid>' *)
		StringQueue sb = new StringQueue (64);

		sb.appendLine ("\u0002-" + Integer.toString (++exhaustedCounter));
		sb.appendLine (Long.toString(fsize));
		sb.appendLine ("null\nnull\nnull\nnull");
		sb.appendLine (filename);
		sb.append ("null\nnull\nnull\n");
		exhaustedJobs[exhaustedCounter%10] = sb.toString();
		XOMSCom.getSubmitJobDAO().add (exhaustedCounter, false);
	}

	/**
	 * Accessor for retrieving exhausted job entries.
	 * @param pos position of the job, must be negative
	 * @return the lines of the stored job entry as <code>String[]</code>.
	 */
	public static String[] getExhaustedJob(int pos) {
		StringQueue sb= new StringQueue (exhaustedJobs [-pos%10]);

		return sb.split ('\n');
	}
}
