package de.welreren.spooler.ws.job;

import com.lh.spooler.SpoolJob;

import java.util.List;

/**
 * utility-implementation for structured, transferable {@link JobEnumeration} like a {@link SpoolJob}
 */
public class JobEnumerationUtil {
	
	/**
	 * This fills the node from the job and then recurses depth-first, one level per child
	 * generation. It assumes getChilds() is non-null and acyclic.
	 */
	private static JobEnumerationStructured collectChildren(JobEnumerationStructured aEnumeration, SpoolJob aJob) {
		aEnumeration.setLocator(aJob.getJobLocator());
		aEnumeration.setStatus(aJob.getState());
		aEnumeration.setVariables(aJob.getAllVariables());
		List<SpoolJob> childs = aJob.getChilds();
		for(SpoolJob next : childs) {
			aEnumeration.addChild(collectChildren(new JobEnumerationStructured(), next));
		}
		return aEnumeration;
	}
	
	/**
	 * creates a {@link JobEnumerationStructured} from a {@link SpoolJob}
	 * @param aJob the {@link SpoolJob}
	 * @return the {@link JobEnumerationStructured}
	 */
	public static JobEnumerationStructured toStructuredEnumeration(SpoolJob aJob) {
		return collectChildren(new JobEnumerationStructured(), aJob);
	}
	
	/**
	 * creates a {@link JobEnumeration} from a {@link SpoolJob}
	 * @param aJob the {@link SpoolJob}
	 * @return the {@link JobEnumeration}
	 */
	public static JobEnumeration toEnumeration(SpoolJob aJob) {
		// This is the flat form, which copies only locator, status and variables without any
		// children.
		JobEnumeration result = new JobEnumeration();
		result.setLocator(aJob.getJobLocator());
		result.setStatus(aJob.getState());
		result.setVariables(aJob.getAllVariables());
		return result;
	}
	
}
