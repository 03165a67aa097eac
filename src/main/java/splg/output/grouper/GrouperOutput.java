/*
 * Holds one grouper result for a case and turns it into a semicolon line, XML or JSON, or rebuilds
 * it from a semicolon line. Scalar fields come from a constructor or from parse. List fields such
 * as quer, mfz, mfzo and the operator points are filled afterwards through the chainable add
 * methods. Every output format reads the same fields, and getMfzoString packs the operator points
 * and the mfzo list into a single field for the semicolon form.
 */
package splg.output.grouper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import splg.util.Join;
import splg.util.Split;

public class GrouperOutput {
	// Diese Variablen entsprechen 1:1 den Ausgabevariablen
	private String fallid;
	private String splg;
	private List<String> all_splgs = new ArrayList<String>();
	private List<String> quer = new ArrayList<String>();
	private int stsl;
	private int lactrl;
	private String lactrlCode;
	private List<String> mfz = new ArrayList<String>();
	private List<MfzOperateur> mfzoPunkte = new ArrayList<MfzOperateur>();
	private List<String> mfzo = new ArrayList<String>();
	private String notes;
	/**
	 * Defaults to the empty string so the escape helpers still get a string when parse finds no
	 * field 12.
	 */
	private String zusatz = "";
	private ErrorCode errorcode;
	private List<ErrorCode> all_errorcodes = new ArrayList<ErrorCode>();
	
	public GrouperOutput() {
		
	}
	
	public GrouperOutput(String fallid, String splg, Collection<String> all_splgs, int stsl, int lactrl, String lactrlCode,
			String notes, String zusatz, ErrorCode errorcode, Collection<ErrorCode> all_errorcodes) {
		this.fallid = fallid;
		this.splg = splg;
		this.all_splgs.addAll(all_splgs);
		this.stsl = stsl;
		this.lactrl = lactrl;
		this.lactrlCode = lactrlCode;
		this.notes = notes;
		this.zusatz = zusatz;
		// A null main error code becomes ErrorCode.get("0"). The passed list is copied as given,
		// so this default is not added to all_errorcodes here.
		this.errorcode = errorcode == null ? ErrorCode.get("0") : errorcode;
		this.all_errorcodes.addAll(all_errorcodes);
	}
	
	public GrouperOutput(String fallid, String splg, int stsl, int lactrl, String lactrlCode, String notes, 
			String zusatz, ErrorCode errorcode) {
		this.fallid = fallid;
		this.splg = splg;
		this.all_splgs.add(splg);
		this.stsl = stsl;
		this.lactrl = lactrl;
		this.lactrlCode = lactrlCode;
		this.notes = notes;
		this.zusatz = zusatz;
		this.errorcode = errorcode == null ? ErrorCode.get("0") : errorcode;
		// Unlike the collection constructor, the error list here starts with exactly the main
		// code, defaulted if it was null.
		this.all_errorcodes.add(this.errorcode);
	}

	
	// Setter
	
	// Fürs Builder-Pattern
	public GrouperOutput addQuer(String quer) {
		this.quer.add(quer);
		return this;
	}
	
	public GrouperOutput addMfz(String mfz) {
		this.mfz.add(mfz);
		return this;
	}
	
	public GrouperOutput addMfzo(String mfzo) {
		this.mfzo.add(mfzo);
		return this;
	}
	
	/**
	 * Each call appends one new operator with the given points in argument order. With no points
	 * the operator has an empty list and renders as "[]" followed by the gln.
	 */
	public GrouperOutput addMfzOperateur(String gln, LgPunkt... punkte) {
		MfzOperateur o = new MfzOperateur(gln);
		for (LgPunkt p : punkte) {
			o.addSPLG(p);
		}
		this.mfzoPunkte.add(o);
		return this;
	}
	
	
	// Output
	
	/**
	 * SPLG-Output aus eigenen Variablen
	 */
	@Override
	public String toString() {		
		// Field order gives fallid 0, splg 1, stsl 2, lactrl 3, lactrlCode 4, mfz 5, mfzo string
		// 6, notes 7, three empty fields 8 to 10, errorcode 11, zusatz 12 and quer 13. These are
		// the same indexes parse reads.
		return Join.semicolon(fallid, getSplg(), stsl, getLactrl(), getLactrlCode(), getMfz(), getMfzoString(),
				getNotes(), "", "", "", getErrorcode(), getZusatz(), getQuer());
	}
	
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<grouperoutput>\r\n");
		sb.append(" <fallid>" + esc_xml(fallid) + "</fallid>\r\n");
		sb.append(" <splg>" + esc_xml(getSplg()) + "</splg>\r\n");
		sb.append(" <stsl>" + stsl + "</stsl>\r\n");
		sb.append(" <lactrl>" + getLactrl() + "</lactrl>\r\n");
		sb.append(" <lactrlcodes>" + esc_xml(getLactrlCode()) + "</lactrlcodes>\r\n");
		for (String s : mfz) {
			sb.append(" <mfzs>" + esc_xml(s) + "</mfzs>\r\n");
		}
		for (String s : mfzo) {
			sb.append(" <mfzo>" + esc_xml(s) + "</mfzo>\r\n");
		}
		for (MfzOperateur d : mfzoPunkte) {
			for (LgPunkt p : d.getSplgpunkte()) {					
				sb.append(" <mfzopunkte gln=\"" + esc_xml(d.getGln()) + "\" lg=\"" + esc_xml(p.getLg()) + "\">");
				// Locale.ENGLISH forces a decimal point whatever the default locale is, and "%.1f"
				// keeps one decimal, so 3.14159 prints as "3.1".
				sb.append(String.format(Locale.ENGLISH, "%.1f", p.getPunkte()));
				sb.append("</mfzopunkte>\r\n");
			}
		}
		for (String s : quer) {
			sb.append(" <quer>" + esc_xml(s) + "</quer>\r\n");
		}
		sb.append(" <notes>" + esc_xml(getNotes()) + "</notes>\r\n");
		sb.append(" <zusatz>" + esc_xml(getZusatz()) + "</zusatz>\r\n");
		
