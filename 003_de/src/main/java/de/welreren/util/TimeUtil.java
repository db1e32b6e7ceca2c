package de.welreren.util;

import java.util.concurrent.TimeUnit;

/**
 * Time helpers.
 */
public class TimeUtil {

  /**
   * Splits a duration into days, hours, minutes, seconds and milliseconds, e.g.
   * <code>1d 2h 3m 4s 5ms</code>; leading zero units are left out.
   *
   * @param aMillis duration in milliseconds
   * @return readable duration
   */
  public static String getDurationBreakdown(long aMillis) {
    // A negative duration is formatted as positive with a leading minus.
    if(aMillis < 0) {
      return "-" + getDurationBreakdown(-aMillis);
    }

    // Each unit is taken out before the next is computed, so what is left at the end is below 1000
    // ms.
    long days = TimeUnit.MILLISECONDS.toDays(aMillis);
    aMillis -= TimeUnit.DAYS.toMillis(days);
    long hours = TimeUnit.MILLISECONDS.toHours(aMillis);
    aMillis -= TimeUnit.HOURS.toMillis(hours);
    long minutes = TimeUnit.MILLISECONDS.toMinutes(aMillis);
    aMillis -= TimeUnit.MINUTES.toMillis(minutes);
    long seconds = TimeUnit.MILLISECONDS.toSeconds(aMillis);
    aMillis -= TimeUnit.SECONDS.toMillis(seconds);

    StringBuilder sb = new StringBuilder();
    // Once a larger unit is shown, all smaller ones follow even if zero: 3600005 ms gives "1h 0m
    // 0s 5ms". Milliseconds always appear.
    if(days > 0) sb.append(days).append("d ");
    if(days > 0 || hours > 0) sb.append(hours).append("h ");
    if(days > 0 || hours > 0 || minutes > 0) sb.append(minutes).append("m ");
    if(days > 0 || hours > 0 || minutes > 0 || seconds > 0) sb.append(seconds).append("s ");
    sb.append(aMillis).append("ms");
    return sb.toString();
  }
}
