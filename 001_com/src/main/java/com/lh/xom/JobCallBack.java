/*
 * Runs one callback to SAP for a channel group and, when anything is sent, hands the sent entries
 * to JobRefresh. It first waits for the channel permission. It then collects changed job messages,
 * done jobs and pending input jobs into the JOB_EVENTS table of SXMI_XOM_JOBS_CALLBACK and
 * executes the function. The export parameters set the next callback amount and interval and can
 * trigger a reload of the device or group configuration. Callers start it with exec and can wait
 * on threadlog, which is notified once the RFC part ends, or on jobs; abort() stops the permission
 * wait and resetRFC() keeps the permission from being released.
 */
package com.lh.xom;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Steuerung Joboperationcallback/refresh
 */
public class JobCallBack implements Runnable
{



	/**
	 * Collects one letter per step reached (A to H). It is also the monitor that run notifies when
	 * the RFC part ends, which lets waitThreadLog return early.
	 */
	private StringBuffer threadlog = new StringBuffer();
	private boolean rfc = true;
	private boolean alive = true;
	private boolean aborted;
	/**
	 * Filled in pairs: the job Lfn, then the message offset (Mcount) reached for it. JobRefresh
	 * reads the list pairwise in callback mode.
	 */
	private List<Integer> jobs;
	private List<Integer> doneJobs;

	/**
	 * Kept at these defaults until a successful call overwrites them from CALLBACK_AMOUNT and
	 * CALLBACK_INTERVAL.
	 */
	private short jcallback_amount = 100;
	private short jcallbiv = 20;
	/**
	 * Set to false when run gets its own thread, so the shared thread counter is decremented only
	 * for runs taken from the pool.
	 */
	private boolean count_thread = true;

	private final String owner;
	private final String rmgId;
	private final short rmg_num;
	private final short iconNumber;
	private final boolean redirect;
	private final boolean empty;

	/**
	 * Konstruktor JobCallBack
	 * @param aOwner	Initiator der Call-Back Operation
	 * @param aRmgID	Sapkanalgruppenname
	 * @param aChannel	Sapchanelnumber
	 * @param aRmgNum	SapGruppennummer
	 * @param aRedirect output redirection
	 * @param aEmpty	Letzter Call-back ohne jobs/donejobs
	 */
	public JobCallBack(String aOwner,String aRmgID, short aChannel, short aRmgNum, boolean aRedirect, boolean aEmpty)
	{
		owner = aOwner;
		rmgId = aRmgID;
		rmg_num = aRmgNum;
		iconNumber = aChannel;
		this.redirect = aRedirect;
		this.empty = aEmpty;
	}

	/**
	 * Erzeugung des Update Thread
	 */
	public void exec()
	{
		if (XOMSX.isFullThreadPool())
		{
			count_thread = false;
			Thread t = new Thread(this);
			t.start();
		}
		else
		{
			XOMSX.executeRunnable(this, "JobCallback");
		}
	}

