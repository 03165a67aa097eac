/*
 * Joins statistikfall, behandlungsart and tarifsystem with colons and drops nulls. For example, A,
 * 3, null gives A:3:, and all three null give -.
 */
package splg.data.falldaten;

public class Falltyp {

  public static String get(Falldaten falldaten) {
    
    String falltyp = falldaten.statistikfall + ":" + falldaten.behandlungsart + ":" + falldaten.tarifsystem;
    falltyp = falltyp.replace("null", "");
    if( falltyp.equals( "::" ) ) {
    	return "-";
    }
    return falltyp;
  }
}
