package splg.output.grouper;

import java.util.ArrayList;
import java.util.List;

import splg.util.Split;

public class MfzOperateur {
	private String gln;
	private List<LgPunkt> splgpunkte = new ArrayList<LgPunkt>();
	
	public MfzOperateur(Object gln) {
		this.gln = gln.toString();
	}
	
	public MfzOperateur addSPLG(String lg, double punkte) {
		this.splgpunkte.add(new LgPunkt(lg, punkte));
		return this;
	}
	
	public MfzOperateur addSPLG(LgPunkt punkte) {
		this.splgpunkte.add(punkte);
		return this;
	}
	
	public static MfzOperateur parse(String token) {
		// Position der ersten schliessenden eckigen Klammer
		int rightpos = token.indexOf(']');
		// Operateur ist alles nach der schliessenden Klammer
		MfzOperateur o = new MfzOperateur(token.substring(rightpos + 1));
		// Alles bis zur schliessenden Klammer inkl. dieser abschneiden
		String a = token.substring(0, rightpos + 1);
		// Sonderfall: Nichts ist angekreuzt
		if (a.equals("[]")) {
			return o;
		}
		
		// Punkte-Ausgabe in einzelne Liste aufteilen
		for (String part : Split.list(":", a)) {
			o.addSPLG(LgPunkt.parse(part));
		}
		return o;
	}
	
	public String getGln() {
		return this.gln;
	}
	
	public List<LgPunkt> getSplgpunkte() {
		return this.splgpunkte;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("["); // öffnende Klammer
		for (LgPunkt sp : this.splgpunkte) {
			sb.append(sp.toString()).append(":");
		}
		if (!this.splgpunkte.isEmpty()) { // nur eins löschen, falls eins gebildet wurde, also nicht bei []gln
			sb.setLength(sb.length()-1); // letztes ":" löschen
		}
		sb.append("]"); // schliessende Klammer
		sb.append(this.gln); // Operateur als letztes
		return sb.toString();
	}
}
