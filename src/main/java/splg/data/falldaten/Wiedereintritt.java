/*
 * Classifies four code fields into RV, WE, UN or an empty string.
 */
package splg.data.falldaten;

public class Wiedereintritt {
	
	public static String get(String statistikfall, String behandlungsart, String tarifsystem, String frei) {

		// Any field equal to 3 yields RV before the other tests run, so frei "3" wins over
		// statistikfall "1".
		if (statistikfall != null && statistikfall.equals("3")) {
			return "RV";
		}
		if (behandlungsart != null && behandlungsart.equals("3")) {
			return "RV";
		}
		if (tarifsystem != null && tarifsystem.equals("3")) {
			return "RV";
		}
		if (frei != null && frei.equals("3")) {
			return "RV";
		}

		// Otherwise any non-empty value other than 9 yields WE; for example, statistikfall "9"
		// with behandlungsart "1" gives WE.
		if (statistikfall != null && !statistikfall.isEmpty() && !statistikfall.equals("9")) {
			return "WE";
		}
		if (behandlungsart != null && !behandlungsart.isEmpty() && !behandlungsart.equals("9")) {
			return "WE";
		}
		if (tarifsystem != null && !tarifsystem.isEmpty() && !tarifsystem.equals("9")) {
			return "WE";
		}
		if (frei != null && !frei.isEmpty() && !frei.equals("9")) {
			return "WE";
		}

		// Only blanks and 9s remain here: all blank gives "", and at least one 9 gives UN.
		if ((statistikfall == null || statistikfall.isEmpty())
				&& (behandlungsart == null || behandlungsart.isEmpty())
				&& (tarifsystem == null || tarifsystem.isEmpty())
				&& (frei == null || frei.isEmpty())) {
			return "";
		}

		return "UN";

	}

}
