/*
 * Carries one flag that switches following of the last page on or off. It defines no toString of
 * its own.
 */
package de.welreren.spooler.job.command;

/**
 * Class SetFollowLastPage_CMD - switches following of the last page.
 * 
 */

public class SetFollowLastPage_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;

	private boolean followLastPage;

	public SetFollowLastPage_CMD(boolean aFollowLastPage) {

		this.followLastPage = aFollowLastPage;
	}

	public boolean isFollowLastPage() {
		
		return this.followLastPage;
	}
}
