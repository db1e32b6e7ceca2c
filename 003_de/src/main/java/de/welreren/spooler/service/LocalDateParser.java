/*
 * Parses date strings in dashed or compact numeric forms into either a LocalDate or a
 * Predicate<LocalDate>. The predicate forms may leave out the year, which gives a rule that recurs
 * every year, as used by the holidays service. Each parse tries the dashed pattern first and then
 * the compact one. Two-digit years are placed in the 2000s.
 */
package de.welreren.spooler.service;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class LocalDateParser {

    private final List<Pattern> predicatePatterns = new ArrayList<>();
    private final List<Pattern> datePatterns;

    public LocalDateParser() {

        // fill predicate patterns
        // supported: YYYY-MM-DD, YYYYMMDD, YY-MM-DD, YYMMDD, MM-DD, MMDD
        predicatePatterns.add(Pattern.compile("^(?:((?:\\d{2}){1,2})-)?(\\d{1,2})-(\\d{1,2})$")); //NON-NLS
        // The optional year group is greedy, but it backtracks when too few digits remain. "1225"
        // therefore becomes month 12, day 25 with no year, and "20241225" becomes year 2024.
        predicatePatterns.add(Pattern.compile("^((?:\\d{2}){1,2})?(\\d{2})(\\d{2})$")); //NON-NLS

        // fill date patterns
        // supported: YYYY-MM-DD, YYYYMMDD, YY-MM-DD, YYMMDD
        datePatterns = new ArrayList<>();
        // Unlike the predicate pattern, the year is required here, so parseDate never accepts a
        // month-day string.
        datePatterns.add(Pattern.compile("^(?:((?:\\d{2}){1,2})-)(\\d{1,2})-(\\d{1,2})$")); //NON-NLS
        datePatterns.add(Pattern.compile("^((?:\\d{2}){1,2})(\\d{2})(\\d{2})$")); //NON-NLS
    }

    /**
     * A year below 100 gets 2000 added, so "24-3-5" gives 2024-03-05. A match with an impossible
     * month or day, such as "2024-13-01", makes LocalDate.of throw DateTimeException rather than
     * return null. Null is returned only when no pattern matches.
     */
    public LocalDate parseDate(String aDate) {
        List<Matcher> matchers = datePatterns.stream().map(p -> p.matcher(aDate)).collect(Collectors.toList());
        for (Matcher matcher: matchers) {
            if (matcher.find()) {
                int year = Integer.parseInt(matcher.group(1));
                return LocalDate.of(
                        year + ((year < 100) ? 2000 : 0),
                        Integer.parseInt(matcher.group(2)),
                        Integer.parseInt(matcher.group(3))
                        );
            }
        }
        return null;
    }

    /**
     * A year of -1 means no year was given. The predicate then matches the same month and day in
     * any year, so "12-25" matches every 25 December. Impossible values do not throw here: "13-40"
     * just yields a predicate that never matches.
     */
    public Predicate<LocalDate> parseDateToPredicate(String aDate) {
        List<Matcher> matchers = predicatePatterns.stream().map(p -> p.matcher(aDate)).collect(Collectors.toList());
        for (Matcher matcher: matchers) {
            int year = -1;
            if (matcher.find()) {
                String yearStr = matcher.group(1);
                if (yearStr != null) {
                    year = Integer.parseInt(yearStr);
                    if (year < 100) {
                        year += 2000;
                    }
                }
                return createDatePredicate(year, Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
            }
        }
        return null;
    }

    /**
     * Any year of 0 or below is treated as "any year", which is how the -1 placeholder from
     * parseDateToPredicate takes effect.
     */
    protected static Predicate<LocalDate> createDatePredicate(int year, int month, int day) {
        return (year > 0)
                ? (d -> d.getYear() == year && d.getMonthValue() == month && d.getDayOfMonth() == day)
                : (d -> d.getMonthValue() == month && d.getDayOfMonth() == day);
    }

    /**
     * Null input gives an empty list. Entries are split on commas and trimmed, and any entry that
     * matches no pattern, including an empty one, is dropped without notice. For example,
     * "2024-12-24, xx, 1231" gives two predicates.
     */
    public List<Predicate<LocalDate>> parseDatesToPredicates(String aDates) {
        return (aDates == null)
                ? new ArrayList<>()
                : Arrays.stream(aDates.split(",")).map(String::trim)
                  .map(this::parseDateToPredicate).filter(Objects::nonNull).collect(Collectors.toList());
    }

}
