/*
 * Callbacks for changes to a job's state, reasons and completion counters, plus a failure notice
 * carrying only a text reason.
 */
package de.welreren.spooler.ipp.core;

public interface IppJobEventListener
{
    void    jobStateChanged(final IppJob ippJob);
    void    jobStateReasonsChanged(final IppJob ippJob);

    void    jobImpressionsCompletedChanged(final IppJob ippJob);

    void    jobMediaSheetsCompletedChanged(final IppJob ippJob);

    void    jobMonitoringFailed(final String reason);
}
