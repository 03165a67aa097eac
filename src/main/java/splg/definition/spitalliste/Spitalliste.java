/*
 * Reads semicolon-separated service-mandate lines from one or more files into a flat in-memory
 * list, then answers questions about one hospital site at a time. getStatus scans every entry for
 * a matching site and reports whether the given canton lists it, only other cantons do, or none.
 * hasLA builds on that status: a whitelisted site short-cuts to true, otherwise it looks for the
 * requested SPLG among the chosen canton's entries, optionally restricted to a date. setWhitelist
 * returns the same instance so it can be chained after load. Validity dates are kept and compared
 * as yyyyMMdd strings.
 */
package splg.definition.spitalliste;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import splg.grouper.ListState;

/**
 * Leistungsaufträge (LA) der Spitalstandorte auf den Spitallisten der Kantone.
 * 
 * Datei: Text mit Kopfzeile, eine Zeile je Leistungsauftrag
 * KANTON;BURNR;PLZ;STANDORT;SPLG;GUELTIG_AB;GUELTIG_BIS
 */
public class Spitalliste {

	private static class Leistungsauftrag {
		String kanton, burnr, plz, standort, splg, gueltigAb, gueltigBis;
	}

	private List<Leistungsauftrag> las = new ArrayList<>();
	private Set<String> whitelist = new HashSet<>();

	public static Spitalliste load(List<File> files, int year) throws IOException {
		Spitalliste liste = new Spitalliste();
		for (File file : files) {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			// Starting at min(1, size) drops the header line, and an empty file becomes subList(0,
			// 0) instead of throwing.
			for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) { // ohne Kopfzeile
				if (line.trim().isEmpty()) continue;
				// Padding with six semicolons guarantees at least seven fields, so a short line
				// such as "ZH;123" gets empty PLZ, site, SPLG and dates rather than an index
				// error; fields past the seventh are ignored.
				String[] f = (line + ";;;;;;").split(";", -1);
				Leistungsauftrag la = new Leistungsauftrag();
				la.kanton = f[0].trim();
				la.burnr = f[1].trim();
				la.plz = f[2].trim();
				la.standort = f[3].trim();
				la.splg = f[4].trim();
				// Ohne Datum gilt das ganze Jahr
				la.gueltigAb = f[5].trim().isEmpty() ? year + "0101" : f[5].trim();
				// Both defaults are inclusive bounds; for year 2024 an entry without dates runs
				// from 20240101 to 20241231.
				la.gueltigBis = f[6].trim().isEmpty() ? year + "1231" : f[6].trim();
				liste.las.add(la);
			}
		}
		return liste;
	}

	/**
	 * Standorte der Whitelist (je Zeile BURNR;PLZ) haben alle Leistungsaufträge, sofern sie auf einer Liste stehen.
	 */
	public Spitalliste setWhitelist(File whitelist) throws IOException {
		if (whitelist != null) {
			for (String line : Files.readAllLines(whitelist.toPath(), StandardCharsets.UTF_8)) {
				// The extra semicolon gives a line without a PLZ an empty second field; the key
				// uses the same "burnr_plz" form as getStandorte.
				String[] f = (line + ";").split(";", -1);
				this.whitelist.add(f[0].trim() + "_" + f[1].trim());
			}
		}
		return this;
	}

	public ListState getStatus(String burnr, String plz, String kanton) {
		return getStatus(burnr, plz, "", kanton);
	}

	public ListState getStatus(String burnr, String plz, String standort, String kanton) {
		// A match for the given canton returns at once, while a match from another canton is only
		// remembered, so a local entry later in the list still wins.
		ListState state = ListState.NO_LIST_EXISTS;
		for (Leistungsauftrag la : las) {
			if (!isStandort(la, burnr, plz, standort)) continue;
			if (la.kanton.equals(kanton)) return ListState.LOCAL_LIST_EXISTS;
			state = ListState.FOREIGN_LIST_EXISTS;
		}
		return state;
	}

	public boolean hasLA(String burnr, String plz, String standort, String kanton, String splg) {
		return hasLA(burnr, plz, standort, kanton, splg, null);
	}

	public boolean hasLA(String burnr, String plz, String standort, String kanton, String splg, Date date) {
		ListState state = getStatus(burnr, plz, standort, kanton);
		if (state == ListState.NO_LIST_EXISTS) return false;
		// The whitelist is checked only after the status, so a whitelisted site still needs at
		// least one list entry.
		if (whitelist.contains(burnr + "_" + plz)) return true;

		// Without a date the validity check below is skipped and any matching entry counts.
		String day = date == null ? null : new SimpleDateFormat("yyyyMMdd").format(date);
		for (Leistungsauftrag la : las) {
			if (!isStandort(la, burnr, plz, standort)) continue;
			// Die Liste des Kantons, sonst die der anderen Kantone
			if (la.kanton.equals(kanton) != (state == ListState.LOCAL_LIST_EXISTS)) continue;
			if (!la.splg.equals(splg)) continue;
			// Plain string comparison orders yyyyMMdd dates correctly; day 20240615 passes for
			// 20240101 to 20241231, and both bounds are inclusive.
			if (day != null && (day.compareTo(la.gueltigAb) < 0 || day.compareTo(la.gueltigBis) > 0)) continue;
			return true;
		}
		return false;
	}

	/**
	 * Die Listenstandorte als "burnr_plz", in der Reihenfolge der Liste.
	 */
	public List<String> getStandorte() {
		// The LinkedHashSet drops sites with several mandates while keeping the order in which
		// each first appears.
		Set<String> standorte = new LinkedHashSet<>();
		for (Leistungsauftrag la : las) {
			standorte.add(la.burnr + "_" + la.plz);
		}
		return new ArrayList<>(standorte);
	}

	// Ein leerer Standort im Fall oder in der Liste passt auf jeden Standort
	private boolean isStandort(Leistungsauftrag la, String burnr, String plz, String standort) {
		// BURNR and PLZ must match exactly; list values are trimmed on load, the arguments are
		// compared as given.
		return la.burnr.equals(burnr) && la.plz.equals(plz)
				&& (la.standort.isEmpty() || standort == null || standort.isEmpty() || la.standort.equals(standort));
	}

}
