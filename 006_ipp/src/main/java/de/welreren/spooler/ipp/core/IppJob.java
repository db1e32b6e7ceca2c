/*
 * Keeps the last known attributes of one print job and answers state questions about them. Values
 * arrive through updateAttributes, either from a job attribute group or from a response. A group
 * has its tag, job-id and job-state validated before the other attributes are copied; a failed
 * response only records its status as a state reason. The is* predicates compare the stored
 * numeric job-state with IppJobState codes, and isTerminated also reads the configuration through
 * the shared IppContext for one printer-specific case. jobId and jobState stay -1 until the first
 * successful update.
 */
package de.welreren.spooler.ipp.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IppJob
{
    private static Logger LOGGER = LoggerFactory.getLogger(IppJob.class);

    // === attribute names ===================================================

    public static final IppJobAttributeName[] ATTRIBUTE_NAMES = new IppJobAttributeName[]{
        IppJobAttributeName.JOB_ID,
        IppJobAttributeName.JOB_NAME,
        IppJobAttributeName.JOB_STATE,
        IppJobAttributeName.JOB_STATE_REASONS,
        IppJobAttributeName.JOB_STATE_MESSAGE,
        IppJobAttributeName.JOB_IMPRESSIONS_COMPLETED,
        IppJobAttributeName.JOB_MEDIA_SHEETS_COMPLETED,
        IppJobAttributeName.JOB_DETAILED_STATUS_MESSAGES,
    };


    // === attribute values ==================================================

    /**
     * job-id (integer(1:MAX))
     *
     * required attribute for .updateAttributes, initial value is invalid
     */
    protected int jobId = -1;  // invalid value

    /**
     * job-name (name(MAX))
     */
    protected String jobName = null;

    /**
     * job-state (type1 enum)
     *
     * required attribute for .updateAttributes, initial value is invalid
     */
    protected int jobState = -1;  // invalid value

    /**
     * job-state-reasons (1setOf type2 keyword)
     */
    protected List<String> jobStateReasons = null;

    /**
     * job-state-message (text(MAX))
     */
    protected String jobStateMessage = null;

    /**
     * job-impressions-completed (integer(0:MAX))
     */
    protected Integer jobImpressionsCompleted = null;

    /**
     * job-media-sheets-completed (integer(0:MAX))
     */
    protected Integer jobMediaSheetsCompleted = null;

    /**
     * job-detailed-status-messages 	(1setOf text(MAX))
     */
    protected List<String> jobDetailedStatusMessages = null;

    /**
     * Supplies the configuration read by isTerminated and updateAttributes; the response
     * constructor takes the context of that response.
     */
    protected IppContext ippContext = null;


    // === functions =========================================================

    public IppJob(final IppContext ippContext) {
        this.ippContext = ippContext;
    }

    /**
     * Presetting the id binds the object to that job: a later updateAttributes whose group carries
     * another job-id throws IllegalStateException.
     */
    public IppJob(final IppContext ippContext, final int jobId) {
        this(ippContext);
        this.jobId = jobId;
    }

    /**
     * If the response is not successful, only jobStateReasons gets the status text, while jobId
     * and jobState remain -1.
     */
    public IppJob(final IppResponse ippResponse) {
        this(ippResponse.ippContext);
        updateAttributes(ippResponse);
    }

    /**
     * The group must carry the job group tag, a job-id of at least 1 and a job-state from 3 to 9,
     * or construction throws.
     */
    public IppJob(final IppContext ippContext, final IppAttributesGroup jobAttributesGroup) {
        this(ippContext);
        updateAttributes(jobAttributesGroup);
    }


    // === getter ============================================================

    public int getJobId() {
        return jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public int getJobState() {
        return jobState;
    }

    /**
     * While jobState is still -1 this throws IllegalArgumentException, because no IppJobState has
     * code -1.
     */
    public IppJobState getIppJobState() {
        return IppJobState.toIppJobState(jobState);
    }

    public boolean isProcessing() {
        if (jobState == IppJobState.PROCESSING.getCode()) {
            return true;
        }
        return false;
    }

    public boolean isProcessingStopped() {
        if (jobState == IppJobState.PROCESSING_STOPPED.getCode()) {
            return true;
        }
        return false;
    }

    public boolean isAccepted() {
        // Covers codes up to 6, from spooling through processing-stopped, and so also returns true
        // for the initial -1.
        if (jobState <= IppJobState.PROCESSING_STOPPED.getCode()) {
            return true;
        }
        return false;
    }

    /**
     * Codes 7 to 10 count as terminated. Example: state 7 with reason 'processing-to-stop-point'
     * returns false when the Xerox setting is on; otherwise it throws IppSpecViolationException
     * instead of returning, so a caller polling this must expect the exception.
     */
    public boolean isTerminated() {
        boolean terminated =
            jobState == IppJobState.CANCELED.getCode ()      ||  // [7]
            jobState == IppJobState.ABORTED.getCode ()       ||  // [8]
            jobState == IppJobState.COMPLETED.getCode()      ||  // [9]
            jobState == IppJobState.POSSIBLY_PRINTED.getCode(); // [10]

        // workaround for Xerox printers
        if (isCanceled() && isProcessingToStopPoint()) {
            if (ippContext.getIppConfig().ippJob_dontConsiderCanceledStateAsTerminatedWhenJobStateReasonIsProcessingToStopPoint) {
                terminated = false;
            }
            else {
                throw new IppSpecViolationException("RFC 2911, Section 4.3.7: job-reason 'processing-to-stop-point' is present in state 'canceled'");
            }
        }

        return terminated;
    }

    public boolean isCanceled() {
        if (jobState == IppJobState.CANCELED.getCode()) {
            return true;
        }
        return false;
    }

    public boolean isAborted() {
        if (jobState == IppJobState.ABORTED.getCode()) {
            return true;
        }
        return false;
    }

    public boolean isCompleted() {
        if (jobState == IppJobState.COMPLETED.getCode()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false while no reasons have been read, since the list is null then.
     */
    public boolean isProcessingToStopPoint() {
        if (jobStateReasons != null) {
            if (jobStateReasons.contains("processing-to-stop-point")) {
                return true;
            }
        }
        return false;
    }

    public List<String> getJobStateReasons() {
        return jobStateReasons;
    }

    public String getJobStateMessage() {
        return jobStateMessage;
    }

    public Integer getJobImpressionsCompleted() {
        return jobImpressionsCompleted;
    }

    public Integer getJobMediaSheetsCompleted() {
        return jobMediaSheetsCompleted;
    }

    public List<String> getJobDetailedStatusMessages() {
        return jobDetailedStatusMessages;
    }


    // === update methods ====================================================

    public void updateAttributes(IppAttributesGroup jobAttributesGroup) {
        // The tag, job-id and job-state are checked first, so a group failing those checks leaves
        // the name, reasons, message and counters from the previous update. jobState itself is
        // assigned before its range check, so an out-of-range code is already stored when the
        // exception is thrown.
        LOGGER.info("updateAttributes from " + jobAttributesGroup);

        // === tag ===
        if (IppAttributesGroup.Tag.JOB.code != jobAttributesGroup.groupTag) {
            throw new IllegalArgumentException("jobAttributesGroup required");
        }

        // === job-id (integer(1:MAX)) ===
        final int jobId = jobAttributesGroup.findIntegerValue(IppJobAttributeName.JOB_ID);
        if (jobId < 1) {
            throw new IppSpecViolationException("RFC 2911, Section 3.2.1.2, 'job-id' (integer(1:MAX)), invalid job-id: " + jobId);
        }
        // A negative id means not yet set. Example: after new IppJob(ctx, 42), a group with job-id
        // 43 throws, while one with job-id 42 passes.
        if (this.jobId < 0) {
            this.jobId = jobId;  // initialization
        }
        else if (this.jobId != jobId) {
            throw new IllegalStateException(String.format("mismatching jobIDs: %d != %d", this.jobId, jobId));
        }

        // === job-state (type1 enum) ===
        jobState = jobAttributesGroup.findIntegerValue(IppJobAttributeName.JOB_STATE);
        // Only codes 3 (PENDING) through 9 (COMPLETED) pass; codes 1, 2 and 10, though defined in
        // IppJobState, throw here.
        if ((jobState >= IppJobState.PENDING.getCode()) && (jobState <= IppJobState.COMPLETED.getCode())) {
        }
        else {
            throw new IppSpecViolationException(String.format("RFC 2911, Section 4.3.7, 'job-state' (type1 enum), invalid job-state: '%d'", jobState));
        }

        jobName = jobAttributesGroup.findStringValue(IppJobAttributeName.JOB_NAME);

        jobStateReasons = jobAttributesGroup.findStringListValue(IppJobAttributeName.JOB_STATE_REASONS);

        jobStateMessage = jobAttributesGroup.findStringValue(IppJobAttributeName.JOB_STATE_MESSAGE);

        // With the ignore setting on, the attribute is only warned about and the field keeps its
        // earlier value.
        if (jobAttributesGroup.contains(IppJobAttributeName.JOB_IMPRESSIONS_COMPLETED)) {
            LOGGER.debug("jobAttributesGroup contains job-impressions-completed");
            if (ippContext.ippConfig.ippJob_ignoreAttributeImpressionsCompleted) {
                LOGGER.warn("ippJob_ignoreAttributeImpressionsCompleted");
            }
            else {
                jobImpressionsCompleted = jobAttributesGroup.findIntegerValue(IppJobAttributeName.JOB_IMPRESSIONS_COMPLETED);
            }
            jobAttributesGroup.find(IppJobAttributeName.JOB_IMPRESSIONS_COMPLETED);
        }
        // This block reads the value again unless the ignore setting is on. Any failure, including a
        // missing attribute, is only logged, and the previous value is kept.
        try {
            if (!ippContext.ippConfig.ippJob_ignoreAttributeImpressionsCompleted) {
                jobImpressionsCompleted = jobAttributesGroup.findIntegerValue(IppJobAttributeName.JOB_IMPRESSIONS_COMPLETED);
            }
            LOGGER.info("normal find worked: " + jobImpressionsCompleted);
        }
        catch (Throwable e) {
            LOGGER.error("normal find didn't work:" + e.getMessage());
        }
        jobMediaSheetsCompleted = jobAttributesGroup.findIntegerValue(IppJobAttributeName.JOB_MEDIA_SHEETS_COMPLETED);

        jobDetailedStatusMessages = jobAttributesGroup.findStringListValue(IppJobAttributeName.JOB_DETAILED_STATUS_MESSAGES);
    }

    /**
     * For a successful response the single job attribute group is used, with all the checks of the
     * group overload.
     */
    public void updateAttributes(final IppResponse ippResponse) {
        if (ippResponse.isSuccessfulOk()) {
            updateAttributes(ippResponse.getSingleJobAttributesGroup());
        }
        else {
            int status = ippResponse.getStatusCode();
            // the failed status code becomes the only job-state-reason
            jobStateReasons = new ArrayList<>();
            // The status is printed as four uppercase hex digits, so status 1030 yields "0406-"
            // followed by its description; the earlier reasons are discarded.
            jobStateReasons.add(String.format("%04X-%s", status, IppStatusCode.getStatusCodeDescription(status)));
        }
    }

    @Override
    public String toString() {
        // Unset reasons print as "null". For the initial state -1 the description is the text
        // "invalid job-state code -1", because getJobStateDescription returns the exception
        // message instead of throwing.
        final StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(String.format("job[%d]: ", jobId));
        stringBuffer.append(String.format("state=%d {%s}", jobState, IppJobState.getJobStateDescription(jobState)));
        stringBuffer.append(String.format(", state-reasons=%s", jobStateReasons));
        if (jobStateMessage != null) {
            stringBuffer.append(String.format(", state-message=%s", jobStateMessage));
        }

        return stringBuffer.toString();
    }

    /**
     * Loads a saved response from the path in args[0] and prints the parsed job. The reasons
     * comparison is order-sensitive, so only exactly ["job-interpreting", "job-printing"] prints
     * "equals!".
     */
    public static void main(final String[] args) {
        try {
            final IppContext ippContext = new IppContext(new IppConfig());
            final IppResponse ippResponse = new IppResponse(ippContext);
            ippResponse.load(args[0]);
            if (ippResponse.isSuccessfulOk()) {
                final IppJob ippJob = new IppJob(ippResponse);
                System.out.println(ippJob);

                final List<String> messages = ippJob.getJobDetailedStatusMessages();
                if (messages != null) {
                    System.out.println("JobDetailedStatusMessages:");
                    for (String message : messages) {
                        System.out.print(message);
                    }
                    System.out.println();
                }

                if (ippJob.isProcessingToStopPoint()) {
                    System.out.println("job is processing to stop point");
                }

                List<String> rs = Arrays.asList("job-interpreting", "job-printing");
                if (rs.equals(ippJob.getJobStateReasons())) {
                    System.out.println("equals!");
                }

                System.out.println("isTerminated() = " + ippJob.isTerminated());
            }
            else {
                System.out.println(ippResponse);
            }
        }
        catch (final Exception e) {
            LOGGER.error("failed to load and print ipp-job-response " + args[0], e);
        }
    }
}
