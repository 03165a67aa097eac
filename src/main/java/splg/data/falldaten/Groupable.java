/*
 * Decides whether a case can be grouped for a given area. SWISSDRG cases always qualify; any other
 * case must be a stationary A case whose tariff system fits the area.
 */
package splg.data.falldaten;

import splg.data.fallzuteilung.Bereich;

public class Groupable {

	public static boolean isGroupable(Bereich bereich, Falldaten falldaten) {

		if (falldaten.skz.equals("SWISSDRG")) {
			// SWISSDRG: gruppierbar unabhängig vom Bereich
			return true;
		}

		// Any area other than Rehabilitation and Psychiatrie, Akutsomatik included, uses the acute
		// rule of tariff 1 or 2.
		switch (bereich) {
		case Rehabilitation:
			return isFallA(falldaten) && isStationaer(falldaten) && isRehabilitation(falldaten);
		case Psychiatrie:
			return isFallA(falldaten) && isStationaer(falldaten) && isPsychiatrie(falldaten);
		default:
			return isFallA(falldaten) && isStationaer(falldaten) && isAkutsomatisch(falldaten);
		}
	}

	public static boolean isFallA(Falldaten falldaten) {
		return falldaten.statistikfall != null && falldaten.statistikfall.equals("A");
	}

	public static boolean isStationaer(Falldaten falldaten) {
		return falldaten.behandlungsart != null && falldaten.behandlungsart.equals("3");
	}

	public static boolean isAkutsomatisch(Falldaten falldaten) {
		return falldaten.tarifsystem != null && (falldaten.tarifsystem.equals("1") || falldaten.tarifsystem.equals("2"));
	}

	public static boolean isRehabilitation(Falldaten falldaten) {

		if (falldaten.tarifsystem == null) {
			return false;
		}

		// Tariffs 3 and 4 count as rehabilitation outright. Tariff 1 counts only if some treatment
		// code starts with 9387, 9386 or 938C1, so such a case is groupable both as acute and as
		// rehabilitation.
		if (falldaten.tarifsystem.equals("3") || falldaten.tarifsystem.equals("4")) {
			return true;
		}

		if (falldaten.tarifsystem.equals("1")) {
			for (FalldatenBehandlung behandlung : falldaten.behandlungen) {
				if (behandlung.code.startsWith("9387")) {
					return true;
				}
				if (behandlung.code.startsWith("9386")) {
					return true;
				}
				if (behandlung.code.startsWith("938C1")) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean isPsychiatrie(Falldaten falldaten) {
		return falldaten.tarifsystem != null && (falldaten.tarifsystem.equals("5") || falldaten.tarifsystem.equals("6"));
	}
}
