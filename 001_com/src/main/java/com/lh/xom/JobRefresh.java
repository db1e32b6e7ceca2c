/*
 * Applies the result of a callback or refresh to the job queues. For each listed Lfn it stores the
 * Mcount (callback) or clears the changed flag, and closes printed jobs. It then removes the done
 * jobs and their files. Files that cannot be deleted collect in the static djobsfile for
 * deleteOutdatedJobs to retry. At the end it notifies waiters on the jobs list, which
 * JobCallBack.waitJob uses.
 */
package com.lh.xom;

import com.lh.xom.queue.StringQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
* Prüfe Jobliste und veranlasse den Jobupdate
*/
public class JobRefresh implements Runnable
{
	/**
	 * Paths still to be deleted, shared by all instances and separated by '\n'. A leading '#'
	 * marks an entry that already failed once in deleteOutdatedJobs.
	 */
	private static StringBuffer djobsfile = new StringBuffer(256);

	private boolean count_thread = true;

	private final List<Integer> jobs;
	private final List<Integer> djobs;
	private final boolean callback;

	/**
	 * Konstruktor
	 * @param aJobs		    Lfn-Liste der Jobs (bei Call-Back jeweils gefolgt vom Mcount)
	 * @param aDJobs		Lfn-Liste der DoneJobs
	 * @param aCallback		Call-Back-Flag
	 */
	public JobRefresh(List<Integer> aJobs, List<Integer> aDJobs, boolean aCallback)
	{
		jobs = aJobs;
		djobs = aDJobs;
		callback = aCallback;
	}

	/**
	 * Update Job RefreshThread
	 */
	public void exec()
	{
		if (XOMSX.isFullThreadPool())
		{
			count_thread = false;
			new Thread(this).start();
		}
		else
		{
			XOMSX.executeRunnable(this, "JobRefresh");
		}
	}

	/**
	 * Aktualisiert die Jobs der Liste (Mcount bzw. ChangedStatus), schließt gedruckte Jobs ab,
	 * entfernt die DoneJobs samt Dateien, speichert bei Call-Back die Mcount-Datei
	 * und benachrichtigt die Wartenden auf der Jobliste.
	 */
	public void run()
	{
		XOMSJob nextJob;
		XOMSJobDone doneJob;
		int lfn;
		int start = 0;
		int i = 0;
		int m = 0;

		// In callback mode the entries are pairs. For example, [12,40,15,0] sets job 12 to Mcount
		// 40 and job 15 to 0.
		while (start < jobs.size())
		{
			try
			{
				lfn = jobs.get(start++);
				int mc = 0;

				if (callback)
				{
					mc = jobs.get(start++);
				}

				nextJob = XOMSCom.getJobDAO().getJobByLFN(lfn);
				if (nextJob == null)
				{
					throw new RuntimeException("job with lfn[" + lfn+"] not found");
				}

				final short pc = nextJob.getpermission(false);

				try
				{
					// A job that has been reported final, or whose Lfn differs, goes to the
					// done-job DAO instead, and m counts each refresh it rejects. The continue
					// still runs the finally block, so the lock is released.
					if (nextJob.getLfn() != lfn || nextJob.isFinalreport())
					{
						if (callback)
						{
							if (!XOMSCom.getJobDoneDAO().refresh(lfn, mc))
							{
								m++;
							}
						}

						continue;
					}
					if (callback)
					{
						nextJob.setMcount(mc);
					}
					else
					{
						nextJob.setChangedStatus(false);
					}

					if (nextJob.isPrinted())
					{
						nextJob.setFinalreport(true);
						XOMSCom.getFileJobDAO().jstore(nextJob, "JobRefresh");
						// i counts closed printed jobs negatively, and the pool count is lowered
						// by that amount once at the end; for example, two printed jobs give -2.
						i--;

						delete(nextJob.getLfn());
					}
				}
				finally
				{
					nextJob.resetpermission(pc);
				}

			}
			catch (Exception e)
			{
				XOMSX.doLog(e.getMessage());
			}
		}

		start = 0;
		int n = 0;
		while (start < djobs.size())
		{
			lfn = djobs.get(start++);
			doneJob = XOMSCom.getJobDoneDAO().getDoneJobByLFN(lfn);
			if (doneJob == null)
			{
				n++;
				continue;
			}
			final File f = doneJob.getLogFile();
			// If the log file cannot be deleted now, delete(File) queues it or its done-named
			// variant.
			if (!f.delete())
			{
				delete(f);
			}

			delete(lfn);
			XOMSCom.getJobDoneDAO().cancelJob(doneJob, false);
		}

		if (m > 0)
		{
			XOMSX.doLog("JobRefresh McountStateCheckP Verification failed, " + m + " skipped");
		}
		if (n > 0)
		{
			XOMSX.doLog("JobRefresh McountStateCheckD Verification failed, " + n + " skipped");
		}

		if (i < 0)
		{
			XOMSCom.getJobDAO().increaseJPoolCount(i, "JobRefresh");
		}

		if (callback)
		{
			storemcount();
		}

		try
		{
			Thread.sleep(250);
		}
		catch (Exception e) {}

		synchronized (jobs)
		{
			jobs.notify();
		}

		if (count_thread)
		{
			XOMSX.increaseThreadAmount(-1);
		}
	}

