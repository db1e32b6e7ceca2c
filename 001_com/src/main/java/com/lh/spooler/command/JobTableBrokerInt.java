/*
 * Declares job table requests with untyped arguments: descriptions and navigation identifiers are
 * Object and job collections are raw Lists, so element types are fixed only by implementations.
 * Every method returns void, so no result reaches the caller directly through these calls.
 */
package com.lh.spooler.command;

import java.util.List;

public interface JobTableBrokerInt
{
    void getVersionData();
    void getJobTableHeader();
    void getCurrentJobScope();
    void setCurrentJobScope(Object navigationID);
    void addJobTableHeaderColumn(Object columnDescription, Object navigationID);
    void updateJobTableHeaderColumn(Object columnDescription);
    void removeJobTableHeaderColumn(Object columnDescription);
    void moveJobTableHeaderColumn(Object columnDescription);
    void refreshJobs(List jobs);
    void removeJobs(List jobs);
    void abortJobs(List jobs);
    void setJobsMarker(List jobs, boolean marker);
    void getJobsPreview(List jobIDs);
    void repeatJobs(List jobIDs, long repeatMode, long timeStamp, String printer, boolean showPrinterSelectionDialog);
    void clearJobScope(Object navigationID);
    void setActiveFilter(Object filterDescription, Object filterState);
}
