package de.welreren.spooler.ws.job.filter;

import com.lh.spooler.JobLocator;

import java.util.List;

/**
 * Store of filter entries whose mutators report what happened: insertOrUpdate returns INSERT or
 * UPDATE, deleteOrIgnore returns DELETE or IGNORE, and reset returns RESET, as the RAM
 * implementation does.
 */
public interface JobFilterEntryDAO {
	
	public static final int IGNORE	=  4;
	
	public static final int INSERT 	=  8;
	public static final int UPDATE 	= 16;
	public static final int DELETE 	= 20;
	
	public static final int RESET	= 24;
		

	int insertOrUpdate(JobFilterEntry aEntry) throws Exception;
	
	int deleteOrIgnore(JobLocator aLocator) throws Exception;
	
	List<JobLocator> selectAll() throws Exception;
	
	List<JobLocator> selectByRange(int aOffset, int aLimit) throws Exception;

	int count() throws Exception;
	
	int reset() throws Exception;
	
}
