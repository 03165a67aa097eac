package splg.data.fileformat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Die Eingabeformate des Groupers, erkannt an den ersten Zeilen einer Datei.
 */
public enum FileFormat {
	UNKNOWN,
	PRISMA,
	MS_BFS,
	SWISS_DRG_LEGACY,
	SWISS_DRG,
	SQL_QUERY,
	SQL_TEMPLATE,
	SPLG_TEXT,
	SPLG_XML,
	SPLG_JSON,
	OPERATEURE,
	SDEP_ZH;

	// Erste Zeilen der Formate ohne eigene Kennung
	public static final String SQL_QUERY_MARKER = "-- SPLG-SQL";
	public static final String SQL_TEMPLATE_MARKER = "-- SPLG-SQL-TEMPLATE";
	public static final String OPERATEURE_MARKER = "SPLG-OPERATEURE";
	public static final String SDEP_ZH_MARKER = "SPLG-SDEP-ZH";

	private static final int LINES = 5;

	/**
	 * Erkennt das Format einer Datei an ihren ersten Zeilen.
	 */
	public static FileFormat detect(File file) {
		StringBuilder head = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1))) {
			String line = reader.readLine();
			for (int i = 0; i < LINES && line != null; i++) {
				head.append(line).append("\n");
				line = reader.readLine();
			}
		} catch (IOException e) {
			return UNKNOWN;
		}
		return detect(head.toString());
	}

	/**
	 * Erkennt das Format an der ersten Zeile (oder den ersten Zeilen) eines Textes.
	 */
	public static FileFormat detect(String text) {
		text = text.replaceFirst("^(\ufeff|\u00ef\u00bb\u00bf)", ""); // Byte-Order-Mark, auch als ISO-8859-1 gelesen
		String first = text.split("\n", 2)[0].trim();
		String compact = text.replaceAll("\\s", "");
		if (first.equals("SPLG-INPUT")) return SPLG_TEXT;
		if (first.startsWith("<?xml") || first.startsWith("<splg-xml>")) return SPLG_XML;
		if (compact.startsWith("{\"splg-json\"")) return SPLG_JSON;
		if (first.startsWith(SQL_TEMPLATE_MARKER + " ")) return SQL_TEMPLATE;
		if (first.equals(SQL_QUERY_MARKER)) return SQL_QUERY;
		if (first.equals(OPERATEURE_MARKER)) return OPERATEURE;
		if (first.equals(SDEP_ZH_MARKER)) return SDEP_ZH;
		if (first.startsWith("MX|") || first.startsWith("MB|")) return MS_BFS;
		if (first.contains("\t")) return PRISMA;
		int columns = first.split(";", -1).length;
		if (columns > 110) return SWISS_DRG_LEGACY;
		if (columns > 12) return SWISS_DRG;
		return UNKNOWN;
	}

}
