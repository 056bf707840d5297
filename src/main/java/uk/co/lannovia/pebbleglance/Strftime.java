package uk.co.lannovia.pebbleglance;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats a date with C strftime codes, e.g. new Strftime("%a %b %d %R").format(date).
 * Names and AM/PM come from the default Locale, the fields from the default TimeZone.
 * An unknown code (e.g. the watch's own %2) and all other text pass through unchanged.
 */
public class Strftime {
    String pattern;

    public Strftime(String pattern) {
        this.pattern = pattern == null ? "" : pattern;
    }

    public String format(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        StringBuilder sb = new StringBuilder();
        int n = pattern.length();
        for (int i = 0; i < n; i++) {
            char ch = pattern.charAt(i);
            if (ch != '%' || i + 1 >= n) {
                sb.append(ch);
                continue;
            }
            char code = pattern.charAt(++i);
            String s = convert(code, d, cal);
            if (s == null)
                sb.append('%').append(code);   // not a code we know: keep as written
            else
                sb.append(s);
        }
        return sb.toString();
    }

    private String convert(char code, Date d, Calendar cal) {
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        switch (code) {
            case 'a': return new SimpleDateFormat("EEE").format(d);
            case 'A': return new SimpleDateFormat("EEEE").format(d);
            case 'b': return new SimpleDateFormat("MMM").format(d);
            case 'B': return new SimpleDateFormat("MMMM").format(d);
            case 'c': return new Strftime("%a %b %e %H:%M:%S %Y").format(d);          // as the C locale
            case 'C': return pad(cal.get(Calendar.YEAR) / 100, 2, '0');
            case 'd': return pad(cal.get(Calendar.DAY_OF_MONTH), 2, '0');
            case 'D': return new Strftime("%m/%d/%y").format(d);
            case 'e': return pad(cal.get(Calendar.DAY_OF_MONTH), 2, ' ');
            case 'F': return new Strftime("%Y-%m-%d").format(d);
            case 'H': return pad(hour, 2, '0');
            case 'I': return pad(hour12, 2, '0');
            case 'j': return pad(cal.get(Calendar.DAY_OF_YEAR), 3, '0');
            case 'k': return pad(hour, 2, ' ');
            case 'l': return pad(hour12, 2, ' ');
            case 'm': return pad(cal.get(Calendar.MONTH) + 1, 2, '0');
            case 'M': return pad(cal.get(Calendar.MINUTE), 2, '0');
            case 'p': return ampm(cal);
            case 'P': return ampm(cal).toLowerCase();
            case 'r': return new Strftime("%I:%M:%S %p").format(d);
            case 'R': return new Strftime("%H:%M").format(d);
            case 'S': return pad(cal.get(Calendar.SECOND), 2, '0');
            case 'U': {
                // Weeks start on Sunday; days before the first Sunday are week 00.
                int yday = cal.get(Calendar.DAY_OF_YEAR) - 1;
                int wday = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
                return pad((yday + 7 - wday) / 7, 2, '0');
            }
            case 'V': {
                // ISO 8601: weeks start on Monday, week 01 holds the year's first Thursday.
                Calendar iso = (Calendar) cal.clone();
                iso.setFirstDayOfWeek(Calendar.MONDAY);
                iso.setMinimalDaysInFirstWeek(4);
                return pad(iso.get(Calendar.WEEK_OF_YEAR), 2, '0');
            }
            case 'y': return pad(cal.get(Calendar.YEAR) % 100, 2, '0');
            case 'Y': return String.valueOf(cal.get(Calendar.YEAR));
            case '%': return "%";
            default: return null;
        }
    }

    private static String ampm(Calendar cal) {
        return new DateFormatSymbols().getAmPmStrings()[cal.get(Calendar.AM_PM)];
    }

    private static String pad(int v, int width, char padch) {
        StringBuilder sb = new StringBuilder(String.valueOf(v));
        while (sb.length() < width)
            sb.insert(0, padch);
        return sb.toString();
    }
}
