/*
 * Names the numeric job-state codes 1 to 10 and converts codes to constants through a map filled
 * once in the static initializer. toIppJobState throws on an unknown code, while
 * getJobStateDescription turns that same failure into its message text, so it can describe any
 * integer in log and toString output.
 */
package de.welreren.spooler.ipp.core;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum IppJobState
{
    SPOOLING        (0x01),  // [1]
    SPOOLING_FAILED (0x02),  // [2]

    PENDING         (0x03),  // [3]
    PENDING_HELD    (0x04),  // [4]

    PROCESSING      (0x05),  // [5]
    PROCESSING_STOPPED (0x06),  // [6]

    CANCELED        (0x07),  // [7]
    ABORTED         (0x08),  // [8]
    COMPLETED       (0x09),  // [9]

    POSSIBLY_PRINTED(0x0A);  // [10]

    // ================================

    protected static HashMap<Integer, IppJobState> jobStates = new HashMap<Integer, IppJobState>();
    static {
        // Runs once when the enum class initializes, after all constants exist, so every code from
        // 1 to 10 resolves.
        for (final IppJobState ippJobState : IppJobState.values()) {
            jobStates.put(ippJobState.getCode(), ippJobState);
        }
    }
    private static Logger LOGGER = LoggerFactory.getLogger(IppJobState.class);


    // =======================================================================

    protected int code;

    IppJobState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Gives text such as "job-state=7 {canceled}", using the lower-cased constant name.
        return String.format("job-state=%d {%s}", code, name().toLowerCase());
    }

    public static IppJobState toIppJobState(final int code) {
        final IppJobState result = jobStates.get(code);
        if (result == null) {
            throw new IllegalArgumentException("invalid job-state code " + code);
        }
        return result;
    }

    /**
     * Never throws for a bad code: 0 yields "invalid job-state code 0", while 9 yields
     * "completed".
     */
    public static String getJobStateDescription(final int code) {
        String result;

        try {
            final IppJobState ippJobState = toIppJobState(code);
            result = ippJobState.name().toLowerCase();
        }
        catch (final IllegalArgumentException e) {
            result = e.getMessage();
        }

        return result;
    }

    public static void main(final String[] args) {
        for (final IppJobState state : IppJobState.values()) {
            System.out.println(state);
        }
    }
}
