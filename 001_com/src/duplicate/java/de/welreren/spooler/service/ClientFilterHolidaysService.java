/*
 * Works out working days relative to a date, using weekends and an include/exclude holiday list
 * loaded from a properties file. start reads the file once and then schedules a periodic re-check
 * on the spooler's system timer. updateHolidays is synchronized and rebuilds the two shared
 * predicate lists when the file changes, or empties them when it is missing. getDaysBefore and
 * getDaysAfter copy those lists into a DaysFilter and walk day by day from the start date until
 * enough accepted days are counted.
 */
package de.welreren.spooler.service;

import com.lh.spooler.Spooler;

import de.welreren.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.apache.log4j.Logger;

public class ClientFilterHolidaysService {
    
    private static final Logger log = Logger.getLogger("spooler.service.client-filter.holidays-service");

    public static final String INCLUDE_PROPERTY_NAME = "include";
    public static final String EXCLUDE_PROPERTY_NAME = "exclude";

    //
    // maximum number of calendar days scanned when looking for a matching day
    //
    private static final int RELATIVE_TIME_ABSOLUTE_DAYS_AGO_MAX = 100;

    /**
     * Check period in milliseconds: 1000 * 60 * 5 = 300000, so five minutes.
     */
    private long fileCheckInterval = 1000 * 60 * 5;
    private String filePath;
    private String fileHash;
    /**
     * Set after the first missing-file warning and reset once the file exists again, so the
     * warning is logged once per absence and not on every check.
     */
    private boolean noFileFoundWarning = false;

    private final List<Predicate<LocalDate>> includeDates = new ArrayList<>();
    private final List<Predicate<LocalDate>> excludeDates = new ArrayList<>();

    // start/stop/config

    public void start() {
        log.info("started with properties file " + filePath);
        updateHolidays(filePath);
        scheduleFileCheck(filePath);
    }

    public void stop() {
        log.info("stoppeed");
    }

    private void scheduleFileCheck(String aFilePath) {

        log.info("scheduled holidays file auto-update, check interval " + fileCheckInterval + "ms");

        // Exceptions are caught and logged inside the task, so a failing check is not thrown out
        // to the timer.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    updateHolidays(aFilePath);
                } catch (Exception ex) {
                    log.error("can't sync api keys", ex);
                }
            }
        };

        // Delay 0 runs the first check at once; later checks follow every fileCheckInterval ms.
        Spooler.getSpoolerInstance().getSystemTimer().schedule(timerTask, 0, fileCheckInterval);
    }

    public LocalDate getDaysBefore(LocalDate aDate, int aDays, boolean aExcludeWeekends, boolean aUseHolidays) {
        return getDaysRelative(aDate, aDays, aExcludeWeekends, aUseHolidays, (date, days) -> date.minusDays(days));
    }

    public LocalDate getDaysAfter(LocalDate aDate, int aDays, boolean aExcludeWeekends, boolean aUseHolidays) {
        return getDaysRelative(aDate, aDays, aExcludeWeekends, aUseHolidays, (date, days) -> date.plusDays(days));
    }

    /**
     * Offsets start at 0, so aDate itself is a candidate and aDays counts accepted days after it.
     * Example with weekends excluded, getDaysAfter(Friday, 1): offset 0 Friday is accepted (days
     * 0), Saturday and Sunday are rejected, offset 3 Monday makes days 1 and is returned. With
     * aDays 0 and aDate a Saturday, the next accepted day, Monday, is returned.
     */
    private LocalDate getDaysRelative(LocalDate aDate, int aDays, boolean aExcludeWeekends, boolean aUseHolidays, BiFunction<LocalDate, Integer, LocalDate> aDeltaFunction) {

        int absoluteDays = -1;
        int days = -1;

        // Without holidays the filter gets empty lists, so only the weekend rule can reject a day.
        DaysFilter filter = aUseHolidays
                ? new DaysFilter(aExcludeWeekends, excludeDates, includeDates)
                : new DaysFilter(aExcludeWeekends, new ArrayList<>(), new ArrayList<>());

        // The post-increment tests the old value, so offsets 0 through 100 are scanned.
        while (absoluteDays++ < RELATIVE_TIME_ABSOLUTE_DAYS_AGO_MAX) {
            LocalDate date = aDeltaFunction.apply(aDate, absoluteDays);
            if (filter.accepts(date)) {
                if (++days >= aDays) {
                    return date;
                }
            }
        }

        // No accepted day was found in range; absoluteDays is 101 here, so the date 101 days away
        // is returned.
        return aDeltaFunction.apply(aDate, absoluteDays);
    }

    public synchronized void updateHolidays(String aFilePath) {

        File holidaysFile = new File(aFilePath);
        if (holidaysFile.exists()) {
            noFileFoundWarning = false;
            // Only a non-null result replaces the stored hash and triggers a re-parse; the stored
            // hash is passed in for the comparison.
            String newHash = FileUtil.getFileUpdatedHash(holidaysFile, fileHash);
            if (newHash != null) {
                fileHash = newHash;
                parseHolidays(holidaysFile);
                log.info("holidays file read, " + includeDates.size() + " included dates, " + excludeDates.size() + " excluded dates");
            }
        } else {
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
     * If loading fails, the warning is logged and whatever was loaded, possibly nothing, is still
     * parsed, which clears the old dates.
     */
    private void parseHolidays(File aFile) {
        Properties properties = new Properties();

        try (BufferedReader br = new BufferedReader(new FileReader(aFile)); ) {
            properties.load(br);
        } catch (IOException ex) {
            log.warn("can't parse properties file", ex);
        }

        parseHolidays(properties);
    }

    protected void parseHolidays(Properties aProperties) {

        // Clearing first means a reload replaces the previous dates rather than adding to them.
        clearHolidays();

        LocalDateParser parser = new LocalDateParser();

        includeDates.addAll(parser.parseDatesToPredicates(aProperties.getProperty(INCLUDE_PROPERTY_NAME)));
        excludeDates.addAll(parser.parseDatesToPredicates(aProperties.getProperty(EXCLUDE_PROPERTY_NAME)));
    }

    public void setFilePath(String aFilePath) {
        filePath = aFilePath;
    }

    /**
     * The constructor copies both lists, so a reload during a scan does not change a filter
     * already in use.
     */
    private static class DaysFilter {
        private final List<Predicate<LocalDate>> exclude;
        private final List<Predicate<LocalDate>> include;
        private final boolean excludeWeekends;

        DaysFilter(boolean aExcludeWeekends, List<Predicate<LocalDate>> aExcludeDates, List<Predicate<LocalDate>> aIncludeDates) {
            excludeWeekends = aExcludeWeekends;
            exclude = new ArrayList<>(aExcludeDates);
            include = new ArrayList<>(aIncludeDates);
        }

        /**
         * An include match wins over both the weekend rule and the exclude list; otherwise a
         * weekend is rejected when excluded, and any other day passes unless an exclude predicate
         * matches it.
         */
        boolean accepts(LocalDate aDate) {
            if (include.stream().anyMatch(p -> p.test(aDate))) {
                return true;
            } else {
                if (excludeWeekends) {
                    DayOfWeek dayOfTheWeek = aDate.getDayOfWeek();
                    if (dayOfTheWeek == DayOfWeek.SATURDAY || dayOfTheWeek == DayOfWeek.SUNDAY) {
                        return false;
                    }
                }
                return exclude.stream().noneMatch(p -> p.test(aDate));
            }
        }
    }
    
}
