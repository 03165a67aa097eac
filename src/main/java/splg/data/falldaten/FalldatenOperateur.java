/*
 * Holds an operator's gln, funktion and zulassung, and maps a legacy role code onto the two newer
 * fields.
 */
package splg.data.falldaten;

public class FalldatenOperateur {

  public String gln = "";
  public String funktion = "";
  public String zulassung = "";

  /**
   * Roles 1 and 2 give 1, roles 3 and 4 give 2, and unknown codes also give 1; a null argument
   * throws NullPointerException in the switch.
   */
  public static String getFunctionFromLegacyRolle(String legacyRolle) {
    switch (legacyRolle) {
      case "1":
      case "2":
        return "1";
      case "3":
      case "4":
        return "2";
      default:
        return "1";
    }
  }

  /**
   * Only role 2 gives 0; all others, unknown codes included, give 1.
   */
  public static String getZulassungFromLegacyRolle(String legacyRolle) {
    switch (legacyRolle) {
      case "2":
        return "0";
      case "1":
      case "3":
      case "4":
        return "1";
      default:
        return "1";
    }
  }
}
