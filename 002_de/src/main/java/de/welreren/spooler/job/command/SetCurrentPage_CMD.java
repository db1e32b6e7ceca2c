package de.welreren.spooler.job.command;

/**
 * Class SetCurrentPage_CMD - sets the current page of the job list.
 *
 */

public class SetCurrentPage_CMD extends AbstractJobCommand {

	private static final long serialVersionUID = 0L;
	
	/**
	 * message for screen to navigate to the next page 
	 */
	public static final int NAVIGATE_NEXT = -10;

	/**
	 * message for screen to navigate to the previous page 
	 */
	public static final int NAVIGATE_PREV = -20;

	/**
	 * message for screen to navigate to the first page
	 */
	public static final int NAVIGATE_FIRST = -30;

	/**
	 * message for screen to navigate to the last page
	 */
	public static final int NAVIGATE_LAST = -40;

	/**
	 * Holds either a page number or one of the negative NAVIGATE_ constants above, which keeps
	 * those values apart from real page numbers.
	 */
	private int pageNumber;

    public SetCurrentPage_CMD(int aPageNumber) {
    	
        pageNumber = aPageNumber;
    }
    
    public int getPageNumber() {
    	
    	return this.pageNumber;
    }

	public String toString() {

		return "set-current-page: " + pageNumber;
	}
}