	private void storemcount()
	{
		// The class lock keeps concurrent refreshes from writing the Mcount file at the same time.
		synchronized (JobRefresh.class)
		{
			ObjectOutputStream obj = null;
			try
			{
				obj = new ObjectOutputStream(new FileOutputStream(XOMSServer.mcFilename));
				obj.writeObject(new MStore());
			}
			catch (Exception e)
			{
				XOMSX.doLog("JobRefresh StoreMcountFile *Failed*\r\n" + e.getMessage());
			}
			finally
			{
				if (obj != null)
				{
					try {obj.close();} catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * renameToDone() bildet den Dateinamen der erledigten Datei
	 * @param aOriginal        Dateipfad
	 * @return                   Dateiname mit 'd' drei Zeichen vor dem letzten '_'
	 * @throws Exception       FileName Expt
	 */
	private String renameToDone(String aOriginal) throws Exception
	{
		final StringQueue sq = new StringQueue(aOriginal);
		int mc;
		// Replaces the character three places before the last '_'. For example, "job123_7" has '_'
		// at 6, so index 3 becomes 'd', giving "jobd23_7". A path with fewer than three characters
		// before its last '_', or with no '_', throws.
		if ((mc = sq.lastIndexOf('_') - 3) < 0)
		{
			throw new Exception("#JobRefresh *Warning* create FileName failed: " + sq.toString());
		}
		sq.setCharAt(mc, 'd');
		return sq.toString();
	}

	private void delete(File aFile)
	{
		// A file that still exists is queued for deleteOutdatedJobs. Otherwise its done-named
		// variant is deleted, and it is queued only if that delete fails.
		if (aFile.isFile())
		{
			djobsfile.append(aFile.getAbsolutePath() + '\n');
		}
		else
		{
			try
			{
				final File tempdat = new File(renameToDone(aFile.getAbsolutePath()));
				if (tempdat.isFile() && !tempdat.delete())
				{
					djobsfile.append(tempdat.getAbsolutePath() + '\n');
				}
			}
			catch (Exception e)
			{
				XOMSX.doLog("#JobRefresh *Warning* create FileName failed: " + aFile.getAbsolutePath());
			}
		}
	}

	private void delete(int z)
	{
		final StringQueue sq = new StringQueue(XOMSServer.sapFilepath + File.separator + "sap");
		sq.appendlfilled('0', 14, z + ".prt");
		final File tempdat = new File(sq.toString());
		// The Lfn's data file is removed with a warning if it still exists at the end of the job's
		// life.
		if (tempdat.isFile())
		{
			XOMSX.doLog("#JobRefresh *Warning* DataFile deletet at and of JobLifeTime!\r\n" + sq.toString());
			tempdat.delete();
		}
	}

	public static void deleteOutdatedJobs()
	{
		if (djobsfile.length() > 0)
		{
			// The buffer is cleared before the loop, so paths appended while it runs are kept for
			// the next call.
			String sub = djobsfile.toString();
			djobsfile.delete(0,sub.length());
			int idx;
			while (sub.length() > 0 && (idx = sub.indexOf('\n')) > 0)
			{
				idx++;
				final String s = sub.substring(0,idx - 1);
				if (s.startsWith("#"))
				{
					if (!new File(s.substring(1)).delete())
					{
						XOMSX.doLog("#XomsObserver *Warning* cannot delete jobfile: "+ s.substring(1) + '.');
					}
				}
				else
				{
					final File f = new File(s);
					// Re-queued with '#' only if the file still exists; a second failure is only
					// logged.
					if (!f.delete() && f.isFile())
					{
						djobsfile.append('#'+s+'\n');
					}
				}
				sub = sub.substring(idx);
			}
		}
	}
}
