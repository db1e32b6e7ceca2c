package de.welreren.spooler.remote.job;

/**
 * Paging scope manager keeps track and updates the following scope: scope ID, page number and page size.
 */
public interface PagingScopeManager {

    /**
     * Initializes the scope manager with the scope ID and page size values.
     *
     * @param aScopeID  the new scope ID
     * @param aPageSize the new page size
     */
    void initScope(String aScopeID, int aPageSize);

    /**
     * Reruns the current scope.
     */
    void restartScope();

    /**
     * Destroys the current scope.
     */
    void clearScope();

    /**
     * Sets the flag, which allows automatic switching to the last page.
     *
     * @param aFollowLastPage the follow last page flag to set
     */
    void setFollowLastPage(boolean aFollowLastPage);

    /**
     * Navigate to the first page.
     */
    void goToFirstPage();

    /**
     * Navigate to the last page.
     */
    void goToLastPage();

    /**
     * Navigate to the next page.
     */
    void goToNextPage();

    /**
     * Navigate to the previous page.
     */
    void goToPrevPage();

    /**
     * Navigates to the requested page.
     *
     * @param aPage the requested page number
     */
    void goToPage(int aPage);

    /**
     * Returns true, if the paging scope manager is initialized.
     *
     * @return is initialized
     */
    boolean isInitialized();

}
