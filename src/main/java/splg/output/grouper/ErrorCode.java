/*
 * Holds a fixed table of grouper result codes, each pairing a string key with a German message,
 * filled once by the static block and read through get. The first character of the key sets the
 * kind: "0" is OK, a leading "w" is a warning, a leading "e" is an error. The digits after it give
 * a priority, and compareTo uses that priority to sort the most serious code first.
 */
package splg.output.grouper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ErrorCode implements Comparable<ErrorCode> {
	
	private String code;
	private String text;
	
	// Muss nach ganz oben, um keine NullPointerException zu erhalten!
	private static Map<String, ErrorCode> codes = new HashMap<String, ErrorCode>();	
	
	static {
		// The constructor is private, so the entries added here are the only instances; equal keys
		// would overwrite earlier ones in the map.
		addCode(new ErrorCode("0", "Fehlerfrei"));
		
		addCode(new ErrorCode("w10", "Mind. ein CHOP-Code ist als \"nnb\" gekennzeichnet."));
		addCode(new ErrorCode("w11", "Alter in Jahren liegt nicht zwischen 0 und 200."));
		addCode(new ErrorCode("w12", "Alter in Tagen liegt nicht zwischen 1 und 365."));
		addCode(new ErrorCode("w13", "Schwangerschaftswoche liegt nicht zwischen 0 und 52."));
		addCode(new ErrorCode("w14", "Geburtsgewicht liegt nicht zwischen 250g und 20kg."));
		addCode(new ErrorCode("w15", "Dauer manueller Beatmung liegt nicht zwischen 0 und 10'000h."));
		addCode(new ErrorCode("w21", "Das Alter in Tagen wird nur bei Patienten unter einem Jahr benutzt."
									+ " Ansonsten ist das Feld 0."));
		addCode(new ErrorCode("w30", "Kein CHOP- oder ICD-Code ist relevant für eine Einteilung."));
		addCode(new ErrorCode("w31", "Hauptdiagnose fehlt."));
		addCode(new ErrorCode("w32", "Nicht genügend Informationen für eine Einteilung."));
		
		addCode(new ErrorCode("e1001", "Unvollständiger Fall. Diagnosen und Behandlungen leer."));
	}
	
	private static void addCode(ErrorCode code) {
		codes.put(code.getCode(), code);
	}
	
	/**
	 * Returns null for any key not registered above, e.g. "w99".
	 */
	public static ErrorCode get(String code) {
		return codes.get(code);
	}	
	
	private ErrorCode(String code, String text) {
		this.code = code;
		this.text = text;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getText() {
		return this.text;
	}
	
	/**
	 * Drops the first character and parses the rest, so "e1001" gives 1001 and "w31" gives 31; a
	 * key whose remainder isn't an integer would throw NumberFormatException.
	 */
	public int getPriority() {
		return this.code.equals("0") ? 0 : Integer.parseInt(this.code.substring(1));
	}
	
	public boolean isOK() {
		return this.code.equals("0");
	}
	
	public boolean isWarning() {
		return this.code.toLowerCase().startsWith("w");
	}
	
	public boolean isError() {
		return this.code.toLowerCase().startsWith("e");
	}
	
	@Override
	public String toString() {
		return this.getCode();
	}

	/**
	 * Compares in reverse, so e1001 (1001) sorts before w10 (10), and "0" (priority 0) sorts last.
	 */
	@Override
	public int compareTo(ErrorCode other) {
		// Vergleich dreht Richtung um, damit höchste Vorkommnisse vorne.
		return Integer.compare(other.getPriority(), this.getPriority());
	}

	/**
	 * Identity rests on the key alone, matching hashCode, so the text plays no part in map
	 * lookups.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ErrorCode other = (ErrorCode) obj;
		return Objects.equals(code, other.code);
	}

	@Override
	public int hashCode() {
		return Objects.hash(code);
	}

}
