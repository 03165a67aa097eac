package splg.data.falldaten;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlterInTagen {

  public static String get(String agey, String datumVon, String datumBis) {
    int years = 0;
    try {
      years =  Integer.parseInt(agey);
    } catch (Exception _ex) {
    }
    if (years > 0) {
      return "0";
    }
    try {
      long dayBegin = parseDate(datumVon).getTime() / 86400L / 1000L;
      long dayEnd = parseDate(datumBis).getTime() / 86400L / 1000L;
      return dayBegin == dayEnd ? "1" : Long.toString(dayBegin - dayEnd);
    } catch (ParseException _ex) {
      return "0";
    }
  }

  private static Date parseDate(String _date) throws ParseException {
    if (_date.length() > 8) {
      _date = _date.substring(0, 8);
    }
    return new SimpleDateFormat("yyyyMMdd").parse(_date);
  }

}
