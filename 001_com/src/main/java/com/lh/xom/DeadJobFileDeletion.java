/*
 * Clears stale job files from XOMSServer.sapLogpath. A ".job" file is deleted when its number
 * matches no pending, done or queued job and the death time written in it has passed. Every "dfn_"
 * file is deleted without any check. getActiveJobs gathers the numbers, isContained matches names
 * against them, and isDeadJob reads the deadline.
 */
package com.lh.xom;

import com.lh.xom.util.XOMSUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class DeadJobFileDeletion {

	public void deleteDeadJobs() {
		List<Integer> activeJobs = getActiveJobs();

		for (String next : new File(XOMSServer.sapLogpath).list()) {
			String fname = XOMSServer.sapLogpath + File.separator + next;
			if (next.endsWith(".job") && (!isContained(next, activeJobs))) {
				if (new File(fname).canRead()) {
					if (isDeadJob(fname)) {
						// Ist überschritten

						File f = new File(fname);
						// Files that are not both readable and writable are skipped silently;
						// continue also skips the dfn_ check below.
						if (!(f.canRead() && f.canWrite())) {
							continue;
						}
						// now delete the File
						if (!f.delete()) {
							XOMSX
									.doLog("#JobWatch *Information* cannot delete JobFile: "
											+ fname);

						}
					}
				}
			}
			// Runs whether or not the entry is a job file.
			if (next.startsWith("dfn_")) {
				new File(fname).delete();
			}
		}
	}

	private boolean isDeadJob(String aFilename) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(aFilename, "r");
			// Expects "[death]" on the first line and, on the second, a millisecond time with one
			// wrapping character on each side, e.g. "[1000]" gives 1000. An empty file makes
			// readLine return null, which lands in the logging catch.
			if (raf.readLine().equals("[death]")) {
				String timestamp = raf.readLine().trim();
				if (Long.parseLong(timestamp.substring(1, timestamp.length() - 1)) <= System
						.currentTimeMillis()) {
					return true;
				}
			}

			return false;
		} catch (FileNotFoundException ei) {
			return false;
		} catch (Exception e) {
			XOMSX
					.doLog("JobWatch: *Information* ReadFile "
							+ aFilename
							+ " *Failed*"
							+ com.lh.xom.XOMSX
									.handle_exception(e));
			return false;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	private int getLFNFromFilename(String aName) {
		try {
			// Parses the text between the first '_' and the first '.', e.g. "j_42.job" gives 42.
			// Text that is missing or not numeric gives -1, which counts as not active.
			return Integer.parseInt(aName.substring(1 + aName.indexOf('_'), aName.indexOf('.')));
		} catch (Exception e) {
			return -1;
		}
	}

	private boolean isContained(String aName, List<Integer> aLFNs) {
		int lfn = getLFNFromFilename(aName);
		if (lfn < 0) {
			return false;
		}
		return XOMSUtil.getOccurrences(aLFNs, lfn) > 0;
	}

	private List<Integer> getActiveJobs() {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < XOMSCom.getJobDAO().getJPoolSize(); i++) {
			if (!XOMSCom.getJobDAO().getJob(i).isFinalreport()) {
				result.add(XOMSCom.getJobDAO().getJob(i).getLfn());
			}
		}
		for (Integer next : XOMSCom.getJobDoneDAO().getDoneJobsLFNs()) {
			result.add(next);
		}
		for (int i = 0; i < XOMSCom.getInputJobDAO().size(); i++) {
			XOMSJob oj = XOMSCom.getInputJobDAO().get(i);
			result.add(oj.getLfn());
		}
		return result;
	}
}