	/**
	 *  JobCallBack für SAP-Jobstatusänderung
	 *  Lese Queuedaten aus der Jobqueue, der donejobs-Queue und der Inputjobqueue
		*  Obtain permission, dadurch werden die jobs für den callbackprozess gesperrt
		*  Schreibe die Queue Daten in die Tabelle JOB_EVENTS
		* SAP RFC-Call:  SXMI_XOM_JOBS_CALLBACK
		* Importparameter: RMG_ID
		* Exportparameter: CALLBACK_AMOUNT / CALLBACK_INTERVAL / CONFIG_DEVICES / CONFIG_GROUPS
	 */
	public void run()
	{
		long start = System.currentTimeMillis();

		jobs = new ArrayList<Integer>();
		doneJobs = new ArrayList<Integer>();
		String info = "JobCallBack Target: " + XOMSConfig.sap_hostnamen[iconNumber] + "/" + iconNumber + ", Owner: " + owner;
		// Redirect mode applies only when no redirection was requested and the group level is 1.
		// In this mode only printed jobs are reported, and each one's last state is parsed from
		// offset 0.
		boolean redirectFlag = (!redirect && XOMSCom.getRMGDAO().getGroupLevel(rmg_num) == 1);
		// The group time is set here and cleared to "" at the end of run, so it marks a callback
		// in progress for this group.
		XOMSCom.getRMGDAO().setGroupTime(rmg_num, XOMSX.date(false));
		this.threadlog.append('A');

		String rfc_owner = "JobCallBack_" + rmgId + ": requested at " + XOMSX.date(false);
		int id = 0;
		// Polls in 50 ms steps until getPermission returns a non-negative id. If abort() is called
		// first, the RFC is skipped, but waiters are still notified and run finishes normally.
		while (!aborted && (id = XOMSConfig.getPermission(iconNumber, rfc_owner)) < 0)
		{
			try { Thread.sleep(50); } catch(Exception e) {}
		}

		if (!aborted)
		{
			try
			{
				threadlog.append('B');
				JCoFunction function = XOMSConfig.getJCORepositoryFunction(iconNumber, "SXMI_XOM_JOBS_CALLBACK");
				function.getImportParameterList().setValue("RMG_ID", rmgId);


				JCoTable tabell = function.getTableParameterList().getTable("JOB_EVENTS");

				threadlog.append('C');
				final String time = XOMSX.date(true);
				// An empty callback sends the table with no rows.
				if (!empty)
				{
					int count = 0;
					for (final XOMSJob nextJob : XOMSCom.getJobDAO().getJobs())
					{
						// Each job is locked here, and every branch below resets the lock with the
						// returned key.
						final short pc = nextJob.getpermission(true);
						if ((!nextJob.isFinalreport() && nextJob.isChangedStatus()) && (nextJob.isCallback() && nextJob.getRmgNum() == rmg_num))
						{
							if (redirectFlag && !nextJob.isPrinted())
							{
								nextJob.resetpermission(pc);
								continue;
							}
							count++;
							String str;
							int x;
							// Outside redirect mode, parsing starts at the job's Mcount offset, so
							// messages that were already sent are skipped.
							if (redirectFlag)
							{
								str = nextJob.getlaststate(true) + '\r';
								x = 0;
							}
							else
							{
								str = nextJob.getJobstate().toString();
								x = nextJob.getMcount();
							}
							boolean xmodify = false;
							try
							{
								int y;
								// Messages are terminated by '\r'. For example, str "a\rb\r" with
								// x=0 yields "a" with x=2, then "b" with x=4, and then the loop
								// ends.
								while ((y = str.indexOf('\r',x)) > 0)
								{
									tabell.appendRow();
									String mess = str.substring(x, y);
									x = y + 1;
									byte[] cod = new byte[4];
									int end;
									// Meldung mit vorangestellten Codes: JOBSTATE\nAREACODE\nRESULTCODE\nCLASSCODE\nText
									if ((end = mess.lastIndexOf('\n')) > 0)
									{
										try
										{
											int x1 = 0;
											for (int i = 0; i < 4; i++)
											{
												int y1 = mess.indexOf('\n', x1);
												cod[i] = Byte.parseByte(mess.substring(x1, y1));
												x1 = y1 + 1;
											}
											mess = mess.substring(end + 1);
											tabell.setValue("JOBSTATE", "" + cod[0]);
											tabell.setValue("CLASSCODE", "" + cod[3]);
											tabell.setValue("AREACODE", "" + cod[1]);
											tabell.setValue("RESULTCODE", "" + cod[2]);
											// For job states above 3 the class code is set to 0,
											// so the group-level filter below never drops these
											// rows.
											if (cod[0] > 3)
											{
												cod[3] = 0;
											}
										}
										catch (Exception ex)
										{
											// If the codes cannot be parsed, the row is removed.
											// The message is appended to str again, with '\n'
											// turned into spaces and ending in "#\r", so the loop
											// reaches it once more as a plain message. A message
											// that already ends with '#' is not appended again.
											final String s = XOMSX.handle_exception(ex);
											XOMSX.doLog("JobCallback: set SapOperationCodes *Failed*\r\nLfn: " + nextJob.getLfn() + " message: " + mess.replace('\n', '#') + s);
											if (!mess.endsWith("#"))
											{
												str = str + mess.replace('\n', ' ') + "#\r";
												xmodify = true;
											}
											tabell.deleteRow();
											continue;
										}
									}
									else
									{
										// Without leading codes, the job's current codes are sent,
										// and its class code is used for filtering unless the
										// state is above 3.
										tabell.setValue("JOBSTATE", "" + nextJob.getJobstateCode());
										tabell.setValue("CLASSCODE", "" + nextJob.getClassCode());
										tabell.setValue("AREACODE", "" + nextJob.getAreaCode());
										tabell.setValue("RESULTCODE", "" + nextJob.getResultCode());
										if (nextJob.getJobstateCode() > 3)
										{
											cod[3] = 0;
										}
										else
										{
											cod[3] = nextJob.getClassCode();
										}
									}
									// Rows whose class code is above the group level are dropped.
									// For example, level 1 drops a class 4 message from a job
									// whose state is 3 or lower.
									if (XOMSCom.getRMGDAO().getGroupLevel(rmg_num) < cod[3])
									{
										tabell.deleteRow();
										continue;
									}
									tabell.setValue("SPOOLID", nextJob.getSapSpoolID());
									int t;
									// A tab separates the message's own timestamp from its text;
									// without a tab, the callback time is used.
									if ((t = mess.indexOf('\t')) > 0)
									{
										tabell.setValue("MSGTEXT", mess.substring(t + 1));
										tabell.setValue("TIMESTAMP", mess.substring(0, t));
									}
									else
									{
										tabell.setValue("MSGTEXT", mess);
										tabell.setValue("TIMESTAMP", time);
									}
									// count goes up once per reported job, so all rows of one job
									// share the same QUEUEPOS.
									tabell.setValue("QUEUEPOS", String.valueOf(count));
									tabell.setValue("PPAGES", "2");
									tabell.setValue("WAITTIME", "0");
								}
							}
							catch (Exception e)
							{
								// If a row fails, Mcount moves past the job's last '\r' so those
								// messages are not retried, and the last appended row is removed.
								XOMSX.doLog(info + " <id:" + id + ">\r\ncreate JobEntry *Failed*" + XOMSX.handle_exception(e) + "\r\nJob:" + nextJob.toString(true));
								nextJob.setMcount(nextJob.getJobstate().lastIndexOf('\r') + 1);
								try
								{
									nextJob.resetpermission(pc);
								}
								catch (Exception e1)	{}
								tabell.deleteRow();

								continue;
							}
							jobs.add(nextJob.getLfn());
							// Records the offset reached. If str was extended with re-appended
							// messages, x points into that added text, so the end of the real job
							// state is stored instead.
							if (!xmodify)
							{
								jobs.add(x);
							}
							else
							{
								xmodify = false;
								jobs.add(nextJob.getJobstate().lastIndexOf('\r') + 1);
							}
							nextJob.resetpermission(pc);
						}
						else
						{

							nextJob.resetpermission(pc);

						}
					}

					// The done-job DAO appends its own rows and fills doneJobs; its returned count
					// continues the QUEUEPOS numbering.
					if (XOMSCom.getJobDoneDAO().getDoneJobsCount() > 0)
					{
						count += XOMSCom.getJobDoneDAO().donejob_getcb(tabell, rmg_num, redirectFlag, doneJobs, info + " <id:" + id + ">");
					}
					// Pending input jobs are only reported without redirect and at group level 4
					// or above, which matches the class code 4 of those rows.
					if (!XOMSCom.getInputJobDAO().isEmpty() && !redirectFlag && XOMSCom.getRMGDAO().getGroupLevel(rmg_num) >= 4)
					{
						pendingjob_getcb(tabell, rmg_num, count);
					}
				}
				threadlog.append('D');
				int ev = tabell.getNumRows();

				// The call is skipped if the channel is not connected, or if a non-empty callback
				// has no rows; the second 'A' then marks the skip.
				if (!XOMSConfig.xmi_connected[iconNumber] || (ev <= 0 && !empty))
				{
					this.threadlog.append('A');
				}
				else
				{
					if (XOMSServer.r3report)
					{
						if (!empty)
						{
							XOMSServer.appendSAPText("\nJobcallback to " + XOMSConfig.sap_hostnamen[iconNumber] + " / " + rmgId + " with " + ev + " events called");
						}
						else
						{
							XOMSServer.appendSAPText("\nempty Jobcallback to " + XOMSConfig.sap_hostnamen[iconNumber] + " / " + rmgId + " called");
						}
					}

					XOMSConfig.executeJCORepositoryFunction(iconNumber, function);

					threadlog.append('E');
					if (!empty)
					{
						// JobRefresh runs only after the RFC call returns without throwing, so
						// Mcounts are stored only for events SAP received.
						new JobRefresh(jobs, doneJobs, true).exec();
					}

					// A value that cannot be parsed throws into the catch below, and the earlier
					// amount or interval is kept.
					this.jcallback_amount = Short.parseShort(function.getExportParameterList().getString("CALLBACK_AMOUNT"));
					this.jcallbiv = Short.parseShort(function.getExportParameterList().getString("CALLBACK_INTERVAL"));

					if (function.getExportParameterList().getString("CONFIG_DEVICES").startsWith("X"))
					{
						threadlog.append('F');
						XOMSConfig.devicesConfig(true, iconNumber, true);
					}

					if (function.getExportParameterList().getString("CONFIG_GROUPS").startsWith("X"))
					{
						threadlog.append('G');
						XOMSConfig.groupsConfig(true, iconNumber, true);
					}

					threadlog.append('H');
				}
			}
			catch (Exception ex)
			{
				XOMSX.doLog(info + " <id:" + id + "> *Failed*" + XOMSX.handle_exception(ex));
			}
		}

		// Notified whether or not the call was made, so waitThreadLog callers always wake.
		synchronized (threadlog)
		{
			threadlog.notify();
		}

		// Only a positive permission id is released, and only while resetRFC has not been called.
		if (id > 0 && rfc)
		{
			XOMSConfig.releasePermission(iconNumber, "JobCallBack_" + rmgId + ": released at " + XOMSX.date(false));
		}

		long duration = System.currentTimeMillis() - start;
		// A run longer than rfc_timeout is logged: with a permission it counts as a slow RFC,
		// without one as an aborted permission wait.
		if (duration > XOMSConfig.rfc_timeout)
		{
			if (id > 0)
			{
				XOMSX.doLog(info + " <id:" + id + ">\r\n*Warning* CallBackTimeout, RFC-Call needs " + duration + " ms for executing!");
			}
			else
			{
				XOMSX.doLog(info + " <id:" + id + ">\r\n*Warning* No permission granted, CallBack aborted!\r\nCurrentOwner: " + XOMSConfig.getRfcCaller(iconNumber));
			}
		}
		// Starts a reconnection only on a load-balanced channel, when the threshold is set and
		// exceeded, rfc_tc is below 3 and no reconnect is already running.
		if (XOMSConfig.sap_lb[iconNumber] && XOMSServer.getRfcThreshold() > 0 && duration > XOMSServer.getRfcThreshold() && XOMSConfig.rfc_tc[iconNumber] < 3 && !XOMSConfig.sap_reconnect[iconNumber])
		{
			XOMSReconnection or = new XOMSReconnection(iconNumber, false, "#JobCallBack");
			or.setName("xomsreconnection_" + iconNumber);
			or.start();
			XOMSX.doLog("#" + info + "\r\nRfcThresholdValue exceeded Switch Connection Initialized.");
		}
		// Cleared only after all work is done, so isAlive stays true for the whole run.
		alive = false;
		XOMSCom.getRMGDAO().setGroupTime(rmg_num, "");

		if (count_thread)
		{
			XOMSX.increaseThreadAmount(-1);
		}
	}

