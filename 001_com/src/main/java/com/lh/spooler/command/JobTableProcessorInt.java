/*
 * Declares one handler per job table command, each taking a DOM Element whose parameter is named
 * in or out. Most get methods take in and most set methods take out, though getCurrentJobScope
 * takes out and setCurrentJobScope takes in. Most method names match command strings in
 * XMLNamespace.
 */
package com.lh.spooler.command;

import org.w3c.dom.Element;

public interface JobTableProcessorInt
{
    void getJobTableHeader(Element in);
    void setJobTableHeader(Element out);
    void setVersionData(Element out);
    void getVersionData(Element in);
    void getCurrentJobScope(Element out);
    void setCurrentJobScope(Element in);
    void getFreshJobsView(Element in);
    void loadJobs(Element out);
    void updateJobs(Element out);
    void addJobs(Element out);
    void removeJobs(Element in);
    void abortJobs(Element in);
    void addJobTableHeaderColumn(Element out);
    void updateJobTableHeaderColumn(Element out);
    void removeJobTableHeaderColumn(Element in);
    void moveJobTableHeaderColumn(Element in);
    void setJobsProperties(Element out);
    void getJobsProperties(Element in);
    void getJobsPreview(Element in);
    void setJobsPreview(Element out);
    void clearJobScope(Element in);
    void setActiveFilter(Element in);
    void setFilterLoadingProgress(Element out);
}
