package com.lh.xom;

/**
 * Creates one <i>State</i> which corresponds with one SAP print job.
 */

public class JobState implements Runnable {
// variables for the QueueMessage handling
	private final int mj;
	private final String[] mj_state;
	private final char ch;
	private final boolean addmessage;
	private final int lfn;
	private final String state;	// the jobstatus plus the <EOO> flag
	private boolean finished = false;


	/** Setup an Object to handle the specified Jobstate (<code>aState</code>)
	 *  and it's corresponding lomsnumber (<code>aLFN</code>).
	 * @param aState the jobstatus to process following by the LomsNumber
	 * @param aLFN the lomsnumber of the job
	 */
	private JobState(String aState, int aLFN, String[] aMjstate, int aMj) {
		state = aState;
		ch = state.charAt(0);
		mj_state = aMjstate;
		mj = aMj;
		lfn = aLFN;
		addmessage = true;
	}

	/** Setup an Object to handle the specified Jobstate (<code>aState</code>)
	 *  and it's corresponding lomsnumber (<code>aLFN</code>).
	 * @param aState the jobstatus to process following by the LomsNumber
	 * @param aLFN the lomsnumber of the job
	 */
	public JobState(String aState, int aLFN) {
		this(aState, aLFN, null, 0);
	}


	/** Setup an Object to handle the specified Jobstate (<code>aMjstate[0]</code>)
	 *  and it's corresponding lomsnumber (<code>aLFN</code>).
	 *  The following indices of the array are processed as further jobstates.
	 * @param aMjstate an jobstate array
	 * @param aLFN the lomsnumber of the job
	 */
	public JobState(String[] aMjstate, int aLFN) {
		// aMjstate must hold at least one entry, and its length sets how many states run()
		// processes.
		this(aMjstate[0], aLFN, aMjstate, aMjstate.length);
	}

	/** Setup an Object to handle the specified Jobstate (<code>aState</code>).
	 *  The part of the String after the Jobstate identifier, which is here
	 *  separated by a 'TAB' character, expresses the time characteristics of the
	 *  job operation.
	 * @param aState the jobstatus to process following by the LomsNumber
	 */
	public JobState(String aState) {
		state = aState;
		// A state beginning with 'R' is handled as a job state ('J'), but its text is not appended
		// to the job's state history, because addmessage is false only for this case.
		ch = state.charAt(0) ==  'R' ? 'J' : state.charAt(0);
		mj_state = null;
		mj = 0;
		lfn = 0;
		addmessage = (state.charAt(0) != 'R');
	}

	/**
	 * Executes this state handler as an <i>XOMSX</i>-managed <code>Runnable</code>.
	 */
	public void exec () {
		XOMSX.executeRunnable (this, "JobState");
	}


public void run() {
	String status = state;

	try {
		if (ch == 'J') {
			int k = 0, j = 0, lfnmb = lfn;
			do {
				if (k > 0)
					status = mj_state [k];
				int x = status.indexOf ('\n'); 		// check if JOB, save this as it string and LFN
				if (lfnmb == 0)						// do ONLY if no instance execution
					lfnmb = Integer.parseInt (status.substring(1, x));
				int y = status.indexOf ('\n', x+1);
				String jobstatus = status.substring (x+1, y);
				// The '\r' added here is part of the text that the MainSpoolerQueue check in
				// setjobstate compares against.
				jobstatus += '\r';

				if (jobstatus.indexOf ('\t') < 0)	// if time is not present in string ...
					jobstatus = XOMSX.date(true) + '\t' + jobstatus;

				j = setjobstate (j, status.substring (y+1, status.lastIndexOf ('\n')), lfnmb, jobstatus);
			} while (++k < mj);
		} else if (ch == 'D' || ch == 'Q') {
			String[] dq_state = new String [5];
			int y, x = 1;
			y = 0;
			// A 'D' or 'Q' state needs five newline-terminated fields after the identifier. If one
			// is missing, indexOf returns -1 and substring throws, so the state is discarded in
			// run's catch block.
			for (int k = 0; k < 5; k++) {
				y = status.indexOf ('\n', y);
				dq_state[k] = status.substring (x, y++);
				x = y;
			}
			if (ch == 'D')
				setdevicestate (dq_state);		// Device or Queue state
			else
				setqueuestate (dq_state);
		} else if (ch == 's')
			XOMSServer.shutdown("");
		else {
			XOMSImport.jstates.append (status);
		}
	} catch (Exception e) {
		// Any parse failure in a state ends up here. The state is logged with its newlines shown
		// as '#'.
		XOMSX.doLog ("JobState: Invalid State detected, State discarded!" + XOMSX.handle_exception(e) + "State <" + status.replace('\n', '#') + ">");
	}
	// These lines are reached after success or failure, so the thread count is always decremented
	// once per run.
	finished = true;
	XOMSX.increaseThreadAmount(-1);
}

