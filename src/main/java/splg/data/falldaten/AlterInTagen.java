/*
 * Computes a patient's age in days at admission as a string; the day count is used only when the
 * age in years is not positive.
 */
package splg.data.falldaten;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlterInTagen {

  public static String get(String agey, String eintrittsdatum, String geburtsdatum) {
    int years = 0;
    try {
      years =  Integer.parseInt(agey);
    } catch (Exception ex) {
    }
    // A positive year age yields "0". A year value that cannot be parsed counts as 0 and falls
    // through to the day count.
    if (years > 0) {
      return "0";
    }
    try {
      long dayEintritt = parseDate(eintrittsdatum).getTime() / 86400L / 1000L;
      long dayGeburt = parseDate(geburtsdatum).getTime() / 86400L / 1000L;
      // Days since the epoch come from integer division. For example, admission 20200110 and birth
      // 20200101 give 9, and a birth on the admission day counts as 1.
      return dayEintritt == dayGeburt ? "1" : Long.toString(dayEintritt - dayGeburt);
    } catch (ParseException ex) {
      return "0";
    }
  }

  private static Date parseDate(String date) throws ParseException {
    // Only the first eight characters (yyyyMMdd) are parsed, so any trailing time digits are
    // ignored.
    if (date.length() > 8) {
      date = date.substring(0, 8);
    }
    return new SimpleDateFormat("yyyyMMdd").parse(date);
  }

}
