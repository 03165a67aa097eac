/*
 * Gathers text entries per GLN, grouped by case, and writes them as a report. log and addUnknown
 * only gather data, while writeLog (also run by close, which then closes the Output) writes
 * everything in sorted GLN and case-key order. When an OperateureChecker is present, each GLN
 * block starts with the person's name and qualifications, and GLNs recorded as unknown are listed
 * at the end. reset empties both collections so the object can be reused.
 */
package splg.logoutput.operateure;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import splg.configuration.Spitaeler;
import splg.data.fallzuteilung.Bereich;
import splg.grouper.OperateureChecker;
import splg.logoutput.Output;
import splg.mfzo.config.MFZOOperateur;
import splg.mfzo.config.MFZOQualification;

public class OperateureNachweis implements AutoCloseable {
	/**
	 * Maps GLN to case key "burnr/plz/fallid" to texts kept in call order, and the TreeMaps keep
	 * both key levels sorted.
	 */
	private Map<String, Map<String, List<String>>> data = new TreeMap<>();
	private Set<String> unknowns = new TreeSet<>();
	private OperateureChecker checker;
	private Output output;
	
	public OperateureNachweis(Output output, OperateureChecker checker) {
		this.output = output;
		this.checker = checker;
	}

	public void log(String gln, String burnr, String plz, String fallid, String text) {
		if (!data.containsKey(gln)) data.put(gln, new TreeMap<>());
		
		Map<String, List<String>> entry = data.get(gln);
		// writeLog splits this key on "/" to get the three parts back.
		String caseinfo = burnr + "/" + plz + "/" + fallid;
		if (!entry.containsKey(caseinfo)) entry.put(caseinfo, new ArrayList<>());
		
		entry.get(caseinfo).add(text);
	}

	public void addUnknown(String gln) {
		unknowns.add(gln);
	}

	public void reset() {
		this.data.clear();
		this.unknowns.clear();
	}
	
	@Override
	public void close() throws Exception {
		writeLog(output);
		output.close();
	}
	
	public void writeLog(Output output) throws IOException {
		DateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");
		for (String gln : data.keySet()) {
			output.append("============================================================================================");
			output.append("");
			output.append("GLN " + gln);
			output.append("");
			
			if (checker != null) {
				MFZOOperateur person = checker.getPerson(gln);
				if (person != null) {
					output.append(person.name);
					// One line per qualification: title padded or cut to 60 characters, year,
					// country cut to 15, then the date as dd.MM.yyyy or "-" when there is none.
					for (MFZOQualification q : person.qualifications.values())
						output.append(String.format("%-60s %d %-15s %s", limit(q.title, 60), q.year, limit(q.country, 15), (q.date == null) ? "-" : fmt.format(q.date)));
					output.append("");
				}
			}

			Map<String, List<String>> entries = data.get(gln);
			for (String caseinfo : entries.keySet()) {
				String[] tokens = caseinfo.split("/");
				String burnr = tokens[0];
				String plz = tokens[1];
				String fallid = tokens[2];
				
				output.append(String.format("%s, %s, %s, FALLID=%s", Spitaeler.getKuerzel(Bereich.Akutsomatik, burnr, plz, ""), burnr, plz, fallid));
				
				List<String> list = entries.get(caseinfo);
				for (String text : list) output.append(text);
				output.append("");
			}
		}
		// Unknown GLNs are written only when a checker exists, even if addUnknown was called.
		if ((checker != null) && (!unknowns.isEmpty())) {
			output.append("============================================================================================");
			output.append("");
			output.append("GLN ohne Medreg Infos");
			output.append("");
			for (String unknown : unknowns) output.append(unknown);
		}
	}
	
	private String limit(String s, int width) {
		if (s == null) return "";
		// Longer strings keep width-3 characters plus "...", so width 15 on a 20-character string
		// gives 12 characters and "...".
		if (s.length() > width) { return s.substring(0, width-3) + "..."; }
		return s;
	}
	
}