	private int setjobstate (int aPosition, String aStateCodes, int aLFN, String aJobStatus) {
		String jobstatus = aJobStatus;
		short key;
		int y, x;

		for (int k= aPosition; k < XOMSCom.getJobDAO().getJPoolSize(); k++) {
			if (XOMSCom.getJobDAO().getJob(k).getLfn() != aLFN)
				continue;

			aPosition= k;
			// The permission key taken here is handed back on both break paths, so no exit leaves
			// the job locked.
			key= XOMSCom.getJobDAO().getJob(k).getpermission (false);	// don't break anyone other
			// Jobs that are finalized or already printed receive no further updates.
			if (XOMSCom.getJobDAO().getJob(k).isFinalreport() || XOMSCom.getJobDAO().getJob(k).isPrinted()) {
				jobstatus = jobstatus.replace ('\r', ' ');
				XOMSCom.getJobDAO().getJob(k).resetpermission (key);
				break;
			}

			try {
				// A first code above '3', such as "4" or "6", marks the job as printed, while "2" does
				// not.
				if (aStateCodes.charAt(0) > '3')
					XOMSCom.getJobDAO().getJob(k).setPrinted (true);

				x = aStateCodes.indexOf ('\n');
				y = aStateCodes.indexOf ('\n', x+1);
				// The four codes are parsed as bytes. A non-numeric code throws; the permission is
				// handed back and the state is discarded by run's catch block.
				XOMSCom.getJobDAO().getJob(k).setJobstateCode (Byte.parseByte (aStateCodes.substring (0, x)));
				XOMSCom.getJobDAO().getJob(k).setAreaCode (Byte.parseByte (aStateCodes.substring (x+1, y)));
				x = aStateCodes.indexOf ('\n', y+1);
				XOMSCom.getJobDAO().getJob(k).setResultCode (Byte.parseByte (aStateCodes.substring (y+1, x)));
				XOMSCom.getJobDAO().getJob(k).setClassCode (Byte.parseByte (aStateCodes.substring (x+1)));
			} catch (RuntimeException e) {
				XOMSCom.getJobDAO().getJob(k).resetpermission (key);
				throw e;
			}
			byte fn = XOMSCom.getJobDAO().getJob(k).getClassCode();
			if (XOMSCom.getJobDAO().getJob(k).isCallback()) {
				if (addmessage) {
					XOMSCom.getJobDAO().getJob(k).getJobstate().appendLine (aStateCodes);
					XOMSCom.getJobDAO().getJob(k).getJobstate().append (jobstatus);		// add moredetailed jobstate
				}
				if (XOMSCom.getJobDAO().getJob(k).getRmgNum() < 0)
					XOMSCom.getJobDAO().getJob(k).setRmgNum(XOMSCom.getRMGDAO().getLomsIndex(XOMSCom.getJobDAO().getJob(k).getRmgname()));
				if (XOMSCom.getJobDAO().getJob(k).getRmgNum() >= 0 &&
						(XOMSCom.getJobDAO().getJob(k).isPrinted() ||
						 XOMSCom.getRMGDAO().getGroupLevel(XOMSCom.getJobDAO().getJob(k).getRmgNum()) >= fn))
						XOMSCom.getRMGDAO().increaseGroupCounter (XOMSCom.getJobDAO().getJob(k).getRmgNum());
			} else if (addmessage)
				XOMSCom.getJobDAO().getJob(k).getJobstate().append (jobstatus.substring (1+jobstatus.indexOf ('\t')));		// add moredetailed jobstate
			// The status must end with "MainSpoolerQueue" followed by the '\r' appended in run.
			if (!XOMSCom.getJobDAO().getJob(k).isJobsubmit() && (jobstatus.endsWith("MainSpoolerQueue\r")))
				XOMSCom.getJobDAO().getJob(k).setJobsubmit (true);
			XOMSCom.getJobDAO().getJob(k).setInvalid (false);
			XOMSCom.getJobDAO().getJob(k).incrementEnter();
			XOMSCom.getJobDAO().getJob(k).setChangedStatus(true) ;
			XOMSCom.getJobDAO().getJob(k).setAge ((short)0);
			XOMSCom.getJobDAO().getJob(k).setObserver ((byte)0);		// job has not passed Observer
			XOMSCom.getFileJobDAO().jstore(XOMSCom.getJobDAO().getJob(k), "setjobstate");
			if (XOMSCom.getJobDAO().getJob(k).isPrinted()) {
				if (XOMSCom.getJobDAO().getJob(k).isCallback() && XOMSCom.getJobDAO().getJob(k).getRmgNum() < 0)
					RMGAlloc.add (XOMSCom.getJobDAO().getJob(k).getCallbackTarget(),
					XOMSCom.getJobDAO().getJob(k).getRmgname());
				XOMSCom.getJobDoneDAO().donejob_add (XOMSCom.getJobDAO().getJob(k));
				// Setting finalreport here means the pool count is decremented only once, because
				// later states for this job stop at the check above.
				XOMSCom.getJobDAO().getJob(k).setFinalreport (true);
				XOMSCom.getJobDAO().increaseJPoolCount (-1, "SetJobstate");
			}
			if (XOMSCom.getJobDAO().getJob(k).isDelete() && !XOMSCom.getJobDAO().getJob(k).isPrinted())
				new JobDelete (XOMSCom.getJobDAO().getJob(k)).exec();
			XOMSCom.getJobDAO().getJob(k).resetpermission (key);
			break;
		}

		return aPosition;
	}

