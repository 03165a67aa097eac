/*
 * Loads the hospital list from the classpath resource /hospitals.json once, during static
 * initialization, into three sorted maps that all static methods share. Each record is stored
 * under keys of growing detail: type_burnr, then with _plz added, then with _location added.
 * Lookups can therefore fall back from the most specific key to the least specific one. getKuerzel
 * and getName try the requested area first and then the three areas in a fixed order.
 * getBurFromKuerzel maps a type and abbreviation back to the BUR number, and getListe flattens the
 * abbreviation map into table rows.
 */
package splg.configuration;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import splg.data.fallzuteilung.Bereich;
import splg.util.json.JsonObject;
import splg.util.json.JsonParser;
import splg.util.json.JsonValue;

public class Spitaeler {

	/**
	 * Abbreviation (skz) per composite key. The name map holds the hospital name under exactly the
	 * same keys, so getListe can read both with one key.
	 */
	private static Map<String, String> kuerzel = new TreeMap<String, String>();
	private static Map<String, String> name = new TreeMap<String, String>();

	/**
	 * Reverse index from type_skz to burnr. Each pair is stored only once, because a repeated pair
	 * aborts loading.
	 */
	private static Map<String, String> burFromKuerzel = new TreeMap<String, String>();

	static {
		// A failure here is thrown out of class initialization, so the first use of the class
		// fails.
		Spitaeler.initSpitaeler();
	}

	private static void initSpitaeler() {

		try (Reader json = new InputStreamReader(Spitaeler.class.getResourceAsStream("/hospitals.json"),
				StandardCharsets.UTF_8)) {

			for (JsonValue val : new JsonParser(json).parseList().elements) {
				JsonObject rec = val.asObject();

				String type = rec.getString("type"); // 'akutsomatik', 'rehabilitation', key prefix before burnr
				String burnr = rec.getString("burnr"); // BUR
				String plz = rec.getString("plz"); // PLZ
				String location = rec.getString("location", ""); // Ort
				String skz = rec.getString("skz");
				String hospitalName = rec.getString("name");

				// Example: type akutsomatik, burnr B, plz P and location L give the keys
				// akutsomatik_B, akutsomatik_B_P and akutsomatik_B_P_L.
				String key = type + "_" + burnr;
				kuerzel.put(key, skz);
				Spitaeler.name.put(key, hospitalName);

				// With an empty plz the key stays unchanged, and the put below just overwrites the
				// same entry.
				if (!plz.isEmpty()) {
					key += "_" + plz;
				}
				kuerzel.put(key, skz);
				Spitaeler.name.put(key, hospitalName);

				if (!location.isEmpty()) {
					key = type + "_" + burnr + "_" + plz + "_" + location;
				}
				kuerzel.put(key, skz);
				Spitaeler.name.put(key, hospitalName);

				// An abbreviation may occur only once per type; otherwise getBurFromKuerzel would
				// map it to more than one BUR number.
				if (burFromKuerzel.containsKey(type + "_" + skz)) {
					throw new IllegalStateException("SKZ " + type + "_" + skz + " duplicated");
				}
				burFromKuerzel.put(type + "_" + skz, burnr);
			}

		} catch (IOException ex) {
			throw new IllegalStateException("Failed to initialize hospital data", ex);
		}
	}

	public static String getBurFromKuerzel(Bereich bereich, String skz) {
		// The area name is lower-cased to match the type prefix of the JSON keys. An unknown pair
		// returns null.
		return burFromKuerzel.get(bereich.toString().toLowerCase() + "_" + skz);
	}

	public static boolean hasKuerzel(Bereich bereich, String burnr, String plz, String ort) {

		// A null area defaults to the akutsomatik prefix. Keys are checked from shortest to
		// longest, so a match on the bare BUR number already answers true.
		String bereichprefix = bereich != null ? bereich.toString().toLowerCase() : "akutsomatik";
		String key = bereichprefix + "_" + burnr;
		if (kuerzel.containsKey(key)) {
			return true;
		}
		key += "_" + plz;
		if (kuerzel.containsKey(key)) {
			return true;
		}
		key += "_" + ort;
		if (kuerzel.containsKey(key)) {
			return true;
		}

		return false;
	}

