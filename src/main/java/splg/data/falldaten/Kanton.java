/*
 * Derives a canton code from a wohnregion string.
 */
package splg.data.falldaten;

public class Kanton {

  public static String fromWohnregion(String wohnregion) {
    // Needs exactly two non-digits then two digits: "ZH01" gives "ZH", "ZH1" gives "".
    if (wohnregion.matches("^\\D\\D\\d\\d$")) {
      return wohnregion.substring(0, 2);
    } else {
      return "";
    }
  }

}
