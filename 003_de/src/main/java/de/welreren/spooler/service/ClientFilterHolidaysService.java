/*
 * Computes business dates a given number of days before or after a date, optionally skipping
 * weekends and applying holiday rules read from client-filter-holidays.properties in the spooler
 * config directory. start reads the file once and then schedules a timer task that rereads it
 * whenever its hash changes. Include and exclude rules are kept as lists of date predicates built
 * by LocalDateParser. The date calculations copy those lists into a DaysFilter, so each call works
 * on a snapshot taken when it starts.
 */
package de.welreren.spooler.service;

import com.lh.spooler.Spooler;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class ClientFilterHolidaysService {

	private static final Logger log = Logger.getLogger("spooler.service.client-filter.holidays-service"); // NON-NLS

	public static final String INCLUDE_PROPERTY_NAME = "include";
    public static final String EXCLUDE_PROPERTY_NAME = "exclude";

    /**
     * The search stops after this many days. Past the cap, a fixed fallback date is returned
     * instead of a valid one.
     */
    private static final int RELATIVE_TIME_ABSOLUTE_DAYS_AGO_MAX = 100;

    /**
     * 5 × 60 × 1000 = 300,000 ms, so the file is checked every five minutes.
     */
    private long fileCheckInterval = 5 * 60 * 1000; // initial
    private SpoolerFactory spoolerFactory;

    /**
     * Hash of the last parsed file content. It is passed to FileUtil so that an unchanged file is
     * not reparsed.
     */
    private String fileHash;

    /**
     * Makes sure the "file not found" warning is logged only once per absence. It is cleared as
     * soon as the file exists again.
     */
    private boolean noFileFoundWarning = false;

    private final List<Predicate<LocalDate>> includeDates = new ArrayList<>();
    private final List<Predicate<LocalDate>> excludeDates = new ArrayList<>();

    /**
     * setSpoolerFactory must be called before start, because the config directory is taken from
     * the factory.
     */
    public void start() {
        Path filePath = spoolerFactory.getSpooler().getConfig().getConfigDirectory().resolve("client-filter-holidays.properties");
        log.info("started with properties file " + filePath);
        updateHolidays(filePath);
        scheduleFileCheck(filePath);
    }

    public void stop() {
        log.info("stopped");
    }

    private void scheduleFileCheck(@Nonnull final Path aFilePath) {
        log.info("scheduled holidays file auto-update, check interval " + fileCheckInterval + "ms");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    updateHolidays(aFilePath);
                } catch (Exception e) {
                    log.error("can't sync api keys", e); // NON-NLS
                }
            }
        };

        // The first run has zero delay, so the file is read again right after the synchronous read
        // in start.
        Spooler.getSpoolerInstance().getSystemTimer().schedule(timerTask, 0, fileCheckInterval);
    }

    public LocalDate getDaysBefore(@Nonnull LocalDate aDate, int aDays, boolean aExcludeWeekends, boolean aUseHolidays) {
        return getDaysRelative(aDate, aDays, aExcludeWeekends, aUseHolidays, LocalDate::minusDays);
    }

    public LocalDate getDaysAfter(@Nonnull LocalDate aDate, int aDays, boolean aExcludeWeekends, boolean aUseHolidays) {
        return getDaysRelative(aDate, aDays, aExcludeWeekends, aUseHolidays, LocalDate::plusDays);
    }

    @Nonnull
    private LocalDate getDaysRelative(@Nonnull LocalDate aDate, int aDays, boolean aExcludeWeekends, boolean aUseHolidays, @Nonnull BiFunction<LocalDate, Integer, LocalDate> aDeltaFunction) {
        int absoluteDays = -1;
        int days = -1;
        // Without holidays, empty lists are used, so only the weekend rule can reject a day.
        DaysFilter filter = aUseHolidays
                ? new DaysFilter(aExcludeWeekends, excludeDates, includeDates)
                : new DaysFilter(aExcludeWeekends, new ArrayList<>(), new ArrayList<>());

        while (absoluteDays++ < RELATIVE_TIME_ABSOLUTE_DAYS_AGO_MAX) {
            LocalDate date = aDeltaFunction.apply(aDate, absoluteDays);
            if (!filter.accepts(date)) {
                continue;
            }

            days++;
            if (days >= aDays) {
                return date;
            }
        }
        return aDeltaFunction.apply(aDate, absoluteDays);
    }

    /**
     * Synchronized so that a timer run and a direct call cannot rebuild the lists at the same
     * time. A non-null hash from FileUtil is treated as changed content and triggers a full
     * reparse.
     */
    public synchronized void updateHolidays(@Nonnull Path aFilePath) {
        File holidaysFile = aFilePath.toFile();
        if (holidaysFile.exists()) {
            noFileFoundWarning = false;
            String newHash = FileUtil.getFileUpdatedHash(holidaysFile, fileHash);
            if (newHash != null) {
                fileHash = newHash;
                parseHolidays(holidaysFile);
                log.info("holidays file read, " + includeDates.size() + " included dates, " + excludeDates.size()
                        + " excluded dates"); // NON-NLS
            }
        } else {
            // A missing file clears all rules on every check, not only the first time.
            clearHolidays();
            if (!noFileFoundWarning) {
                log.warn("file [" + aFilePath + "] not found, there's no included or excluded dates");
                noFileFoundWarning = true;
            }
        }
    }

    private synchronized void clearHolidays() {
        includeDates.clear();
        excludeDates.clear();
    }

    /**
     * If reading fails, the error is logged and whatever was loaded is still parsed. Because
     * parsing clears first, this may leave the rules empty.
     */
    private void parseHolidays(@Nonnull File aFile) {
        Properties properties = new Properties();
        try (BufferedReader br = new BufferedReader(new FileReader(aFile))) {
            properties.load(br);
        } catch (IOException e) {
            log.warn("can't parse properties file", e); // NON-NLS
        }
        parseHolidays(properties);
    }

    /**
     * Clears both lists before filling them, so the rules always reflect only the latest file. A
     * missing property yields no predicates for that list.
     */
    protected void parseHolidays(@Nonnull Properties aProperties) {
        clearHolidays();
        LocalDateParser parser = new LocalDateParser();
        includeDates.addAll(parser.parseDatesToPredicates(aProperties.getProperty(INCLUDE_PROPERTY_NAME)));
        excludeDates.addAll(parser.parseDatesToPredicates(aProperties.getProperty(EXCLUDE_PROPERTY_NAME)));
    }

    public void setSpoolerFactory(@Nonnull SpoolerFactory aSpoolerFactory) {
        spoolerFactory = aSpoolerFactory;
    }

    /**
     * Holds private copies of the rule lists, so later reloads do not change a calculation already
     * in progress.
     */
    private static class DaysFilter {
        private final List<Predicate<LocalDate>> exclude;
        private final List<Predicate<LocalDate>> include;
        private final boolean excludeWeekends;

        DaysFilter(boolean aExcludeWeekends, @Nonnull List<Predicate<LocalDate>> aExcludeDates, @Nonnull List<Predicate<LocalDate>> aIncludeDates) {
            excludeWeekends = aExcludeWeekends;
            exclude = new ArrayList<>(aExcludeDates);
            include = new ArrayList<>(aIncludeDates);
        }

        /**
         * Include rules win over everything. A date that is listed as included is accepted even on
         * a weekend or when an exclude rule also matches it. Otherwise, weekends are rejected when
         * enabled, and then any matching exclude rule rejects the date.
         */
        boolean accepts(@Nonnull LocalDate aDate) {
            if (include.stream().anyMatch(p -> p.test(aDate))) {
                return true;
            }
            if (excludeWeekends) {
                DayOfWeek dayOfTheWeek = aDate.getDayOfWeek();
                if ((dayOfTheWeek == DayOfWeek.SATURDAY) || (dayOfTheWeek == DayOfWeek.SUNDAY)) {
                    return false;
                }
            }
            return exclude.stream().noneMatch(p -> p.test(aDate));
        }
    }

}