	/**
	 * Modify the device objects matching the received set of data.
	 * @param devs a "string array" the received set set of data
	 */
	private static synchronized void setdevicestate (String [] devs) {
		for (XOMSDevice device : XOMSCom.getDeviceDAO().getDevices()) {
			if (devs[0].equals (device.getHostPrinter())) {
				device.setMessage (devs[1]);
				if (devs[2].startsWith ("t")) {
					device.enableAlarmFlag();
					if (devs[3].startsWith ("t"))
						device.setClasscode (2);
					else
						device.setClasscode (3);
				} else {
					device.disableAlarmFlag();
					device.setClasscode (4);	// simply printer flag
				}
				if (devs[4].startsWith ("t"))
					device.setClasscode (1);
				StringBuffer sb = new StringBuffer (device.getQueueFlag() + device.getPrintingFlag() + device.getAlarmFlag() + device.getPrintingNowFlag());
				String qc;
				int k, count;
				sb.append ("000000");
				if (XOMSCom.getInputJobDAO().isEmpty())
					sb.append (' ');
				else
					sb.append ('X');
				sb.append ("UUUUUUUUUUUUUUUUUUU");
				count = 0;
				for (k=0; k< XOMSCom.getJobDAO().getJPoolSize(); k++) {
					if (!XOMSCom.getJobDAO().getJob(k).isFinalreport() &&
							XOMSCom.getJobDAO().getJob(k).getLomsPrinter().compareTo (device.getHostPrinter()) == 0)
						count++;
				}

				qc = String.valueOf(count);
				// The count is right-aligned to end just before index 10, over the zero padding.
				// For example, a count of 12 occupies indices 8 and 9.
				sb.replace (10-qc.length(), 10, qc);
				if (count == 0) {					// erase printing-flag if no job go out
					sb.replace (3,4, ".");					// "."- means no pool job is pending for this printer
					device.disablePrintingNowFlag();
				}
				if (device.getRmgNum() >= 0)
					XOMSCom.getRMGDAO().increaseGroupEvent (device.getRmgNum());
			}
		}
	}

	/**
	 * Setup or modify a Queue with the received qevs data.
	 * If the device is unknown, a new device is set up and added.
	 *
	 * @param qevs a string array, which corresponds to the received data
	 */
	private static synchronized void setqueuestate (String [] qevs) {
		XOMSDevice device = null;
		boolean found = false;

		for (XOMSDevice d: XOMSCom.getDeviceDAO().getDevices()) {
			device = d;
			if (qevs[0].equals(device.getHostPrinter())) {
				found = true;
				break;
			}
		}

		if (!found) {
			// A new device is registered only after all its flags have been set.
			device = new XOMSDevice (qevs[0], "Polling Device", "UNKNOWN", (short) -1);
		}

		if (qevs[1].startsWith("t")) {
			device.enableQueueFlag();
		} else {
			device.disableQueueFlag();
		}
		if (qevs[2].startsWith("t")) {
			device.enablePrintingFlag();
		} else {
			device.disablePrintingFlag();
		}
		if (qevs[3].startsWith("t")) {
			device.enableAlarmFlag();
		} else {
			device.disableAlarmFlag();
		}
		if (qevs[4].startsWith("t")) {
			device.enablePrintingNowFlag();
		} else {
			device.disablePrintingNowFlag();
		}

		if (!found) {
			XOMSCom.getDeviceDAO().addDevice(device);
		}
	}

	public boolean isFinished() {
		return finished;
	}
}
