/*
 * Computes the length of stay in days from the admission and discharge dates, reduced by whole
 * days of the leave hours (aufenthaltsdauerHstd). Returns an empty string without a discharge
 * date, and null when either date is not 8 to 10 digits.
 */
package splg.data.falldaten;

import java.util.Calendar;
import java.util.regex.Pattern;

public class Aufenthaltsdauer {
  
  private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;
  
  public static String get(String eintritt, String austritt, String aufenthaltsdauerHstd) {
    
    if (austritt == null || austritt.isEmpty()) {
      return "";
    }
    
    long eintrittTag = getDays(eintritt);
    long austrittTag = getDays(austritt);
    if (eintrittTag == Long.MIN_VALUE
        || austrittTag == Long.MIN_VALUE) {
      return null;
    }
    
    Double h = 0.0;
    if (aufenthaltsdauerHstd != null && !aufenthaltsdauerHstd.isEmpty()) {
      h = Double.valueOf(aufenthaltsdauerHstd);
    }

    // Leave hours count only in whole days. For example, 50 hours is 2.08 days, floored to 2, so a
    // stay from 20200101 to 20200111 gives 10 - 2 = 8.
    double extraDays = h / 24.0;
    long extraDaysRounded = (long)Math.floor(extraDays);
    
    // A same-day stay is always 1, whatever the leave hours.
    if (eintrittTag == austrittTag) {
      return "1";
    }
    
    long days = austrittTag - eintrittTag - extraDaysRounded;
    return String.valueOf(days);
    
  }
  
  private static Pattern datepattern = Pattern.compile("^\\d{8,10}$");
  private static long getDays(String dateStr) {
    if (!datepattern.matcher(dateStr).matches()) {
      return Long.MIN_VALUE;
    }
    
    int y = Integer.parseInt(dateStr.substring(0, 4));
    int m = Integer.parseInt(dateStr.substring(4, 6));
    int d = Integer.parseInt(dateStr.substring(6, 8));
    
    Calendar cal = Calendar.getInstance();
    cal.set(y, m-1, d, 0, 0, 0);
    
    // Rounding to whole days absorbs the time-zone offset and the milliseconds that set() leaves
    // over from the current time. Only the first eight digits of the date are used.
    return Math.round(cal.getTimeInMillis() / Double.valueOf(DAY_IN_MS));
  }
  
}
