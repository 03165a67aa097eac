/*
 * Keeps a fixed table of numeric LA check results, each with a short constant name and a German
 * description. The table is filled once by the static block, and callers read entries through get.
 * get returns null for an unregistered number, and isOK is true only for 0, so 10, 11 and 12
 * report false despite their names.
 */
package splg.output.grouper;

import java.util.HashMap;
import java.util.Map;

public class LactrlCode {
	private int code;
	private String text;
	private String desc;
	
	// Muss nach ganz oben, um keine NullPointerException zu erhalten!
	private static Map<Integer, LactrlCode> codes = new HashMap<Integer, LactrlCode>();
	
	static {
		addCode(new LactrlCode(0, 		"LA_OK", "LA für SPLG vorhanden"));
		addCode(new LactrlCode(10, 		"LA_OK_ALTERNATIV", 
				"Primäre SPLG ist Verstoss, gleiche Regel führt aber zu alternative SPLG, für welche LA vorhanden."));
		addCode(new LactrlCode(11,		"LA_OK_AMBULANT", 
				"Kein Verstoss, relevante Behandlung wurde ambulant durchgeführt"));
		addCode(new LactrlCode(12,		"LA_OK_LIGHT", "Kein Verstoss (ICD-only)"));
		addCode(new LactrlCode(30, 		"LA_VERSTOSS", "Verstoss, kein LA für primäre SPLG"));
		addCode(new LactrlCode(31, 		"LA_VERSTOSS_QUER", "Verstoss, kein LA für Querschnittsgruppe"));
		addCode(new LactrlCode(40, 		"LA_VERSTOSS_ALTERNATIV", 
				"Für primäre SPLG ist LA vorhanden, einzelne Behandlung war aber ausserhalb LA"));
		addCode(new LactrlCode(41,		"LA_VERSTOSS_BPM", 
				"Nur für elektive Spitäler: Verstoss, da einzelne Behandlung BPM betrifft"));
		addCode(new LactrlCode(42,		"LA_VERSTOSS_BPE", "Nur für elektive Spitäler: Verstoss, da für BPE keine LA"));
		addCode(new LactrlCode(50,		"LA_VERSTOSS_KIN", 
				"Liegt eine Behandlung vor, für die der Patient zu jung war?"));
		// Uses the two-argument constructor, so its description is empty.
		addCode(new LactrlCode(99,		"LA_UNBEKANNT"));
	}
	
	private static void addCode(LactrlCode code) {
		codes.put(code.getCode(), code);
	}
	
	public static LactrlCode get(int code) {
		return codes.get(code);
	}
	
	
	/**
	 * Sets desc to an empty string rather than null, so getDesc never returns null for a
	 * registered code.
	 */
	private LactrlCode(int code, String text) {
		this.code = code;
		this.text = text;
		this.desc = "";
	}
	
	private LactrlCode(int code, String text, String desc) {
		this.code = code;
		this.text = text;
		this.desc = desc;
	}
	
	public int getCode() {
		return this.code;
	}
	
	public String getText() {
		return this.text;
	}
	
	public String getDesc() {
		return this.desc;
	}
	
	public boolean isOK() {
		return this.code == 0;
	}
	
	@Override
	public String toString() {
		// Prints only the number, e.g. 41 becomes "41", not the constant name.
		return Integer.toString(this.getCode());
	}

}
