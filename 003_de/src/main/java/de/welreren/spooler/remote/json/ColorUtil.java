/*
 * Parses a whole string made of "#" or "0x" plus six hex digits in any case into an int, e.g.
 * "#ff8800" gives 16746496; any other string gives null.
 */
package de.welreren.spooler.remote.json;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColorUtil {

    private static final Pattern RGBColorString = Pattern.compile("(?:#|0x)([0-9a-f]{6})", Pattern.CASE_INSENSITIVE);

    public static Integer parseRGBColor(String aColorStr) {
        Matcher matcher = RGBColorString.matcher(aColorStr);
        return matcher.matches() ? Integer.parseInt(matcher.group(1), 16) : null;
    }

}
