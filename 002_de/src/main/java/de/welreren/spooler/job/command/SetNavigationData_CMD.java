/*
 * Carries a snapshot of the job list's paging state: total jobs, jobs in scope, page size, current
 * page and last page. All five values are stored exactly as given. Nothing checks that they agree
 * with each other, for example that currentPage does not exceed lastPage.
 */
package de.welreren.spooler.job.command;

/**
 * Class SetNavigationData_CMD - carries navigation data of the job list.
 * 
 */

public class SetNavigationData_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;

	private int jobsNumber;

	private int jobsInScopeNumber;

	private int pageSize;

	private int currentPage;

	private int lastPage;

	public SetNavigationData_CMD(int aJobsNumber, int aJobsInScopeNumber, int aPageSize, int aCurrentPage, int aLastPage) {

		this.jobsNumber = aJobsNumber;
		this.jobsInScopeNumber = aJobsInScopeNumber;
		this.pageSize = aPageSize;
		this.currentPage = aCurrentPage;
		this.lastPage = aLastPage;
	}

	public int getJobsNumber() {

		return this.jobsNumber;
	}

	public int getJobsInScopeNumber() {

		return this.jobsInScopeNumber;
	}

	public int getPageSize() {

		return this.pageSize;
	}

	public int getCurrentPage() {

		return this.currentPage;
	}

	public int getLastPage() {

		return this.lastPage;
	}
}