	/**
	 * An empty string means no match. After the requested area, Akutsomatik, Rehabilitation and
	 * Psychiatrie are tried in that order, so a BUR number known under another area still yields
	 * its abbreviation.
	 */
	public static String getKuerzel(Bereich bereich, String burnr, String plz, String ort) {

		String kuerzel = _getKuerzel(bereich, burnr, plz, ort);

		if (kuerzel.isEmpty()) {
			kuerzel = _getKuerzel(Bereich.Akutsomatik, burnr, plz, ort);
		}
		if (kuerzel.isEmpty()) {
			kuerzel = _getKuerzel(Bereich.Rehabilitation, burnr, plz, ort);
		}
		if (kuerzel.isEmpty()) {
			kuerzel = _getKuerzel(Bereich.Psychiatrie, burnr, plz, ort);
		}
		return kuerzel;
	}

	public static String _getKuerzel(Bereich bereich, String burnr, String plz, String ort) {

		String bereichprefix = bereich != null ? bereich.toString().toLowerCase() : "akutsomatik";

		// Most specific key first: burnr with plz and ort, then with plz only, then the bare BUR
		// number. Returns an empty string when none of them exists.
		String key = bereichprefix + "_" + burnr + "_" + plz + "_" + ort;
		if (kuerzel.containsKey(key)) {
			return kuerzel.get(key);
		}
		key = bereichprefix + "_" + burnr + "_" + plz;
		if (kuerzel.containsKey(key)) {
			return kuerzel.get(key);
		}
		key = bereichprefix + "_" + burnr;
		if (kuerzel.containsKey(key)) {
			return kuerzel.get(key);
		}

		return "";
	}

	/**
	 * Uses the same fallback order over the areas as getKuerzel, but reads the name map.
	 */
	public static String getName(Bereich bereich, String burnr, String plz, String ort) {

		String name = _getName(bereich, burnr, plz, ort);

		if (name.isEmpty()) {
			name = _getName(Bereich.Akutsomatik, burnr, plz, ort);
		}
		if (name.isEmpty()) {
			name = _getName(Bereich.Rehabilitation, burnr, plz, ort);
		}
		if (name.isEmpty()) {
			name = _getName(Bereich.Psychiatrie, burnr, plz, ort);
		}
		return name;
	}

	public static String _getName(Bereich bereich, String burnr, String plz, String ort) {

		String bereichprefix = bereich != null ? bereich.toString().toLowerCase() : "akutsomatik";

		String key = bereichprefix + "_" + burnr + "_" + plz + "_" + ort;
		if (name.containsKey(key)) {
			return name.get(key);
		}
		key = bereichprefix + "_" + burnr + "_" + plz;
		if (name.containsKey(key)) {
			return name.get(key);
		}
		key = bereichprefix + "_" + burnr;
		if (name.containsKey(key)) {
			return name.get(key);
		}

		return "";
	}

	/**
	 * Each row holds type, burnr, plz and location, padded with empty strings to four entries for
	 * the shorter keys, followed by abbreviation and name. Rows come in the sorted key order of
	 * the TreeMap.
	 */
	public static List<List<String>> getListe() {

		List<List<String>> liste = new ArrayList<List<String>>();

		for (String key : kuerzel.keySet()) {

			List<String> row = new ArrayList<String>();
			for (String part : key.split("_")) {
				row.add(part);
			}
			while (row.size() < 4) {
				row.add("");
			}

			row.add(kuerzel.get(key));
			row.add(Spitaeler.name.get(key));

			liste.add(row);
		}

		return liste;
	}

}
