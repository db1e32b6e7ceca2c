/*
 * Marks a job for deletion; a printed job is left unchanged and only a warning is logged. For a
 * submitted job, it asks the spooler through XOMSCom3 up to five times to delete it. A confirmed
 * delete is reported as a job state; otherwise the job is stored through FileJobDAO.
 */
package com.lh.xom;

import com.lh.xom.queue.StringQueue;

/**
 * Löscht einen Job
 */
public class JobDelete implements Runnable
{
	private static final String OVERTIMED = "*Overtimed*";
	private static final String FAILED = "*Failed*";

	private short key;
	private boolean success;
	private boolean active;
	private long ltime1;
	private long ltime2;
	private String s;
	private XOMSCom3 xc3;

	private final XOMSJob job;

	public JobDelete(XOMSJob aJob)
	{
		job = aJob;
	}

	public void exec()
	{
		XOMSX.executeRunnable(this, "Jobdelete");
	}

	/**
	 * Wenn der Job bereits gedruckt wurde, wird nur eine Warnung protokolliert.
	 * Sonst: Setze Delete Status, sende bei übergebenem Job bis zu 5 Löschanfragen an den Spooler
	 * und melde den Status bzw. speichere den Job über die FileJobDAO.
	 */
	public void run()
	{
		key = job.getpermission(false);

		if (job.isPrinted())
		{
			job.resetpermission(key);
			XOMSX.doLog("#Jobdelete *Warning* DeleteOperation *Failed* [" + job.getLfn() + "," + job.getLfn() + "] [Printed:" + job.isPrinted() + "]");
		}
		else
		{
			if (!job.isDelete())
			{
				s = "Job marked for delete, Lfn: " + job.getLfn();
				// The state message uses newline-separated codes: state 2, area 1, result 2, class
				// 4. It is written only when the delete flag was not yet set.
				XOMSCom.getJobDAO().setJobState("J" + job.getLfn() + '\n' + s + "\n2\n1\n2\n4\n\0", job.getLfn());
			}

			job.setDelete(true);
			// The job lock is released before the spooler requests, so the waits below do not hold
			// it.
			job.resetpermission(key);

			if (job.isJobsubmit())
			{
				// Each attempt waits up to spoolerWaitTime for a notification on xc3.threadlog.
				// Success ends the loop. A request that is still active is stopped with
				// setVerify(-1) and ends the loop after logging. A failure is retried after 2.5 s.
				for (int i = 0; i < 5; i++)
				{
					xc3 = new XOMSCom3(3, job.getLfn(), "");
					ltime1 = System.currentTimeMillis();
					xc3.exec();
					synchronized (xc3.threadlog)
					{
						try
						{
							xc3.threadlog.wait(XOMSServer.spoolerWaitTime);
						}
						catch (InterruptedException e) {}
					}

					active = xc3.is_active();
					success = xc3.get_success();

					if (success && !active)
					{
						break;
					}

					if (active)
					{
						xc3.setVerify(-1);
					}

					ltime2 = System.currentTimeMillis() - ltime1;
					final StringQueue sq = new StringQueue("#JobDelete *Warning*  DeleteRequest to Spooler ");

					if (active)
					{
						sq.append(OVERTIMED);
					}
					else
					{
						sq.append(FAILED);
					}

					sq.append("\r\n[ThreadActive:" + active + ']');
					sq.append(" [ThreadLog:" + xc3.threadlog.toString() + ']');
					sq.append(" [" + ltime2 + "ms]\r\n");
					sq.append(job.toString(false));
					XOMSX.doLog(sq.toString());
					if (active)
					{
						break;
					}
					try
					{
						Thread.sleep(2500);
					}
					catch (Exception e) {}
				}

				// Only the status of the last attempt decides; state code 6 reports the job as
				// deleted.
				if (xc3.get_status())
				{
					s = "Job deleted by SAP request, Lfn: " + job.getLfn();
					final JobState sj = new JobState("J" + job.getLfn() + '\n' + s + "\n6\n1\n2\n4\n\0");
					sj.exec();
				}
				else
				{
					XOMSCom.getFileJobDAO().jstore(job, "JobDelete");
				}
			}
			else
			{
				XOMSCom.getFileJobDAO().jstore(job, "JobDelete");
			}
		}

		// exec always submits to the pool, so the counter is always decremented here.
		XOMSX.increaseThreadAmount(-1);
	}
}