		sb.append(" <errors>\r\n");
		// Lists every collected error code. The main code alone is written only when the list is
		// empty.
		for (ErrorCode e : all_errorcodes) {
			sb.append(" <error code=\"" + esc_xml(e.getCode()) + "\">" + esc_xml(e.getText()) + "</error>\r\n");
		}
		// Ohne Fehlerliste den Hauptfehlercode ausgeben:
		if (all_errorcodes.isEmpty()) {
			sb.append("  <error code=\"" + esc_xml(this.getErrorcode().getCode()) + "\">" 
					+ esc_xml(this.getErrorcode().getText()) + "</error>\r\n");
		}
		sb.append(" </errors>\r\n");
		
		sb.append("</grouperoutput>\r\n");
		return sb.toString();
	}
	
	public String toJSON() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("{\r\n");
		sb.append("\"fallid\": \"" + esc_json(fallid) + "\",\r\n");
		sb.append("\"splg\": \"" + esc_json(getSplg()) + "\",\r\n");
		sb.append("\"stsl\": " + stsl + ",\r\n");
		sb.append("\"lactrl\": " + getLactrl() + ",\r\n");
		sb.append("\"lactrlcodes\": \"" + esc_json(getLactrlCode()) + "\",\r\n");
		sb.append("\"mfzs\": [");
		for (String s : mfz) {
			sb.append("\"" + esc_json(s) + "\", ");
		}
		// Removes the trailing ", " only if at least one element was written, so an empty list
		// stays "[]".
		if (mfz.size() > 0) sb.setLength(sb.length()-2);
		sb.append("],\r\n");
		sb.append("\"mfzo\": [");
		for (String s : mfzo) {
			sb.append("\"" + esc_json(s) + "\", ");
		}
		if (mfzo.size() > 0) sb.setLength(sb.length()-2);
		sb.append("],\r\n");
		sb.append("\"mfzopunkte\": [\r\n");
		for (MfzOperateur d : mfzoPunkte) {
			for (LgPunkt p : d.getSplgpunkte()) {					
				sb.append(" [\"" + esc_json(d.getGln()) + "\", \"" + esc_json(p.getLg()) + "\", ");
				sb.append(String.format(Locale.ENGLISH, "%.1f", p.getPunkte()));
				sb.append("],\r\n");
			}
		}
		// With no points at all, including operators whose point lists are all empty, the buffer
		// still ends in "[\r\n". That newline is cut to give "[],". Otherwise the last entry ends
		// in "],\r\n", and its ",\r\n" is dropped before the array is closed on its own line.
		if (sb.toString().endsWith("[\r\n")) { // keine MFZO-Punkte
			sb.setLength(sb.length()-2); // "\r\n" entfernen
			sb.append("],\r\n"); // leeres Array schliessen
		} else if (sb.toString().endsWith("],\r\n")) { // mind. ein Arzt
			sb.setLength(sb.length()-3); // ",\r\n" entfernen
			sb.append("\r\n");
			sb.append("],\r\n"); // Schlussklammer
		}
		sb.append("\"quer\": [");
		for (String s : quer) {
			sb.append("\"" + esc_json(s) + "\", ");
		}
		if (quer.size() > 0) sb.setLength(sb.length()-2);
		sb.append("],\r\n");
		sb.append("\"notes\": \"" + esc_json(getNotes()) + "\",\r\n");
		sb.append("\"zusatz\": \"" + esc_json(getZusatz()) + "\",\r\n");
		sb.append("\"errors\": [");
		for (ErrorCode e : all_errorcodes) {
			sb.append("{\"code\": \"" + esc_json(e.getCode()) + "\", \"text\": \"" + esc_json(e.getText()) + "\"}, ");
		}
		// Ohne Fehlerliste den Hauptfehlercode ausgeben:
		if (all_errorcodes.isEmpty()) {
			sb.append("{\"code\": \"" + esc_json(this.getErrorcode().getCode()) + "\", \"text\": \"" 
					+ esc_json(this.getErrorcode().getText()) + "\"}, ");
		}
		// Either the loop or the fallback has written at least one error object, so the last two
		// characters are always its ", " separator.
		sb.setLength(sb.length()-2); // ", " am Ende entfernen
		sb.append("]\r\n");
		sb.append("}\r\n");
		
		return sb.toString();
	}
	
	
	// Escaping von bestimmten Zeichen bei JSON-Output
	private String esc_json(String s) {
		// Reihenfolge wichtig!
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * The ampersand is replaced first so the "&" inside the later "&lt;" and "&gt;" is not escaped
	 * a second time.
	 */
	private String esc_xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	
	// Parsen
	
	/**
	 * Verwandelt einen String wie "10;01-01-01-1;0;1;..." in ein GrouperOutput-Objekt
	 */
	public static GrouperOutput parse(String line) {
		GrouperOutput out = new GrouperOutput();
		
		// String.split drops trailing empty strings, so fields 12 and 13 may be missing, which is
		// why lengths are checked below. Indexes 0 to 11 must be present or an
		// ArrayIndexOutOfBoundsException follows.
		String[] parts = line.split(";");
		out.fallid = parts[0];
		out.splg = parts[1];
		out.all_splgs.add(out.splg);
		out.stsl = Integer.parseInt(parts[2]);
		out.lactrl = Integer.parseInt(parts[3]);
		out.lactrlCode = parts[4];
		out.mfz.addAll(Split.list(",", parts[5]));
		List<String> mfzoParts = Split.list(",", parts[6]);
		
		// Field 6 is split on ",". The last piece is the mfzo list, split again on ":", and each
		// earlier piece is one operator. For example, "o1,o2,a:b" gives two operators and mfzo [a,
		// b].
		out.mfzo = mfzoParts.isEmpty() ? Collections.emptyList() : Split.list(":", mfzoParts.get(mfzoParts.size()-1));
		// MFZO-Operateure
		for (String m : (mfzoParts.isEmpty() ? Collections.<String>emptyList() : mfzoParts.subList(0, mfzoParts.size()-1))) {
			out.mfzoPunkte.add(MfzOperateur.parse(m));
		}
		out.notes = parts[7];
		// Fields 8 to 10 are skipped. The main error also becomes the only entry of
		// all_errorcodes.
		out.errorcode = ErrorCode.get(parts[11]);
		// Auch AllErrorCodes setzen
		out.all_errorcodes.add(out.errorcode);
		
		// Only present when the line has more than 12 fields. Otherwise zusatz keeps its ""
		// default and quer stays empty.
		if (parts.length > 12) {
			out.zusatz = parts[12];
		}
		
		if (parts.length > 13) {
			out.quer.addAll(Split.list(",", parts[13]));
		}
		
		return out;
	}
	
	// Getter
	public String getFallid() {
		return this.fallid;
	}
	
	public String getSplg() {
		return this.splg;
	}
	
	/**
	 * Returns the live list, so changes made through it alter this object and its later output.
	 */
	public List<String> getAllSplgs() {
		return this.all_splgs;
	}
	
	public int getStsl() {
		return this.stsl;
	}
	
	public int getLactrl() {
		return this.lactrl;
	}
	
	public String getLactrlCode() {
		return this.lactrlCode;
	}
	
	public List<String> getMfz() {
		return this.mfz;
	}
	
	public List<MfzOperateur> getMfzoPunkte() {
		return this.mfzoPunkte;
	}
	
	public List<String> getMfzo() {
		return this.mfzo;
	}
	
	public List<String> getQuer() {
		return this.quer;
	}
	
	public String getNotes() {
		return this.notes;
	}
	
	public String getZusatz() {
		return this.zusatz;
	}
	
	public ErrorCode getErrorcode() {
		return this.errorcode;
	}
	
	public List<ErrorCode> getAllErrorcodes() {
		return this.all_errorcodes;
	}
	
	/**
	 * Builds "[" followed by each operator's text plus ",", then the mfzo values joined by ":"
	 * inside their own brackets, then "]". One operator rendering as "[p]g" with mfzo [a, b] gives
	 * "[[p]g,[a:b]]", and an empty object gives "[[]]".
	 */
	public String getMfzoString() {		
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		
		// Operateure mit ihren Punkten
		for (MfzOperateur m : mfzoPunkte) {
			sb.append(m.toString()).append(",");
		}
		
		// MFZO-Liste, durch ":" getrennt
		sb.append("[");
		for (String s : mfzo) {
			sb.append(s).append(":");
		}
		// Only the trailing ":" after the last mfzo value is removed. With an empty mfzo list the
		// buffer ends in "[" and nothing is cut.
		if (sb.toString().endsWith(":")) {
			sb.setLength(sb.length()-1); // lösche letztes ":"
		}
		sb.append("]");
		
		sb.append("]");
		return sb.toString();
	}
}
