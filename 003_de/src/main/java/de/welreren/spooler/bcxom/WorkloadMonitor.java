/*
 * Gives an overload flag based on the job handler's event queue size. start reads three config
 * values, each clamped to a range, then samples the queue size on a fixed schedule. The last N
 * samples go into a synchronized circular buffer, and the smoothed value is stored after each
 * sample. isServerOverloaded only compares that value with the configured maximum.
 * setSpoolerFactory must be called before start.
 */
package de.welreren.spooler.bcxom;

import com.lh.spooler.Config;
import com.lh.spooler.workflow.AbstractJobHandler;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.monitor.IntegerBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.log4j.Logger;

/**
 * Monitors the internal workload and provides an overload flag.
 * <p>
 * The job handler event queue size is sampled in a background thread and smoothed
 * by a moving average, so {@link #isServerOverloaded()} does not calculate anything itself.
 * <p>
 * The overload flag is solely based on the {@code jobHandlerEventQueueSize}
 * and uses a (configurable) static watermark.
 */
public class WorkloadMonitor {
    static final Logger log = Logger.getLogger("spooler.bcxom.workload-monitor");
    static final String CONFIG_PREFIX = "spooler.bcxom.workload-monitor.";
    static final String MAX_QUEUE_SIZE = "job-handler-event-queue.max-size";
    /**
     * A configured maximum is clamped to 5 to 1000000; the default of 25000 is used as it is.
     */
    static final int MAX_QUEUE_SIZE_DEFAULT = 25000;
    static final int MAX_QUEUE_SIZE_MIN = 5;
    static final int MAX_QUEUE_SIZE_MAX = 1000000;
    static final String MEASURING_INTERVAL_S = "job-handler-event-queue.measuring-interval-s";
    static final int MEASURING_INTERVAL_S_DEFAULT = 30;
    static final int MEASURE_INTERVAL_S_MIN = 5;
    static final int MEASURE_INTERVAL_S_MAX = 200;
    static final String MOVING_AVERAGE_N = "job-handler-event-queue.moving-average-n";
    static final int MOVING_AVERAGE_N_DEFAULT = 5;
    static final int MOVING_AVERAGE_N_MIN = 1;
    static final int MOVING_AVERAGE_N_MAX = 100;

    private SpoolerFactory spoolerFactory;
    /**
     * A circular FIFO of at most N samples; when it is full, adding a sample drops the oldest.
     */
    private Buffer buffer;
    private ScheduledFuture<?> schedule;
    /**
     * Stays 0 until the first sample arrives.
     */
    private double jobHandlerEventQueueSize;
    private int jobHandlerEventQueueMaxSize;

    /**
     * Rounds the smoothed value half up, so 24999.5 reports 25000.
     */
    public int getJobHandlerEventQueueSize() {
        return Math.toIntExact(Math.round(jobHandlerEventQueueSize));
    }

    /**
     * Strict comparison: with a maximum of 25000, a smoothed value of 25000.4 rounds to 25000 and
     * is not overloaded, while 25000.6 rounds to 25001 and is. Before the first sample the value
     * is 0, so the result is false.
     */
    public boolean isServerOverloaded() {
        return getJobHandlerEventQueueSize() > jobHandlerEventQueueMaxSize;
    }

    public void start() {
        final int measuringIntervalSec = getConfigIntProperty(MEASURING_INTERVAL_S, MEASURING_INTERVAL_S_DEFAULT, MEASURE_INTERVAL_S_MIN, MEASURE_INTERVAL_S_MAX);
        final int movingAvgN = getConfigIntProperty(MOVING_AVERAGE_N, MOVING_AVERAGE_N_DEFAULT, MOVING_AVERAGE_N_MIN, MOVING_AVERAGE_N_MAX);
        jobHandlerEventQueueMaxSize = getConfigIntProperty(MAX_QUEUE_SIZE, MAX_QUEUE_SIZE_DEFAULT, MAX_QUEUE_SIZE_MIN, MAX_QUEUE_SIZE_MAX);
        // The buffer capacity is N; the minimum of 1 keeps only the latest sample.
        buffer = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(movingAvgN));

        final AbstractJobHandler jobHandler = spoolerFactory.getSpooler().getJobHandler();
        // The job handler is looked up once here; the first sample is taken after 1 second, then
        // one every measuringIntervalSec seconds.
        schedule = Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(
                () -> updateEventQueueSize(jobHandler.getEventQueueSize()),
                1L, measuringIntervalSec, TimeUnit.SECONDS);

        log.info("started, sampling jobHandlerEventQueue size each " + measuringIntervalSec + "s, moving average of " + movingAvgN + " samples");
    }

    public void stop() {
        // Passing false lets a sample that is already running finish.
        schedule.cancel(false);
        log.info("stopped");
    }

    public void setSpoolerFactory(@Nonnull final SpoolerFactory aFactory) {
        spoolerFactory = aFactory;
    }

    public int getJobHandlerEventQueueMaxSize() {
        return jobHandlerEventQueueMaxSize;
    }

    /**
     * Adds the new sample and then recomputes over every buffered value. With N of 3 and samples
     * 10, 20 and 30, a new sample of 60 leaves 20, 30 and 60 in the buffer.
     */
    private void updateEventQueueSize(final int aQueueSize) {
        buffer.add(aQueueSize);
        final IntegerBuilder b = new IntegerBuilder();
        for (Integer i : (Iterable<Integer>)buffer) {
            b.update(i);
        }
        jobHandlerEventQueueSize = b.getAverageWithDefault();
    }

    /**
     * Reads a configured value, using the default when it is not set
     * and clamping a configured value to the given range.
     */
    private static int getConfigIntProperty(@Nonnull final String aPropertyName, final int aDefaultValue, final int aMinValue, final int aMaxValue) {
        final String propertyName = CONFIG_PREFIX + aPropertyName;
        // Checks whether the key is present at all, so only a value actually set in the config is
        // clamped and reported as configured.
        final boolean useDefault = !Config.getProperties().containsKey(propertyName);
        int value = Config.getIntProperty(propertyName, aDefaultValue);
        String suffix = "";
        if (useDefault) {
            suffix = " (using default value)";
        } else {
            // For the measuring interval, a configured 2 becomes 5 and a configured 500 becomes
            // 200.
            if (value < aMinValue) {
                suffix = " (configured value `" + value + "` is too small, using minimal value)";
                value = aMinValue;
            } else if (value > aMaxValue) {
                suffix = " (configured value `" + value + "` is too big, using maximal value)";
                value = aMaxValue;
            }
        }

        log.info(aPropertyName + " = " + value + suffix);
        return value;
    }

}