	/**
	 * Meldet wartende Jobs der Inputqueue an SAP
	 * SAP-info event--> JOBSTATE: 2 AREACODE: 1 RESULTCODE: 2 CLASSCODE: 4; MSGTEXT: Job pending in InputQueue,
	 * Position: <pos>,  TIMESTAMP <time>, SPOOLID <spoolid> PPAGES: 2  WAITTIME: 0
	 * @param tabell			ZieltabellenId
	 * @param rmg_num			SAP-Gruppennummer
	 * @param startcount 		zählt current quequepossition
	 */
	private void pendingjob_getcb(JCoTable tabell, short rmg_num, int startcount)
	{
		// Locks the input queue so its size and indices stay consistent during the loop.
		synchronized (XOMSCom.getInputJobDAO())
		{
			final String timestamp = XOMSX.date(true);
			int count = startcount;
			for(int i= 0;i<XOMSCom.getInputJobDAO().size();i++)
			{
				XOMSJob oj = XOMSCom.getInputJobDAO().get(i);
				if (!oj.isChangedStatus())
				{
					if (oj.getLfn() >= 0 && oj.isCallback() && oj.getRmgNum() == rmg_num)
					{
						// Marking the job as changed makes later callbacks skip it for as long as
						// the flag stays set.
						oj.setChangedStatus(true);
						tabell.appendRow();
						tabell.setValue("JOBSTATE", "2");
						tabell.setValue("AREACODE", "1");
						tabell.setValue("RESULTCODE", "2");
						tabell.setValue("CLASSCODE", "4");
						// The position is the index in the whole input queue plus 1, counting jobs
						// of every group.
						tabell.setValue("MSGTEXT", "Job pending in InputQueue, Position: " + (i + 1));
						tabell.setValue("TIMESTAMP", timestamp);
						tabell.setValue("SPOOLID", oj.getSapSpoolID());
						count++;
						tabell.setValue("QUEUEPOS", String.valueOf(count));
						tabell.setValue("PPAGES", "2");
						tabell.setValue("WAITTIME", "0");
					}
				}
			}

		}

	}

	public int getJobsDoneLength()
	{
		// doneJobs is null until run starts, and then this returns 0.
		return doneJobs == null?0 : doneJobs.size();
	}

	public short get_jcallback_amount()
	{
		return jcallback_amount;
	}

	public short get_jcallbiv()
	{
		return jcallbiv;
	}

	public int getJobSize()
	{
		return jobs.size();
	}

	/**
	 * Wartet auf die Benachrichtigung über die Jobliste
	 * @param aTime		Wartezeit auf Beendigung des Threads
	 */
	public void waitJob(int aTime)
	{
		synchronized (jobs)
		{
			try
			{
				// Woken by JobRefresh when it finishes the jobs list, or after aTime ms at the
				// latest.
				jobs.wait(aTime);
			}
			catch (Exception e)	{}
		}
	}

	/**
	 * Wartet auf die Benachrichtigung über das Threadlog
	 * @param aTime		Wartezeit auf Beendingung des threads
	 */
	public void waitThreadLog(int aTime)
	{
		synchronized (threadlog)
		{
			try
			{
				threadlog.wait(aTime);
			}
			catch (Exception e)	{}
		}
	}

	public int getThreadLogCount()
	{
		return threadlog.length();
	}

	public void abort()
	{
		aborted = true;
	}

	public boolean isAlive()
	{
		return this.alive;
	}

	public void resetRFC()
	{
		this.rfc = false;
	}

	public boolean isRFC()
	{
		return rfc;
	}
}
