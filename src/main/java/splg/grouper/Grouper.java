/*
 * Assigns a hospital case (Falldaten) to label groups, multi-case markers and a
 * mandate-controlling code, using a loaded SplgDefinition and a Spitalliste of mandates. A static
 * create method checks the license and builds the instance, and the constructor then indexes every
 * definition code once into lookup maps that all later steps share. Each group call runs its steps
 * in a fixed order: label groups first, then MFZS, MFZO and controlling, because later steps read
 * result.splg, result.quer and result.lgs. Each rule-based step rebuilds candidate rules from the
 * case codes through its own code filter, reduces them to triggered rules and ranks them by
 * priority. The callback is notified at the start, by the steps and at the finish.
 */
package splg.grouper;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import splg.configuration.GrouperConfiguration;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.fallzuteilung.Bereich;
import splg.definition.spitalliste.Spitalliste;
import splg.definition.splgcatalog.CatalogType;
import splg.definition.splgdefinition.Code;
import splg.definition.splgdefinition.Group;
import splg.definition.splgdefinition.Rule;
import splg.definition.splgdefinition.SPLG;
import splg.definition.splgdefinition.SplgDefinition;
import splg.definition.utils.DefinitionYears;
import splg.license.GrouperLicense;
import splg.license.GrouperLicenseChecker;
import splg.logoutput.operateure.OperateureNachweis;
import splg.output.grouper.ErrorCode;
import splg.output.grouper.GrouperOutput;
import splg.util.version.Version;

/**
 * One instance serves many group calls with the same definition, list and code index. It owns the
 * operator log: close closes it, and setOplog closes it before swapping, so create the instance in
 * try-with-resources.
 */
@SuppressWarnings("unused")
public class Grouper implements AutoCloseable {
	/**
	 * Checked in every create method and again on each group call.
	 */
	private GrouperLicense lic;
	private Bereich bereich;
	private SplgDefinition def;
	private Spitalliste las;
	/**
	 * A non-empty value replaces each case's wohnkanton in every mandate lookup. The create
	 * overloads without a canton pass an empty string.
	 */
	private String kanton;
	private OperateureChecker opcheck;
	/**
	 * May be null. It is closed only when set, and it is handed to each MFZOCalculator.
	 */
	private OperateureNachweis oplog;
	private GrouperStateCallback callback;
	
	/**
	 * Index from the key catalog type, underscore, code name to every Code with that name in any
	 * rule of any label group. It holds a list because one code can sit in several groups. Other
	 * methods build the same key by hand, as "CHOP_" + op.code or "AD_" + an AD name.
	 */
	private Map<String, List<Code>> codes = new TreeMap<>();
	/**
	 * Maps AD names to a single Code. When an AD name occurs in several groups, the last one
	 * indexed wins, so its min_value and max_value are the ones matchingADCodes tests.
	 */
	private Map<String, Code> adcodes = new TreeMap<>();
	/**
	 * Parses yyyyMMdd strings such as austritt and treatment begin. The instance is shared by all
	 * calls on this Grouper.
	 */
	private DateFormat datefmt = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Shortest factory: no canton override (empty string), no operator log and a callback that
	 * does nothing.
	 */
	public static Grouper create(Bereich bereich, File configFile) throws IOException {
		return create(bereich, configFile, "", null, new GrouperStateCallbackDummy());
	}

	public static Grouper create(Bereich bereich, File configFile, String kanton) throws IOException {
		return create(bereich, configFile, kanton, null, new GrouperStateCallbackDummy());
	}

	public static Grouper create(Bereich bereich, File configFile, String kanton, OperateureNachweis oplog) throws IOException {
		return create(bereich, configFile, kanton, oplog, new GrouperStateCallbackDummy());
	}

	public static Grouper create(Bereich bereich, File configFile, String kanton, GrouperStateCallback callback) throws IOException {
		return create(bereich, configFile, kanton, null, callback);
	}

	/**
	 * Reads the definition named in the configuration, finds the license from the config file and
	 * checks it against the major version, Bereich and definition before the mandate list is
	 * loaded. The list is loaded for the definition's year and given the configured whitelist.
	 */
	public static Grouper create(Bereich bereich, File configFile, String kanton, OperateureNachweis oplog, GrouperStateCallback callback) throws IOException {
		GrouperConfiguration config = new GrouperConfiguration(configFile);
		
		SplgDefinition def = SplgDefinition.load(config.getDefFile());
		
		GrouperLicense lic = GrouperLicenseChecker.findLicense(configFile);
		GrouperLicenseChecker.check(lic, Version.getMajor(), bereich, def);

		return new Grouper(bereich, def, Spitalliste.load(config.getSpitallisten(), def.getYear()).setWhitelist(config.getWhitelist()), kanton, new OperateureChecker(), oplog, lic, callback);
	}

	/**
	 * Factories from an already loaded definition and license. They pass no operator log, and the
	 * two without a Spitalliste argument use an empty list.
	 */
	public static Grouper create(Bereich bereich, SplgDefinition def, GrouperLicense lic, String kanton) throws IOException {
		return create(bereich, def, lic, kanton, new GrouperStateCallbackDummy());
	}
	
	public static Grouper create(Bereich bereich, SplgDefinition def, GrouperLicense lic, String kanton, GrouperStateCallback callback) throws IOException {
		GrouperLicenseChecker.check(lic, Version.getMajor(), bereich, def);

		return new Grouper(bereich, def, new Spitalliste(), kanton, new OperateureChecker(), null, lic, callback);
	}

	public static Grouper create(Bereich bereich, SplgDefinition def, GrouperLicense lic, Spitalliste las, String kanton, GrouperStateCallback callback) throws IOException {
		GrouperLicenseChecker.check(lic, Version.getMajor(), bereich, def);

		return new Grouper(bereich, def, las, kanton, new OperateureChecker(), null, lic, callback);
	}

	/**
	 * Private, so that every instance has passed a license check in a create method. The code
	 * index is built last because it reads def.
	 */
	private Grouper(Bereich bereich, SplgDefinition def, Spitalliste las, String kanton, OperateureChecker opcheck, OperateureNachweis oplog, GrouperLicense lic, GrouperStateCallback callback) {
		this.lic = lic;
		this.bereich = bereich;
		this.def = def;
		this.las = las;
		this.kanton = kanton;
		this.opcheck = opcheck;
		this.oplog = oplog;
		this.callback = callback;
		
		initCodesMap();
	}
	
	/**
	 * Closes the current log before replacing it, so callers must not keep using the old one.
	 * Passing null detaches logging.
	 */
	public void setOplog(OperateureNachweis oplog) throws Exception {
		if (this.oplog != null) {
			this.oplog.close();
		}
		this.oplog = oplog;
	}
	
	public Spitalliste getLeistungsauftraege() {
		return las;
	}
	
	public OperateureChecker getOpcheck() {
		return opcheck;
	}
	
	public SplgDefinition getDef() {
		return def;
	}
	
	private void initCodesMap() {
		// Alle Codes aller SPLGs in einer Map sammeln, welche über den Key (Typ + Nummer) gefunden werden kann. Das  
		// beschleunigt spätere Suchen gegenüber dem mehrmaligen Iterieren über alle Codes aller Regeln aller SPLGs 
		for (SPLG splg : def.getAllSPLGs()) {
			for (Rule rule : splg.rules.values()) {
				for (Group group : rule.groups.values()) {
					for (Code code : group.codes.values()) {
						String key = code.catalogType + "_" + code.name;
						if (!codes.containsKey(key)) {
							codes.put(key, new ArrayList<>());
						}
						codes.get(key).add(code);

						// AD codes are also indexed by their bare name, because their values come
						// from case fields rather than from codes listed in the case.
						if (code.catalogType == CatalogType.AD) {
							adcodes.put(code.name, code);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only forwards to the callback. group never calls it, so callers filter before grouping.
	 */
	public boolean filterFall(Falldaten f) {
		// Hilfsfunktion für externe Anwendungen
		return callback.filterFall(f);
	}
	
	/**
	 * Checks the license on every call, then takes the list status code for BurNr, PLZ and canton
	 * as the result status before any coding is read. Every step fills the same Result object,
	 * which is converted at the end.
	 */
	public GrouperOutput group(Falldaten f) {
		GrouperLicenseChecker.check(lic, Version.getMajor(), bereich, def);
		
		int stsl = las.getStatus(f.burnr, f.plz, this.getApplicableKanton(f.wohnkanton)).getCode();
		Result result = new Result(f.fallid, stsl);
		result.zusatz = f.zusatz;
		
		callback.startFall(f);

		// Exit bei fehlender HD/Behandlung
		if (f.diagnosen.isEmpty() || f.diagnosen.get(0).code.isEmpty()) {
			if (f.behandlungen.isEmpty() || f.behandlungen.get(0).code.isEmpty()) {
				result.errorcode.add(ErrorCode.get("e1001"));
				result.lc.lctrl = LC.LA_UNBEKANNT.code();
				
				result.splg = "BP";
				
				callback.finishFall(f, result);
				return result.toGrouperOutput();
			}
		}
		
		// Alter extrahieren
		int ageY = parseAgeY(f, result);
		int ageD = parseAgeD(f, result);
		
		// ---------------------------------------------- L Gruppen
		calculateLGs(f, ageY, ageD, result);

		
		// ---------------------------------------------- MFZS
		calculateMFZS(f, ageY, ageD, result);

		
		// ---------------------------------------------- MFZO
		calculateMFZO(f, ageY, ageD, result);
		

		// ---------------------------------------------- LC
		if (def.chopYear < 2023) {
			calculateLC(f, ageY, ageD, result);
		}
		else {
			calculateLCNew(f, ageY, ageD, result);			
		}
		
		
		// Anzeigename der Hauptlabelgruppe übernehmen
		SPLG splg = def.getSPLG(result.splg);
		if (splg != null) {
			result.splg = splg.display;
		}
		
		
		// Grouping Ergebnis Callback
		callback.finishFall(f, result);

		return result.toGrouperOutput();
	}

	/**
	 * Builds candidate rules from every code without the lc flag, keeps the triggered ones and
	 * ranks their label groups by priority. Example: ranked groups [A, Q], with Q quer and A
	 * neither quer nor AVS, give splg = A's display, lgs = [A's display], and quer = [Q's display]
	 * unless Q excludes it.
	 */
	private void calculateLGs(Falldaten f, int ageY, int ageD, Result result) {
		// Triggered Rules sind diejenigen, deren ICD und CHOPs auf die Regel matchen.
		Map<String, GRule> rules = collectCodesGroupsRules(f, result, c -> c.lc);
		
		// w32 is added when no rule collected any code. The step still runs and ends at BP.
		if (rules.isEmpty()) {
			result.errorcode.add(ErrorCode.get("w32"));
		}

		Map<String, GRule> triggeredRules = getTriggeredRules(rules, ageY, ageD);

		callback.calculateSplgRules(rules.values(), triggeredRules.values());
		
		// Copied into a list so that the first entry of the priority order can be taken.
		List<String> lgs = new ArrayList<>(getLGs(triggeredRules));
				
		// ------------------------ Hauptlabelgruppe bestimmen
		if (lgs.isEmpty()) {
			// Ohne Labelgruppe gilt BP
			result.splg = "BP";
		}
		else {
			// Ansonsten die erste übrigbleibende Labelgruppe
			SPLG splg = def.getSPLG(lgs.get(0));
			
			if (splg.quer || splg.avs)  {
				// Quer- und AVS-Labelgruppen werden zu BP
				result.splg = "BP";
			}
			else {
				result.splg = splg.display;
			}
		}
		
		// ---- Mehrfachlabelgruppe
		// Weitere LGs sind diejenigen, die weder quer noch AVS sind und die Hauptlabelgruppe nicht ausschliessen
		for (String lgn : lgs) {
			SPLG splg = def.getSPLG(lgn);
			
			if (splg == null) continue;
			if (splg.quer) continue;
			if (splg.avs) continue;
			
			// Compared with result.splg, which by now holds a display name or BP.
			if (splg.excludes.contains(result.splg)) continue;
			
			if (result.lgs.contains(lgn)) continue; // Prüfung auf Duplikate 

			result.lgs.add(splg.display);
		}
		
		// BP ist Fallback
		if (result.lgs.isEmpty()) {
			result.lgs.add("BP");
		}
		
		// Labelgruppen Quer
		for (String lgn : lgs) {
			SPLG splg = def.getSPLG(lgn);

			if (splg == null) continue;
			if (!splg.quer) continue;
			
			if (splg.excludes.contains(result.splg)) continue;

			if (result.quer.contains(lgn)) continue;  
			
			result.quer.add(splg.display);
		}
		
		callback.finalizeSplg(result, triggeredRules.values());
	}
	
	/**
	 * Only codes flagged mfzs take part, because the filter drops the rest, so these rules can
	 * differ from the label-group rules. Each ranked non-cross group with a positive mfz_spital is
	 * added to result.mfzs by name; the count itself is not stored here.
	 */
	private void calculateMFZS(Falldaten f, int ageY, int ageD, Result result) {
		// MFZ Spital ist [0 - n]. 0 = Keine MFZ. 1 = 1er MFZ. 2 = 2er MFZ. und so weiter.
		
		Map<String, GRule> rules = collectCodesGroupsRules(f, result, c -> !c.mfzs);
		Map<String, GRule> triggeredRules = getTriggeredRules(rules, ageY, ageD);
		
		callback.calculateMfzsRules(rules.values(), triggeredRules.values());

		for (String topLG : getLGs(triggeredRules)) {
			SPLG splg = def.getSPLG(topLG);

			if (splg != null && !splg.quer) { // Keine Querlabelgruppen
				
				if (splg.mfz_spital > 0) {
					// MFZS!
					result.mfzs.add(topLG);
				}
				
			}
		}
	}

	/**
	 * Runs only when defVersion is at or after "2017.3" as a string comparison: "2017.2" is
	 * skipped and "2018.1" runs. For every ranked group from mfzo-flagged codes, it records groups
	 * with a positive mfz_operateur, gathers up to two operators and a side factor from that
	 * group's triggered rules, and passes them to MFZOCalculator. The calculator is called for
	 * every ranked group, not only those with mfz_operateur.
	 */
	private void calculateMFZO(Falldaten f, int ageY, int ageD, Result result) {
		if (def.defVersion.compareTo("2017.3") < 0) return; // MFZO erst ab Definition 2017.3

		Map<String, GRule> rules = collectCodesGroupsRules(f, result, c -> !c.mfzo);
		Map<String, GRule> triggeredRules = getTriggeredRules(rules, ageY, ageD);
		
		callback.calculateMfzoRules(rules.values(), triggeredRules.values());

		for (String topLG : getLGs(triggeredRules)) {
			SPLG splg = def.getSPLG(topLG);

			if (splg.mfz_operateur > 0) {
				// MFZO!
				result.mfzo.mfzo.add(topLG);
			}

			// Sammle die ersten beiden Operateure aus den ausgelösten Regeln dieser Labelgruppe

			double seitenFaktor = 1.0;
			OpStateOperateur opState1 = null;
			OpStateOperateur opState2 = null;

			// Triggered rules are computed again here. getTriggeredRules prunes out-of-range AD
			// codes from the shared GRule objects, so every call sees the same pruned codes.
			for (GRule rule : getTriggeredRules(rules, ageY, ageD).values()) {
				if (!rule.rule.splg.name.equals(topLG)) continue;
				
				// A rule without groups keeps pauschal true.
				boolean pauschal = true; // Nur wenn alle Gruppen beidseitig sind
				for (GGroup group : rule.groups.values()) {
					String seite = "";
					// Starting from an empty side, codes "1" then "2" give "1" and then "0". All
					// codes "1" stay "1", which marks the rule as not bilateral.
					for (GCode code : group.codes.values()) {
						seite = consolidateLaterality(code.laterality, seite);
					}
					if (!seite.equals("0")) {
						pauschal = false;
						break;
					}
				}
				
				// Beidseitige Eingriffe zählen doppelt
				seitenFaktor = Math.max(pauschal ? 2 : 1, seitenFaktor);
				
				for (GGroup group : rule.groups.values()) {
					for (GCode code : group.codes.values()) {
						for (Operateur op : code.operateure) {
							// Operators without a GLN are skipped. The first two with a GLN, in
							// rule, group and code order, fill the two slots and later ones are
							// dropped, even when a GLN repeats.
							if (op.gln == null || op.gln.isEmpty()) continue;
	
							if (opState1 == null) {
								opState1 = new OpStateOperateur(op.gln, op.funktion, op.zulassung);
							}
							else if (opState2 == null) {
								opState2 = new OpStateOperateur(op.gln, op.funktion, op.zulassung);
							}
						}
					}
				}
			}

			// The factor is set only on slots that were filled; null slots are passed on
			// unchanged.
			if (opState1 != null) opState1.setSeitigkeitsFaktor(seitenFaktor);
			if (opState2 != null) opState2.setSeitigkeitsFaktor(seitenFaktor);

			calculateMFZO(topLG, opState1, opState2, f, result, getTriggeredRules(rules, ageY, ageD).values());
		}
	}
	
	/**
	 * A new calculator for each label group. It writes into result and uses the year derived from
	 * defVersion.
	 */
	private void calculateMFZO(String lg, OpStateOperateur op1, OpStateOperateur op2, Falldaten f, Result result, Collection<GRule> triggeredRules) {
		MFZOCalculator calc = new MFZOCalculator(result, opcheck, oplog, triggeredRules, DefinitionYears.getYear(def.defVersion));
		calc.calculate(lg, op1, op2, f);
	}
	
	/**
	 * A malformed austritt is therefore checked against mandates valid today. In calculateLC, a
	 * malformed begin date falls inside or outside the definition year depending on the current
	 * date.
	 */
	private Date parseDate(String date) {
		try {
			return datefmt.parse(date);
		} catch (ParseException e) {
			return new Date(); // Current day!
		}
	}

	/**
	 * The mandate lookup is dated by austritt when present and undated otherwise. For groups whose
	 * name starts with BP, and for NLG, an undated BPN mandate also counts.
	 */
	private boolean hasLA(Falldaten f, String labelgruppe) {
		if (f.austritt.isEmpty()) {
			if (las.hasLA(f.burnr, f.plz, f.standort, getApplicableKanton(f.wohnkanton), labelgruppe)) return true;
		}
		else {
			if (las.hasLA(f.burnr, f.plz, f.standort, getApplicableKanton(f.wohnkanton), labelgruppe, this.parseDate(f.austritt))) return true;
		}

		// Für BP und NLG genügt auch ein LA für BPN
		if (labelgruppe.startsWith("BP") || labelgruppe.equals("NLG")) {
			if (las.hasLA(f.burnr, f.plz, f.standort, getApplicableKanton(f.wohnkanton), "BPN")) return true;
		}
		
		return false;
	}

	/**
	 * Returns label-group names, not display names. An unknown code gives an empty set.
	 */
	private Set<String> getSPLGsForCode(CatalogType type, String code) {
		// Sammelt alle SPLGs dieses Codes,
		// unabhaengig davon ob die Prüfung für AD greift. 
		Set<String> result = new HashSet<>();
		
		String key = type + "_" + code;

		if (codes.containsKey(key)) {
			for (Code c : codes.get(key)) {
				if (c.group.stop) {
					// Codes aus Stop-Gruppen zählen nicht
					continue; 
				}
				
				result.add(c.group.rule.splg.name);
			}
		}
		
		return result;
	}
	
	/**
	 * Error 30 candidates are codes of the main group for which none of the code's label groups
	 * has a mandate.
	 */
	private void check30(Falldaten f, Result result, Map<Integer, Set<String>> possibleErrors) {
		Set<String> codes30 = getCodesForSPLG(f, result);

		if (!codes30.isEmpty()) possibleErrors.put(LC.LA_VERSTOSS.code(), codes30);
	}

	/**
	 * Error 10: each code of the main group must also belong to another group that has a mandate.
	 * Once one such code lacks that alternative, the method returns without recording anything,
	 * not even codes already collected; treatments are checked before diagnoses. Example with main
	 * group M: a CHOP in {M, X} where X has a mandate is collected, but a later CHOP in {M} alone
	 * cancels error 10.
	 */
	private void check10AlternateSPLG(Falldaten f, Result result, Map<Integer, Set<String>> possibleErrors) {
		Set<String> effectiveCodes10 = new TreeSet<>();

		for (FalldatenBehandlung op : f.behandlungen) {
			Set<String> splgs = getSPLGsForCode(CatalogType.CHOP, op.code);					

			if (splgs.contains(result.splg)) { // Wenn Primary SPLG unter den SPLGs des CHOPs ist. 
				
				boolean hasOneOrMoreAltLAs = false;
				for (String splg : splgs) {
					if (splg.equals(result.splg)) continue;
					
					if (hasLA(f, splg)) {
						hasOneOrMoreAltLAs = true;
						break;
					}
				}
				
				// Hat keine alternative SPLG dieses Codes einen LA, entfällt die Prüfung
				if (!hasOneOrMoreAltLAs) return;
				
				// Eine alternative LG des Codes hat einen LA
				effectiveCodes10.add(op.code);
			}
		}
		for (FalldatenDiagnose hd : f.diagnosen) {
			Set<String> splgs = getSPLGsForCode(CatalogType.ICD, hd.code);					

			if (splgs.contains(result.splg)) {

				boolean hasOneOrMoreAltLAs = false;
				for (String splg : splgs) {
					if (splg.equals(result.splg)) continue;
					
					if (hasLA(f, splg)) {
						hasOneOrMoreAltLAs = true;
						break;
					}
				}
				
				// Hat keine alternative SPLG dieses Codes einen LA, entfällt die Prüfung
				if (!hasOneOrMoreAltLAs) return;
				
				// Eine alternative LG des Codes hat einen LA
				effectiveCodes10.add(hd.code);
			}
		}
		
		if (!effectiveCodes10.isEmpty()) {
			possibleErrors.put(LC.LA_OK_ALT.code(), effectiveCodes10);
		}
	}
	
	/**
	 * Error 11: every treatment of the main group must be marked "3", and one that is not ends the
	 * check with nothing recorded. Diagnoses are ignored, and a case with no main-group treatment
	 * records nothing.
	 */
	private void check11AmbExt(Falldaten f, Result result, Map<Integer, Set<String>> possibleErrors) {
		Set<String> effectiveCodes11 = new HashSet<>();
		
		for (FalldatenBehandlung op : f.behandlungen) {
			Set<String> splgs = getSPLGsForCode(CatalogType.CHOP, op.code);					

			if (splgs.contains(result.splg)) {
				
				if (!op.ambExt.equals("3")) {
					// Ein nicht ambulant/extern erbrachter Code der Hauptlabelgruppe: keine 11
					return;
				}

				effectiveCodes11.add(op.code);
			}
		}
		
		if (!effectiveCodes11.isEmpty()) possibleErrors.put(LC.LA_OK_AMB.code(), effectiveCodes11);
	}

	/**
	 * Collects treatments of the main group not marked "3", and diagnoses of the main group, each
	 * only when none of the code's label groups has a mandate. It also adds derived SSW, GGW and
	 * DMB AD codes of the main group whose case value lies in [min_value, max_value); that part
	 * does not look at mandates.
	 */
	private Set<String> getCodesForSPLG(Falldaten f, Result result) {
		Set<String> result30 = new HashSet<String>();

		for (FalldatenBehandlung op : f.behandlungen) {
			Set<String> splgs = getSPLGsForCode(CatalogType.CHOP, op.code);					

			if (splgs.contains(result.splg)) {
			
				boolean hasOneOrMoreAltLAs = false;
				for (String splg : splgs) {
					if (hasLA(f, splg)) {
						hasOneOrMoreAltLAs = true;
						break;
					}
				}
				
				// Hat irgendeine SPLG dieses Codes einen LA, zählt der Code nicht
				if (hasOneOrMoreAltLAs) continue;
				
				// Ambulant/extern erbrachte Codes zählen nicht
				if (op.ambExt.equals("3")) {
					continue;
				}

				result30.add(op.code);
			}
		}
		for (FalldatenDiagnose hd : f.diagnosen) {
			Set<String> splgs = getSPLGsForCode(CatalogType.ICD, hd.code);					

			if (splgs.contains(result.splg)) {
				boolean hasOneOrMoreAltLAs = false;
				for (String splg : splgs) {
					if (hasLA(f, splg)) {
						hasOneOrMoreAltLAs = true;
						break;
					}
				}
				
				// Hat irgendeine SPLG dieses Codes einen LA, zählt der Code nicht
				if (hasOneOrMoreAltLAs) continue;
				
				result30.add(hd.code);
			}
		}		

		// ---- Abgeleitete AD Codes der Hauptlabelgruppe

		for (String adKey : adcodes.keySet()) {
			if (!adKey.startsWith("SSW")) continue;
			if (!codes.containsKey("AD_" + adKey)) continue;
			
			for (Code adcode : codes.get("AD_" + adKey)) {
				if (!adcode.group.rule.splg.name.equals(result.splg)) continue;

				// A missing SSW parses to -1, which lies outside any range that starts at 0 or
				// above.
				int ssw = parseSSW(f, result);
				if (adcode.min_value <= ssw && ssw < adcode.max_value) {
					result30.add(adcode.name);
				}
			}
		}
		for (String adKey : adcodes.keySet()) {
			if (!adKey.startsWith("GGW")) continue;
			if (!codes.containsKey("AD_" + adKey)) continue;
			
			for (Code adcode : codes.get("AD_" + adKey)) {
				if (!adcode.group.rule.splg.name.equals(result.splg)) continue;

				int ggw = parseGGW(f, result);
				if (adcode.min_value <= ggw && ggw < adcode.max_value) {
					result30.add(adcode.name);
				}
			}
		}
		for (String adKey : adcodes.keySet()) {
			if (!adKey.startsWith("DMB")) continue;
			if (!codes.containsKey("AD_" + adKey)) continue;
			
			for (Code adcode : codes.get("AD_" + adKey)) {
				if (!adcode.group.rule.splg.name.equals(result.splg)) continue;

				int dmb = parseDMB(f, result);
				if (adcode.min_value <= dmb && dmb < adcode.max_value) {
					result30.add(adcode.name);
				}
			}
		}
		
		return result30;
	}
	
	/**
	 * Used when the main group has a mandate. It collects treatments outside the main group that
	 * belong to at least one triggered group while all their label groups lack a mandate;
	 * diagnoses are not checked. Derived SSW, GGW and DMB codes are added when in range, their
	 * group is triggered and that group has no undated mandate, through las.hasLA directly, so the
	 * austritt date and BPN fallback of hasLA do not apply.
	 */
	private void check40AlternateTriggerNoLA(Falldaten f, Result result, Collection<String> validLgs, Map<Integer, Set<String>> possibleErrors) {
		Set<String> codes40 = new HashSet<String>();

		for (FalldatenBehandlung op : f.behandlungen) {
			Set<String> splgs = getSPLGsForCode(CatalogType.CHOP, op.code);		
			
			if (splgs.contains(result.splg)) continue; // Gehört zur Hauptlabelgruppe
			if (splgs.isEmpty()) continue; // Code ohne SPLG

			boolean hasAltValidMainLG = false;
			for (String splg : splgs) {
				if (validLgs.contains(splg)) {
					hasAltValidMainLG = true;
					break;
				}
			}
			
			if (hasAltValidMainLG) {
				boolean hasOneOrMoreAltLAs = false;
				for (String splg : splgs) { 
					if (hasLA(f, splg)) {
						hasOneOrMoreAltLAs = true;
						break;
					}
				}

				if (!hasOneOrMoreAltLAs) {
					codes40.add(op.code);
				}
			}
		}
		
		// ---- Abgeleitete AD Codes ausgelöster Labelgruppen ohne LA
		
		for (String adKey : adcodes.keySet()) {
			if (!adKey.startsWith("SSW")) continue;
			if (!codes.containsKey("AD_" + adKey)) continue;

			for (Code adcode : codes.get("AD_" + adKey)) {
	
				int ssw = parseSSW(f, result);
				if (adcode.min_value <= ssw && ssw < adcode.max_value) {
					if (!validLgs.contains(adcode.group.rule.splg.name)) continue;
					if (las.hasLA(f.burnr, f.plz, f.standort, getApplicableKanton(f.wohnkanton), adcode.group.rule.splg.name)) continue;
					
					codes40.add(adcode.name);
				}
			}
		}
		for (String adKey : adcodes.keySet()) {
			if (!adKey.startsWith("GGW")) continue;
			if (!codes.containsKey("AD_" + adKey)) continue;

			for (Code adcode : codes.get("AD_" + adKey)) {
	
				int ggw = parseGGW(f, result);
				if (adcode.min_value <= ggw && ggw < adcode.max_value) {
					if (!validLgs.contains(adcode.group.rule.splg.name)) continue;
					if (las.hasLA(f.burnr, f.plz, f.standort, getApplicableKanton(f.wohnkanton), adcode.group.rule.splg.name)) continue;

					codes40.add(adcode.name);
				}
			}
		}
		for (String adKey : adcodes.keySet()) {
			if (!adKey.startsWith("DMB")) continue;
			
			if (!codes.containsKey("AD_" + adKey)) continue;

			for (Code adcode : codes.get("AD_" + adKey)) {
	
				int dmb = parseDMB(f, result);
				if (adcode.min_value <= dmb && dmb < adcode.max_value) {
					if (!validLgs.contains(adcode.group.rule.splg.name)) continue;
					if (las.hasLA(f.burnr, f.plz, f.standort, getApplicableKanton(f.wohnkanton), adcode.group.rule.splg.name)) continue;

					codes40.add(adcode.name);
				}
			}
		}
		
		if (!codes40.isEmpty()) possibleErrors.put(LC.LA_VERSTOSS_ALT.code(), codes40);
	}

	/**
	 * Error 41 candidates are all treatments and diagnoses that belong to BPM, regardless of
	 * mandates. The caller runs this only when isBPE holds.
	 */
	private void check41ElectiveBPM(Falldaten f, Result result, Map<Integer, Set<String>> possibleErrors) {
		Set<String> codes41 = new HashSet<String>();

		for (FalldatenBehandlung op : f.behandlungen) {
			Set<String> splgs = getSPLGsForCode(CatalogType.CHOP, op.code);					

			if (splgs.contains("BPM")) {
				codes41.add(op.code);
			}
		}
		for (FalldatenDiagnose hd : f.diagnosen) {
			Set<String> splgs = getSPLGsForCode(CatalogType.ICD, hd.code);					

			if (splgs.contains("BPM")) {
				codes41.add(hd.code);
			}
		}
		
		if (!codes41.isEmpty()) {
			possibleErrors.put(LC.LA_VERSTOSS_BPM.code(), codes41);
		}
	}

	/**
	 * Error 42 candidates are codes in any group whose name starts with BPE and that has no
	 * mandate. A code can qualify through several groups; the set keeps it once.
	 */
	private void check42ElectiveBPE(Falldaten f, Result result, Map<Integer, Set<String>> possibleErrors) {
		Set<String> codes42 = new HashSet<String>();

		for (FalldatenBehandlung op : f.behandlungen) {
			Set<String> splgs = getSPLGsForCode(CatalogType.CHOP, op.code);
		
			for (String splg : splgs) {
				if (!splg.startsWith("BPE")) continue;
				if (hasLA(f, splg)) continue; 
				
				codes42.add(op.code);
			}
		}
		for (FalldatenDiagnose hd : f.diagnosen) {
			Set<String> splgs = getSPLGsForCode(CatalogType.ICD, hd.code);					

			for (String splg : splgs) {
				if (!splg.startsWith("BPE")) continue;
				if (hasLA(f, splg)) continue; 

				codes42.add(hd.code);
			}
		}
		
		if (!codes42.isEmpty()) {
			possibleErrors.put(LC.LA_VERSTOSS_BPE.code(), codes42);
		}
	}
	
	/**
	 * Error 31 codes for one cross group: every treatment and diagnosis of that group, plus all
	 * six kinds of derived AD codes of that group whose value is in range. Mandates are not
	 * checked because the caller calls this only for a group without one.
	 */
	private Set<String> getCodesForQUER(Falldaten f, Result result, String laName) {
		Set<String> result31 = new HashSet<String>();

		for (FalldatenBehandlung op : f.behandlungen) {
			Set<String> splgs = getSPLGsForCode(CatalogType.CHOP, op.code);

			if (splgs.contains(laName)) {
				result31.add(op.code);
			}
		}
		for (FalldatenDiagnose hd : f.diagnosen) {
			Set<String> splgs = getSPLGsForCode(CatalogType.ICD, hd.code);					

			if (splgs.contains(laName)) {
				result31.add(hd.code);
			}
		}

		// ---- Abgeleitete AD Codes der Querlabelgruppe

		for (String adKey : adcodes.keySet()) {
			if (!adKey.startsWith("SSW")) continue;
			if (!codes.containsKey("AD_" + adKey)) continue;

			for (Code adcode : codes.get("AD_" + adKey)) {
				if (!adcode.group.rule.splg.name.equals(laName)) continue;

				int ssw = parseSSW(f, result);
				if (adcode.min_value <= ssw && ssw < adcode.max_value) {
					result31.add(adcode.name);
				}
			}
		}
		for (String adKey : adcodes.keySet()) {
			if (!adKey.startsWith("GGW")) continue;
			if (!codes.containsKey("AD_" + adKey)) continue;

			for (Code adcode : codes.get("AD_" + adKey)) {
				if (!adcode.group.rule.splg.name.equals(laName)) continue;

				int ggw = parseGGW(f, result);
				if (adcode.min_value <= ggw && ggw < adcode.max_value) {
					result31.add(adcode.name);
				}
			}
		}
		for (String adKey : adcodes.keySet()) {
			if (!adKey.startsWith("DMB")) continue;
			if (!codes.containsKey("AD_" + adKey)) continue;

			for (Code adcode : codes.get("AD_" + adKey)) {
				if (!adcode.group.rule.splg.name.equals(laName)) continue;

				int dmb = parseDMB(f, result);
				if (adcode.min_value <= dmb && dmb < adcode.max_value) {
					result31.add(adcode.name);
				}
			}
		}
		for (String adKey : adcodes.keySet()) {
			if (!adKey.startsWith("Alter")) continue;
			if (!codes.containsKey("AD_" + adKey)) continue;

			for (Code adcode : codes.get("AD_" + adKey)) {
				if (!adcode.group.rule.splg.name.equals(laName)) continue;

				int agey = parseAgeY(f, result);
				if (adcode.min_value <= agey && agey < adcode.max_value) {
					result31.add(adcode.name);
				}
			}
		}
		for (String adKey : adcodes.keySet()) {
			if (!adKey.startsWith("Tage")) continue;
			if (!codes.containsKey("AD_" + adKey)) continue;

			for (Code adcode : codes.get("AD_" + adKey)) {
				if (!adcode.group.rule.splg.name.equals(laName)) continue;

				int aged = parseAgeD(f, result);
				if (adcode.min_value <= aged && aged < adcode.max_value) {
					result31.add(adcode.name);
				}
			}
		}
		for (String adKey : adcodes.keySet()) {
			if (!adKey.startsWith("Freiwilligkeit")) continue;
			if (!codes.containsKey("AD_" + adKey)) continue;

			for (Code adcode : codes.get("AD_" + adKey)) {
				if (!adcode.group.rule.splg.name.equals(laName)) continue;

				int freiwilligkeit = parseFreiwilligkeit(f, result);
				if (adcode.min_value <= freiwilligkeit && freiwilligkeit < adcode.max_value) {
					result31.add(adcode.name);
				}
			}
		}
		
		return result31; 
	}
	
	/**
	 * Chooses one controlling code for definitions from 2023 on. It first gathers candidate error
	 * codes, each with its codes, into possibleErrors, then walks a fixed priority list that
	 * depends on whether the main group has a mandate and takes the first candidate present. Every
	 * exit reports possibleErrors and the result to the callback.
	 */
	private void calculateLCNew(Falldaten f, int ageY, int ageD, Result result) {
		// ----------------------- Leistungsauftrag für Controlling
		      
		ListState listexists = las.getStatus(f.burnr, f.plz, f.standort, getApplicableKanton(f.wohnkanton));
		if (listexists == ListState.NO_LIST_EXISTS) { // Ohne Liste für den Standort die Liste der BurNr/PLZ nehmen
			listexists = las.getStatus(f.burnr, f.plz, getApplicableKanton(f.wohnkanton));
		}
		// Reached only when both earlier lookups found no list; a null site skips it, and "3" is
		// retried as "03".
		if (listexists == ListState.NO_LIST_EXISTS && f.standort != null && f.standort.length() == 1) { // Einstelliger Standort: mit führender 0 nochmals versuchen
			listexists = las.getStatus(f.burnr, f.plz, "0" + f.standort, getApplicableKanton(f.wohnkanton));
		}
		
		// TreeMap für sortierte Fehlercodes
		Map<Integer, Set<String>> possibleErrors = new TreeMap<>();

		// With no list there is nothing to check, and LA_UNBEKANNT becomes both the result and the
		// only candidate.
		if (listexists == ListState.NO_LIST_EXISTS) {
			result.lc.lctrl = LC.LA_UNBEKANNT.code();
			possibleErrors.put(LC.LA_UNBEKANNT.code(), new HashSet<>());

			callback.calculateControlling(possibleErrors, result);
			return;
		}

		// This is the default when no candidate wins. The codes are cleared so that only the
		// winning candidate's codes are reported.
		result.lc.lctrl = LC.LA_OK.code();
		result.lc.codes.clear();
		
		if (result.splg.equals("NLG")) { // Für NLG keine Prüfung
			possibleErrors.put(LC.LA_OK.code(), new HashSet<>());
			callback.calculateControlling(possibleErrors, result);
			return;
		}

		// All codes take part here, since the filter drops none, so validLgs are the groups the
		// full coding triggers, regardless of the lc, mfzs and mfzo flags.
		Map<String, GRule> rules = collectCodesGroupsRules(f, result, c -> false);

		Collection<String> validLgs = getLGs(getTriggeredRules(rules, ageY, ageD));
		
		// --------------------------------> Fehler 30/10/11 bzw. 40, jeweils mit 41/42 bei BPE ohne BPM
		
		if (!hasLA(f, result.splg)) {
			// Without a main-group mandate, 30, 10 and 11 may all be collected; the priority list
			// below decides which one is reported.
			check30(f, result, possibleErrors);
			
			check10AlternateSPLG(f, result, possibleErrors);

			check11AmbExt(f, result, possibleErrors);			

			if (isBPE(f)) {
				check41ElectiveBPM(f, result, possibleErrors);
				check42ElectiveBPE(f, result, possibleErrors);
			}
		}
		else {
			// With a main-group mandate, only alternative triggers without a mandate (40) are
			// looked for.
			check40AlternateTriggerNoLA(f, result, validLgs, possibleErrors);

			if (isBPE(f)) {
				check41ElectiveBPM(f, result, possibleErrors);
				check42ElectiveBPE(f, result, possibleErrors);
			}
		}

		// ------------------------------> Fehler 31: Querlabelgruppe ohne LA
		for (String lg : result.quer) {
			// Only the first cross group in result.quer that lacks a mandate supplies the error 31
			// codes.
			if (!hasLA(f, lg)) {
				possibleErrors.put(LC.LA_VERSTOSS_QUER.code(), this.getCodesForQUER(f, result, lg));
				break;
			}
		}

		// -----------------------------------> Kinder Controlling (50)
		
		if (result.splg.startsWith("NEO")) {
			// Keine Controlling-50
		}
		else if (las.hasLA(f.burnr, f.plz, f.standort, getApplicableKanton(f.wohnkanton), "KINC")) {
			// Keine Controlling-50
		}
		else if (las.hasLA(f.burnr, f.plz, f.standort, getApplicableKanton(f.wohnkanton), "KINB")) {
			// Nur konkrete Codes mit zu niedrigem Alter
			
			// TreeSet, damit gleiche Altersgrenzen nur einmal gemeldet werden
			Set<String> codes50 = new TreeSet<String>();
			
			// With a KINB mandate, each non-NLG definition occurrence of each treatment sets its
			// own age limit, 16 when min_alter is -1. A 10-year-old against limits 12 and 16
			// reports age12 and age16; a 14-year-old reports only age16. Diagnoses are not
			// checked.
			for (FalldatenBehandlung op : f.behandlungen) {
				String key = "CHOP_" + op.code;

				if (!codes.containsKey(key)) continue;

				for (Code kindercode : codes.get(key)) {
					if (kindercode.group.rule.splg.name.equals("NLG")) continue;
					
					// Ohne Mindestalter gilt 16
					int limit = kindercode.min_alter == -1 ? 16 : kindercode.min_alter;

					if (ageY < limit) {
						codes50.add("age" + limit);
					}
				}
			}
			
			if (!codes50.isEmpty()) {
				possibleErrors.put(LC.LA_VERSTOSS_KIN.code(), codes50);
			}
		}
		else if (ageY < 16) {
			Set<String> codes50 = new TreeSet<String>();
			codes50.add("age16");
			possibleErrors.put(LC.LA_VERSTOSS_KIN.code(), codes50);
		}
		
		// -----------------------------------------------
		
		if (!hasLA(f, result.splg)) {
			// Reihenfolge ohne LA für die Hauptlabelgruppe
			int[] reihenfolge = { LC.LA_VERSTOSS_QUER.code(), LC.LA_VERSTOSS_BPM.code(), LC.LA_VERSTOSS_BPE.code(), LC.LA_VERSTOSS_KIN.code(), LC.LA_OK_ALT.code(), LC.LA_OK_AMB.code(), LC.LA_VERSTOSS.code() };
			// The first code in this order that has a candidate wins: if both 31 and 30 are
			// present, 31 is reported with its codes. Error 40 is not in the list, and this branch
			// never collects it.
			for (int errorcode : reihenfolge) {
				if (possibleErrors.containsKey(errorcode)) {
					result.lc.lctrl = errorcode;
					result.lc.codes.addAll(possibleErrors.get(errorcode));

					callback.calculateControlling(possibleErrors, result);
					return;
				}
			}
		}
		else {
			// Reihenfolge mit LA für die Hauptlabelgruppe
			int[] reihenfolge = { LC.LA_VERSTOSS_BPM.code(), LC.LA_VERSTOSS_BPE.code(), LC.LA_VERSTOSS_ALT.code(), LC.LA_VERSTOSS_QUER.code(), LC.LA_VERSTOSS_KIN.code() };
			// Here 40 ranks after BPM and BPE and before 31 and 50. Errors 30, 10 and 11 are never
			// collected in this branch.
			for (int errorcode : reihenfolge) {
				if (possibleErrors.containsKey(errorcode)) {
					result.lc.lctrl = errorcode;
					result.lc.codes.addAll(possibleErrors.get(errorcode));

					callback.calculateControlling(possibleErrors, result);
					return;
				}
			}
		}
		
		// Kein Fehler gefunden: Code 0 melden
		if (result.lc.lctrl == LC.LA_OK.code() && possibleErrors.isEmpty()) possibleErrors.put(LC.LA_OK.code(), new HashSet<>());

		callback.calculateControlling(possibleErrors, result);
	}
	
	/**
	 * The site holds a BPE mandate and no BPM mandate; both lookups are undated.
	 */
	private boolean isBPE(Falldaten f) {
		// LA für BPE, aber nicht für BPM
		return las.hasLA(f.burnr, f.plz, f.standort, getApplicableKanton(f.wohnkanton), "BPE") &&
				!las.hasLA(f.burnr, f.plz, f.standort, getApplicableKanton(f.wohnkanton), "BPM");
	}
	
	/**
	 * Controlling for definitions before chopYear 2023. Diagnoses, treatments and matching AD
	 * codes are fed into a Controlling object per label group, then a decision tree on the main
	 * group's status sets lctrl, and codes are collected for any result other than LA_OK. With no
	 * list it returns before the callback.
	 */
	private void calculateLC(Falldaten f, int ageY, int ageD, Result result) {
		// ----------------------- Leistungsauftrag für Controlling
		      
		ListState listexists = las.getStatus(f.burnr, f.plz, getApplicableKanton(f.wohnkanton));
		
		if (listexists == ListState.NO_LIST_EXISTS) {
			result.lc.lctrl = LC.LA_UNBEKANNT.code();
			return; // Kein Calculation Callback
		}
		
		if (result.splg.equals("NLG")) { // Für NLG keine Prüfung
			return;
		}
		
		// The year comes from the first four characters of defVersion: "2017.3" gives 2017,
		// spanning 20170101 to 20171231.
		int year = Integer.parseInt(def.defVersion.substring(0, 4));
		Date yearStart = parseDate(year + "0101");
		Date yearEnd = parseDate(year + "1231");
		
		Controlling controlling = new Controlling(result.lgs);

		// Prüfung 1: Diagnosen
		for (FalldatenDiagnose hd: f.diagnosen) {
			collectControllingStatus(f, CatalogType.ICD, hd.code, "", ageY, yearStart, controlling, result);
		}
		
		// Prüfung 2: Behandlungen
		for (FalldatenBehandlung op : f.behandlungen) {
			// Liegt das Behandlungsdatum ausserhalb des Definitionsjahres, gilt der 01.01.
			Date opDate = parseDate(op.beginn);
			
			// For a 2017 definition, a begin date of 20160315 is moved to 20170101 before the
			// mandate lookup. Dates on the two boundary days are kept.
			if (yearStart.compareTo(opDate) > 0 || opDate.compareTo(yearEnd) > 0) {
				opDate = yearStart;
			}
			
			collectControllingStatus(f, CatalogType.CHOP, op.code, op.ambExt, ageY, opDate, controlling, result);
		}
		
		// Prüfung 3: passende AD Codes
		for (String code : matchingADCodes(f, result)) {
			collectControllingStatus(f, CatalogType.AD, code, "", ageY, yearStart, controlling, result);
		}
		
		// When the main group has a mandate, a secondary violation is resolved to light, ambulant,
		// BPM, BPE or alternative violation in that order. Otherwise a child-age violation takes
		// precedence over LA_OK.
		if (controlling.hasLA(result.splg)) {
			if (!controlling.isVerstossSecondary(result.splg)) {

				if (controlling.isVerstossKind()) {
					result.lc.lctrl = LC.LA_VERSTOSS_KIN.code();
				}
				else {
					result.lc.lctrl = LC.LA_OK.code(); // LA ok
				}
			}
			else {
				if (controlling.isLight(result.splg)) {
					result.lc.lctrl = LC.LA_OK_LIGHT.code();
				}
				else if (controlling.isAmbulant(result.splg)) {
					result.lc.lctrl = LC.LA_OK_AMB.code();
				}
				else if (controlling.isVerstossBPM()) {
					result.lc.lctrl = LC.LA_VERSTOSS_BPM.code();
				}
				else if (controlling.isVerstossBPE()) {
					result.lc.lctrl = LC.LA_VERSTOSS_BPE.code();
				}
				else {
					result.lc.lctrl = LC.LA_VERSTOSS_ALT.code();
				}
			}
		
		}
		else if (controlling.hasLAAlt(result.splg)) {
			// The main group has no mandate of its own, but another group of its codes has one.
			if (controlling.isVerstossSecondary(result.splg)) {
				result.lc.lctrl = LC.LA_VERSTOSS_ALT.code(); // LA verstoss
			}
			else {
				if (controlling.isVerstossKind()) {
					result.lc.lctrl = LC.LA_VERSTOSS_KIN.code();
				}
				else {
					result.lc.lctrl = LC.LA_OK_ALT.code(); // LA ok
				}
			}
		}
		// Die Hauptlabelgruppe hat keinen LA, aber ambulant/extern erbrachte Codes
		else if (controlling.getControllingLG(result.splg).isAmbExt()) {
			// Here a secondary violation counts only when the main group is not ambulant as a
			// whole.
			if (controlling.isVerstossSecondary(result.splg) && !controlling.isAmbulant(result.splg)) {
				result.lc.lctrl = LC.LA_VERSTOSS.code();
			}
			else {
				if (controlling.isVerstossKind()) {
					result.lc.lctrl = LC.LA_VERSTOSS_KIN.code();
				}
				else {
					result.lc.lctrl = LC.LA_OK_AMB.code();
				}
			}
		}
		else if (controlling.getControllingLG(result.splg).isBP) {
			// For a BP-type main group without a mandate, a BPM violation takes precedence over
			// BPE, and neither gives LA_UNBEKANNT.
			if (controlling.getControllingLG(result.splg).isBPM) {
				result.lc.lctrl = LC.LA_VERSTOSS_BPM.code();
			}
			else if (controlling.getControllingLG(result.splg).isBPE) {
				result.lc.lctrl = LC.LA_VERSTOSS_BPE.code();
			}
			else {
				result.lc.lctrl = LC.LA_UNBEKANNT.code();
			}
		}
		else {
			result.lc.lctrl = LC.LA_VERSTOSS.code();
		}

		// Codes für die Meldung sammeln
		if (result.lc.lctrl != LC.LA_OK.code()) {
			// Codes are gathered only for results other than OK, so LA_OK takes no codes from this
			// step.
			collectCodes(controlling, f, result);
		}
		
		callback.calculateControlling(controlling);
	}
	
	/**
	 * Records one case code once per definition occurrence, skipping NLG. A first pass finds which
	 * of the code's groups have a mandate at opDate. The second pass clears hasLA when the entry's
	 * own group has none, and clears hasLAAlt only when no group of the code has one. AD codes
	 * outside [min_value, max_value) are skipped. For patients under 16 outside NEO main groups
	 * and without KINC, child-age violations are noted.
	 */
	private void collectControllingStatus(Falldaten f, CatalogType catalogType, String code, String ambExt, int ageY, Date opDate, Controlling controlling, Result result) {
		if (!codes.containsKey(catalogType + "_" + code)) return;
		
		// SPLGs dieses Codes, für die ein LA besteht
		Set<String> splgsMitLA = new TreeSet<String>();
		
		for (Code c : codes.get(catalogType + "_" + code)) {			
			if (las.hasLA(f.burnr, f.plz, f.standort, getApplicableKanton(f.wohnkanton), c.group.rule.splg.name, opDate)) {
				splgsMitLA.add(c.group.rule.splg.name);
			}
		}

		for (Code c : codes.get(catalogType + "_" + code)) {
			// w10 is added for every nnb occurrence, including NLG and out-of-range AD entries.
			if (c.nnb) {
				result.errorcode.add(ErrorCode.get("w10"));
			}
			
			// NLGs nicht berücksichtigen
			if (c.group.rule.splg.name.equals("NLG")) continue;

			// Min/Max-Werte für AD Codes prüfen
			if (c.catalogType == CatalogType.AD) {

				try {
					int value = -1;
					
					if (c.name.startsWith("Alter")) {
						value = parseAgeY(f, result);
					}
					else if (c.name.startsWith("Tage")) {
						value = parseAgeD(f, result);
					}
					else if (c.name.startsWith("SSW")) {
						value = parseSSW(f, result);
					}
					else if (c.name.startsWith("GGW")) {
						value = parseGGW(f, result);
					}
					else if (c.name.startsWith("DMB")) {
						value = parseDMB(f, result);
					}
					else if (c.name.startsWith("Freiwilligkeit")) {
						value = parseFreiwilligkeit(f, result);
					}
					
					// This continue still skips the code even though it is inside try. An
					// exception while deriving the value is swallowed and the code is kept; a
					// prefix not listed leaves the value at -1.
					if (!(c.min_value <= value && value < c.max_value)) continue;

				} catch (Exception e) {}
			}
			
			// ------------ Gültiger Code: Stellung in Relation zu den LGs festhalten
			
			ControllingLG controllingLG = controlling.getControllingLG(c.group.rule.splg.name);
			
			if (!controllingLG.codes.containsKey(code)) {
				controllingLG.codes.put(code, new ArrayList<>());
			}
			
			// The third argument is true for label groups whose name starts with RHE.
			ControllingCode controllingCode = new ControllingCode(c, ambExt != null && ambExt.equals("3"), c.group.rule.splg.name.startsWith("RHE"));
			controllingLG.codes.get(code).add(controllingCode);

			if (ambExt != null && ambExt.equals("3")) {
				controllingCode.ambExt = true;
			}
			
			if (!splgsMitLA.contains(c.group.rule.splg.name)) controllingCode.hasLA = false;
			
			boolean hasOther = false;
			for (String splgname : splgsMitLA) {
				if (!splgname.equals(c.group.rule.splg.name)) {
					hasOther = true;
					break;
				}
			}
			
			if (!hasOther && !controllingCode.hasLA) {
				controllingCode.hasLAAlt = false;
			}
			
			if (!result.splg.startsWith("NEO")) {
				if (ageY != -1 && ageY < 16) {
					if (!las.hasLA(f.burnr, f.plz, f.standort, getApplicableKanton(f.wohnkanton), "KINC", opDate)) {
						boolean hasKINB = las.hasLA(f.burnr, f.plz, f.standort, getApplicableKanton(f.wohnkanton), "KINB", opDate);
						
						// With KINB, the code's own min_alter is the limit; without KINB, the
						// fixed limit 16 applies.
						int limit = c.min_alter;
						
						if (hasKINB && ageY < limit) {
							controllingLG.verstossKind = true;
							controllingLG.kinCodes.add("age" + limit);
						}
						else if (!hasKINB && ageY < 16) {
							controllingLG.verstossKind = true;
							controllingLG.kinCodes.add("age16");
						}
					}
				}
			}
		}		
	}

	/**
	 * Fills result.lc.codes from every valid label group whose status fits the chosen lctrl. Each
	 * group contributes through at most one branch, the first that matches.
	 */
	private void collectCodes(Controlling controlling, Falldaten f, Result result) {
		// Sammelt je nach LC die zu meldenden Codes aller gültigen LGs
		
		for (String splgname : controlling.validLgs) {
			ControllingLG cls = controlling.getControllingLG(splgname);
			
			// LA ok-alternativ 
			if (result.lc.lctrl == LC.LA_OK_ALT.code() && !cls.hasLA() && cls.hasLAAlt()) {
				cls.collectCodesOKLAAlt(result.lc.codes);
				
				continue;
			}
			
			// LA ok-ambulant
			if (result.lc.lctrl == LC.LA_OK_AMB.code() && cls.isAmbExt()) {
				cls.collectCodesAmbExt(result.lc.codes);
				
				continue;
			}
			
			// LA ok-light
			if (result.lc.lctrl == LC.LA_OK_LIGHT.code() && cls.isLight) {
				cls.collectCodes(result.lc.codes);
				
				continue;
			}
			
			// LA Verstoss
			if (result.lc.lctrl == LC.LA_VERSTOSS.code() && cls.isVerstoss()) {
				cls.collectCodesNoLA(result.lc.codes);
				
				continue;
			}

			// LA Verstoss alternativ
			if (result.lc.lctrl == LC.LA_VERSTOSS_ALT.code() && !cls.hasLAAlt()) {
				// For LA_VERSTOSS_ALT, every group without an alternative mandate contributes.
				cls.collectCodesNoLAAlt(result.lc.codes);
				
				continue;
			}
			
			if (result.lc.lctrl == LC.LA_VERSTOSS_BPM.code() && cls.isVerstossBPM()) {
				cls.collectCodes(result.lc.codes);
				
				continue;
			}
			
			if (result.lc.lctrl == LC.LA_VERSTOSS_BPE.code() && cls.isVerstossBPE()) {
				cls.collectCodes(result.lc.codes);
				
				continue;
			}

			if (result.lc.lctrl == LC.LA_VERSTOSS_KIN.code() && cls.verstossKind) {
				// Die verletzten Altersgrenzen
				result.lc.codes.addAll(cls.kinCodes);
				
				continue;
			}
		}
	}
	
	/**
	 * Turns the case into candidate rules and passes each code to processCode: every diagnosis
	 * plus the zusatz of the principal one, every treatment with its first two operators, then
	 * every AD code whose derived value is in range. Rules, groups and codes are kept in TreeMaps,
	 * so they iterate in key order. The filter decides for each definition code whether it takes
	 * part.
	 */
	private Map<String, GRule> collectCodesGroupsRules(Falldaten f, Result result, CodeFilter codeFilter) {
		Map<String, GRule> rules = new TreeMap<>();

		// Only the first diagnosis is marked first; the first treatment gets its own first flag
		// through firstBehandlung.
		boolean first = true;
		
		// Covers a missing or empty diagnosis list. processCode also adds w31 when the first
		// diagnosis code is empty.
		if (f.diagnosen == null || f.diagnosen.isEmpty()) {
			result.errorcode.add(ErrorCode.get("w31"));
		}
		
		// Diagnosen
		for (FalldatenDiagnose hd : f.diagnosen) {
			CodeData data = new CodeData();
			data.laterality = hd.seitigkeit;
			data.first = first;
			data.ambExt = false;
			
			processCode(result, CatalogType.ICD, hd.code, data, rules, codeFilter, f);
			
			// Only the principal diagnosis's zusatz is processed, and it reuses the same CodeData.
			if (first && !hd.zusatz.isEmpty()) {
				data.first = false; // Der Zusatz zur HD gilt nicht als HD
				
				processCode(result, CatalogType.ICD, hd.zusatz, data, rules, codeFilter, f);
			}

			first = false;
		}

		boolean firstBehandlung = true;
		
		// Behandlungen
		for (FalldatenBehandlung op : f.behandlungen) {
			CodeData data = new CodeData();
			data.laterality = op.seitigkeit;
			data.first = firstBehandlung;
			// Only the value "3" marks a treatment as ambulant/extern.
			data.ambExt = op.ambExt != null && op.ambExt.equals("3");

			if (op.operateure != null) {
				if (op.operateure.size() > 0) {
					FalldatenOperateur operat = op.operateure.get(0);
					data.op1 = operat.gln;
					data.funktion1 = operat.funktion;
					data.zulassung1 = operat.zulassung;
				}
				if (op.operateure.size() > 1) {
					FalldatenOperateur operat = op.operateure.get(1);
					data.op2 = operat.gln;
					data.funktion2 = operat.funktion;
					data.zulassung2 = operat.zulassung;
				}				
			}

			processCode(result, CatalogType.CHOP, op.code, data, rules, codeFilter, f);

			firstBehandlung = false;
		}
		
		// AD codes share one CodeData with no side, not first and not ambulant.
		CodeData data = new CodeData();
		data.laterality = "";
		data.first = false;
		data.ambExt = false;

		for (String code : matchingADCodes(f, result)) {
			processCode(result, CatalogType.AD, code, data, rules, codeFilter, f);
		}

		return rules;
	}

	/**
	 * Tests every indexed AD name against the case value for its prefix, in the half-open range
	 * [min_value, max_value): a Tage code with min 0 and max 29 matches 0 to 28 days. Names with
	 * any other prefix never match. The result is returned sorted.
	 */
	private Set<String> matchingADCodes(Falldaten f, Result result) {
		Set<String> adCodes = new TreeSet<>();
		
		for (String code : adcodes.keySet()) {
			if (code.startsWith("Alter")) {
				int falldaten_agey = parseAgeY(f, result);
				Code c = adcodes.get(code);
				
				if (c.min_value <= falldaten_agey && falldaten_agey < c.max_value) {
					adCodes.add(code);
				}
			}
			else if (code.startsWith("Tage")) {
				int falldaten_aged = parseAgeD(f, result);
				Code c = adcodes.get(code);
				
				if (c.min_value <= falldaten_aged && falldaten_aged < c.max_value) {
					adCodes.add(code);
				}
			}
			else if (code.startsWith("SSW")) {
				int falldaten_ssw = parseSSW(f, result);
				Code c = adcodes.get(code);

				if (c.min_value <= falldaten_ssw && falldaten_ssw < c.max_value) {
					adCodes.add(code);
				}
			}
			else if (code.startsWith("GGW")) {
				int falldaten_ggw = parseGGW(f, result);
				Code c = adcodes.get(code);

				if (c.min_value <= falldaten_ggw && falldaten_ggw < c.max_value) {
					adCodes.add(code);
				}
			}
			else if (code.startsWith("DMB")) {
				int falldaten_dmb = parseDMB(f, result);
				Code c = adcodes.get(code);

				if (c.min_value <= falldaten_dmb && falldaten_dmb < c.max_value) {
					adCodes.add(code);
				}
			}
			else if (code.startsWith("Freiwilligkeit")) {
				int falldaten_freiwilligkeit = parseFreiwilligkeit(f, result);
				Code c = adcodes.get(code);

				if (c.min_value <= falldaten_freiwilligkeit && falldaten_freiwilligkeit < c.max_value) {
					adCodes.add(code);
				}
			}
		}
		
		return adCodes;
	}

	/**
	 * Keeps the rules whose conditions all hold, checked in this order: ICD-only and needs-CHOP
	 * over all collected codes, group count, label-group age range, principal-diagnosis
	 * requirement, must groups, then per-group checks. The per-group pass rewrites each group's
	 * code map in place. Surviving rules are keyed by label-group name, underscore, rule name.
	 */
	private Map<String, GRule> getTriggeredRules(Map<String, GRule> rules, int ageY, int ageD) {
		Map<String, GRule> usableRules = new TreeMap<>();

		for (GRule rule : rules.values()) {
			boolean ignore = false;			

			SPLG splg = rule.rule.splg;

			// The ICD-only test looks at the codes of every collected rule, not only this one.
			if (splg.icd_only || rule.rule.icd_only) {
				// Nur gültig, wenn ausser ICD, AD und NLG-CHOPs keine weiteren Codes vorhanden sind
				boolean nurICD = true;
				
				for (GRule rule2: rules.values()) {
					for (GGroup group: rule2.groups.values()) {
						for (GCode code: group.codes.values()) {
							if (code.code.catalogType == CatalogType.ICD) continue;
							if (code.code.catalogType == CatalogType.AD) continue;
							if (code.code.catalogType == CatalogType.CHOP && code.code.group.rule.splg.name.equals("NLG")) continue;
							
							nurICD = false;
							break;
						}
						if (!nurICD) break;
					}
					if (!nurICD) break;
				}
				if (!nurICD) ignore = true;
			}
			
			if (rule.rule.needs_chop) {
				// Mindestens ein CHOP muss vorhanden sein
				boolean hasChop = false;
				for (GRule rule2: rules.values()) {
					for (GGroup group: rule2.groups.values()) {
						for (GCode code: group.codes.values()) {
							if (code.code.catalogType == CatalogType.CHOP) {
								hasChop = true;
								break;
							}
						}
					}
				}
				if (!hasChop) ignore = true;
			}

			if (ignore) continue;
			
			if (this.getGroupCount(rule) < rule.rule.minGroupsRequired) {
				ignore = true;
			}

			if (ignore) continue;

			// ---------------------------------------------

			if (splg.min_alter != -1 || splg.max_alter != -1) {
				// -1 means open: min -1 with max 15 accepts 0 to 15 years inclusive, and min 65
				// with max -1 accepts 65 to 200.
				int min_alter = splg.min_alter == -1 ? 0 : splg.min_alter;
				int max_alter = splg.max_alter == -1 ? 200 : splg.max_alter;
				
				if (min_alter == 0 && max_alter == 0) { // min/max 0: nur Neugeborene bis 29 Tage
					if (!(ageY == 0 && (ageD >= 0 && ageD <= 29))) {
						ignore = true;
					}
				}
				else if (!(min_alter <= ageY && ageY <= max_alter)) {
					ignore = true;
				}
			}

			if (ignore) continue;
			
			// ---------------------------------------------

			if (rule.rule.hd) {
				// The principal diagnosis must sit in a group of this rule that is marked hdGroup.
				boolean hasHD = false;

				for (GGroup ggroup : rule.groups.values()) {
					if (!ggroup.group.hdGroup) continue;

					for (GCode hd : ggroup.codes.values()) {
						if (hd.code.catalogType == CatalogType.ICD && hd.first) {
							hasHD = true;
							break;
						}
					}
					if (hasHD) break;
				}
				if (!hasHD) ignore = true;
			}

			if (ignore) continue;

			// ---------------------------------------------

			for (Group must: rule.rule.groups.values()) {
				// Each must group of the definition has to be among the groups that collected
				// codes, matched by group name and rule name.
				if (!must.mustGroup) continue;

				boolean groupFound = false;
				for (GGroup fg : rule.groups.values()) {
					if (fg.group.name.equals(must.name) && fg.group.rule.name.equals(must.rule.name)) {
						groupFound = true;
						break;
					}
				}
				if (!groupFound) {
					ignore = true;
					break;
				}
			}

			if (ignore) continue;

			// ---------------------------------------------

			int validGroups = 0;
			for (GGroup group : rule.groups.values()) {
				boolean ignoreGroup = false;
				
				// AD Codes ausserhalb ihres Min/Max-Bereichs entfernen
				Map<String, GCode> correctCodesForGroup = new TreeMap<>();
				
				for (Map.Entry<String, GCode> entry : group.codes.entrySet()) {
					GCode code = entry.getValue();
					if (code.code.catalogType == CatalogType.AD) {
						if (code.code.min_value <= code.value && code.value < code.code.max_value) {
							correctCodesForGroup.put(entry.getKey(), code);
						}
					}
					else {
						correctCodesForGroup.put(entry.getKey(), code);
					}
				}
				
				// Replaced in place, so GRule objects reused by a later call keep only the
				// in-range AD codes.
				group.codes.clear();
				group.codes.putAll(correctCodesForGroup);
				
				// ---------------------------------------------

				if (group.codes.size() < group.group.minCodesRequired) {
					ignoreGroup = true;
				}

				if (ignoreGroup) continue;
				
				// ---------------------------------------------

				if (group.group.mustGroup) {
					if (group.codes.isEmpty()) {
						ignore = true;
						break;
					}
				}

				if (ignoreGroup) continue;
				// ---------------------------------------------
				
				if (group.group.stop) {
					// A stop group that reaches its minimum blocks the whole rule.
					if (group.codes.size() >= group.group.minCodesRequired) {
						ignore = true;
						break;
					}
				}

				if (ignoreGroup) continue;
				// ---------------------------------------------

				if (group.group.stopIfHD) {
					// A stopIfHD group that holds the principal diagnosis blocks the whole rule.
					boolean hasHD = false;
					for (GCode hd : group.codes.values()) {
						if (hd.code.catalogType == CatalogType.ICD && hd.first) {
							hasHD = true;
							break;
						}
					}					
					if (hasHD) {
						ignore = true;
						break;
					}
				}

				if (ignoreGroup) continue;
				// ---------------------------------------------

				if (group.group.needsBilateral) {
					// The consolidated side must be "0", as with codes "1" and "2"; otherwise the
					// group is not counted.
					String seite = "";
	
					for (GCode code : group.codes.values()) {
						seite = consolidateLaterality(code.laterality, seite);
					}
					
					if (!seite.equals("0")) ignoreGroup = true;
				}
				
				if (ignoreGroup) continue;
				// ---------------------------------------------
				
				validGroups++;
			}
			// The count is checked again, because groups can drop out in the pass above.
			if (validGroups < rule.rule.minGroupsRequired) {
				ignore = true;
			}

			if (ignore) continue;
			
			// ---------------------------------------------

			usableRules.put(rule.rule.splg.name + "_" + rule.rule.name, rule);
		}
		
		return usableRules;
	}

	/**
	 * Counts collected groups that are neither stop groups nor stopIfHD groups holding a code
	 * marked first. It runs before AD pruning, and first is set for the first treatment as well as
	 * for the principal diagnosis.
	 */
	private int getGroupCount(GRule rule) {
		int result = 0;
		
		for (GGroup group : rule.groups.values()) {
			if (group.group.stop) continue;
			
			if (group.group.stopIfHD) {
				boolean hasHd = false;
				for (GCode code : group.codes.values()) {
					if (code.first) {
						hasHd = true;
					}
				}
				if (hasHd) continue;
			}
			
			result++;
		}
		
		return result;
	}

	/**
	 * Ranks the label groups of triggered rules by priority, lowest number first, and drops any
	 * group that has a triggered stop_splg rule. When two groups share a priority, the one whose
	 * rule key sorts last replaces the other.
	 */
	private Collection<String> getLGs(Map<String, GRule> triggeredRules) {
		Set<String> gestoppteLabelgruppen = new HashSet<String>();
		
		// Labelgruppen mit einer ausgelösten Stop-Regel sammeln
		for (GRule rule : triggeredRules.values()) {
			if (rule.rule.stop_splg) {
				gestoppteLabelgruppen.add(rule.rule.splg.name);
			}
		}
		
		Map<Integer, String> lgs = new TreeMap<>();
		
		for (GRule rule : triggeredRules.values()) {
			if (gestoppteLabelgruppen.contains(rule.rule.splg.name)) {
				continue;
			}

			lgs.put(rule.rule.splg.priority, rule.rule.splg.name); // Nach Priorität sortiert
		}
		return lgs.values();
	}

	/**
	 * Closes the operator log if one is set.
	 */
	@Override
	public void close() throws Exception {
		if (oplog != null) 
			oplog.close();
	}
	
	/**
	 * Returns true for a definition code that must be left out of the current step.
	 */
	private interface CodeFilter {
		boolean skip(Code c);
	}

	/**
	 * Adds one case code to the rule tree: for every definition Code with that key it creates or
	 * reuses the GRule, GGroup and GCode entries, so a code reported twice merges into one GCode.
	 * An empty code only triggers w31, and only as the principal diagnosis. Unknown codes are
	 * ignored.
	 */
	private void processCode(Result result, CatalogType catalogType, String code, CodeData data, Map<String, GRule> rules, CodeFilter codeFilter, Falldaten f) {
		if (code.isEmpty()) {
			// Fehlende HD melden
			if (data.first && catalogType == CatalogType.ICD) {
				result.errorcode.add(ErrorCode.get("w31"));
			}
			
			return;
		}

		String key = catalogType + "_" + code;
		
		if (!codes.containsKey(key)) return;
		
		for (Code c : codes.get(key)) {
			if (c.nnb) {
				result.errorcode.add(ErrorCode.get("w10"));
			}

			// w10 is added before the filter, so codes the filter excludes still warn.
			if (codeFilter.skip(c)) continue;
			
			SPLG splg = c.group.rule.splg;

			// Label groups valid for only part of the year are checked against austritt as strings
			// in yyyyMMdd form. With year 2023 and validFrom "0701", an austritt of 20230615 is
			// skipped because "20230615" sorts before "20230701".
			if (!splg.validFrom.equals("0101") || !splg.validTo.equals("1231")) {
				String austritt = f.austritt;
				if (austritt.isEmpty()) austritt = def.getYear() + "1231"; // Ohne Austritt gilt das Jahresende
				
				String validFrom = def.getYear() + c.group.rule.splg.validFrom;
				String validTo = def.getYear() + c.group.rule.splg.validTo;
				
				if (austritt.compareTo(validFrom) < 0 || validTo.compareTo(austritt) < 0) {
				    continue;
				}
			}
			
			String ruleId = c.group.rule.splg.name + "_" + c.group.rule.name;
			if (!rules.containsKey(ruleId)) {
				GRule rule = new GRule();
				rule.rule = c.group.rule;
				rules.put(ruleId, rule);
			}
			GRule rule = rules.get(ruleId);
			String groupId = c.group.rule.splg.name + "_" + c.group.rule.name + "_" + c.group.name; 
			if (!rule.groups.containsKey(groupId)) {
				GGroup group = new GGroup();
				group.group = c.group;
				rule.groups.put(groupId, group);
			}
			GGroup group = rule.groups.get(groupId);

			if (!group.codes.containsKey(key)) {
				GCode cc = new GCode();
				cc.code = c;
				cc.first = data.first;
				cc.laterality = data.laterality;
				cc.ambExt = data.ambExt;

				group.codes.put(key, cc);
			}
			else {
				GCode cc = group.codes.get(key);
				// For a repeated code the sides are merged, and ambExt stays true only if every
				// occurrence was "3".
				cc.laterality = consolidateLaterality(cc.laterality, data.laterality);
				cc.ambExt = cc.ambExt && data.ambExt;
			}
			GCode cc = group.codes.get(key);
			
			// Werte für AD Codes ermitteln
			if (cc.code.catalogType == CatalogType.AD) {

				try {
					if (cc.code.name.startsWith("Alter")) {
						cc.value = parseAgeY(f, result);
					}
					else if (cc.code.name.startsWith("Tage")) {
						cc.value = parseAgeD(f, result);
					}
					else if (cc.code.name.startsWith("SSW")) {
						cc.value = parseSSW(f, result);
					}
					else if (cc.code.name.startsWith("GGW")) {
						cc.value = parseGGW(f, result);
					}
					else if (cc.code.name.startsWith("DMB")) {
						cc.value = parseDMB(f, result);
					}
					else if (cc.code.name.startsWith("Freiwilligkeit")) {
						cc.value = parseFreiwilligkeit(f, result);
					}
					
				} catch (Exception e) {
					// If deriving the value throws, the code is removed, and any group or rule
					// left empty is removed with it.
					group.codes.remove(key);
					if (group.codes.isEmpty()) rule.groups.remove(groupId);
					if (rule.groups.isEmpty()) rules.remove(ruleId);
				}
			}
			
			// -------------------------------------------
			// Operateure übernehmen
			
			if (data.op1 != null && !data.op1.isEmpty()) {
				String fkt1 = data.funktion1;
				if (fkt1 == null) fkt1 = "1";
				
				String zul1 = data.zulassung1;
				if (zul1 == null) zul1 = "1";

				cc.operateure.add(new Operateur(data.op1.trim(), fkt1.trim(), zul1.trim()));
			}

			if (data.op2 != null && !data.op2.isEmpty()) {
				String fkt2 = data.funktion2;
				if (fkt2 == null) fkt2 = "1";
				
				String zul2 = data.zulassung2; 
				if (zul2 == null) zul2 = "1";

				cc.operateure.add(new Operateur(data.op2.trim(), fkt2.trim(), zul2.trim()));
			}	
		}
	}

	private String limit(String text, int length) {
		if (text.length() <= length) return text;
		return text.substring(0, length);
	}
	
	/**
	 * Merges two side values, with "0" as the combined value. Equal values stay as they are, a "0"
	 * on either side wins, "1" with "2" gives "0", and any other pair keeps the first argument:
	 * ("1", "") gives "1", while ("", "1") gives "".
	 */
	private String consolidateLaterality(String alt, String neu) {
		if (alt.equals(neu)) return alt;
		else if (alt.equals("0")) return alt;
		else if (neu.equals("0")) return "0";
		else if (alt.equals("1") && neu.equals("2")) return "0";
		else if (alt.equals("2") && neu.equals("1")) return "0";
		return alt;
	}

	/**
	 * Out-of-range or unparseable ages add w11. A missing or unparseable age returns 50, and an
	 * out-of-range one is returned unchanged.
	 */
	private int parseAgeY(Falldaten f, Result result) {
		Integer agey = parseIntValue(f.agey);
		if (agey == null || agey < 0 || agey > 200) {
			result.errorcode.add(ErrorCode.get("w11"));
		}
		return agey == null ? 50 : agey;
	}
	
	/**
	 * Adds w12 when the year age is "0" and the days are missing or outside 1 to 365, and w21 when
	 * both days and years are positive. Missing days give 0. It calls parseAgeY, which may add w11
	 * as well.
	 */
	private int parseAgeD(Falldaten f, Result result) {
		Integer aged = parseIntValue(f.aged);
		if (f.agey != null && f.agey.equals("0") // Alter mit 0 Jahre
				&& (aged == null || aged < 1 || aged > 365)) {
			result.errorcode.add(ErrorCode.get("w12"));
		}
		if (aged != null && aged > 0 && parseAgeY(f, result) > 0) {
			result.errorcode.add(ErrorCode.get("w21"));
		}
		
		return aged == null ? 0 : aged;
	}

	/**
	 * An ssw of "385" is read as 38. Values outside 0 to 52 add w13 but are still returned; a
	 * missing or non-numeric value returns -1 with no warning.
	 */
	private int parseSSW(Falldaten f, Result result) {
		Integer ssw = parseIntValue(limit(f.ssw, 2)); // Nur die ersten zwei Zeichen werden ausgewertet
		if (ssw != null && (ssw < 0 || ssw > 52)) {
			result.errorcode.add(ErrorCode.get("w13"));
		}
		
		return ssw == null ? -1 : ssw;
	}
	
	/**
	 * Values outside 250 to 20000 add w14 but are returned; a missing value gives -1.
	 */
	private int parseGGW(Falldaten f, Result result) {
		Integer ggw = parseIntValue(f.ggw);
		if (ggw != null && (ggw < 250 || ggw > 20000)) {
			result.errorcode.add(ErrorCode.get("w14"));
		}
		
		return ggw == null ? -1 : ggw;
	}
	
	/**
	 * Values outside 0 to 10000 add w15 but are returned; a missing value gives -1.
	 */
	private int parseDMB(Falldaten f, Result result) {
		Integer dmb = parseIntValue(f.dmb);
		if (dmb != null && (dmb < 0 || dmb > 10000)) {
			result.errorcode.add(ErrorCode.get("w15"));
		}
		
		return dmb == null ? -1 : dmb;
	}
	private int parseFreiwilligkeit(Falldaten f, Result result) {
		Integer freiwilligkeit = parseIntValue(f.freiwilligkeit);
		// Keine Wertebereichsprüfung
		return freiwilligkeit == null ? -1 : freiwilligkeit;
	}
	
	/**
	 * Null, empty or non-numeric text gives null. There is no trimming, so " 5" also gives null.
	 */
	private Integer parseIntValue(String text) {
		if (text == null) return null;
		if (text.isEmpty()) return null;

		try {
			return Integer.valueOf(text);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Display names each ending in a semicolon, with BP first and then the sorted definitions,
	 * leaving out a second BP.
	 */
	public List<String> getLGs() {
		List<String> lgs = new ArrayList<>();
		
		lgs.add("BP;");
		
		for (SPLG splg : def.getSortedSPLGs()) {
			if (splg.display.equals("BP")) continue; 
			lgs.add(splg.display + ";");
		}
		
		return lgs;
	}

	/**
	 * One "display;count" entry per group with a positive mfz_spital, the count blank when it is
	 * 1: mfz_spital 2 gives "X;2" and 1 gives "X;".
	 */
	public List<String> getMFZSs() {
		List<String> lgs = new ArrayList<>();
		
		for (SPLG splg : def.getSortedSPLGs()) {
			if (splg.mfz_spital == 0) continue;
			lgs.add(splg.display + ";" + (splg.mfz_spital == 1 ? "" : splg.mfz_spital)); 
		}
		
		return lgs;
	}

	/**
	 * Same format as getMFZSs, built from mfz_operateur.
	 */
	public List<String> getMFZOs() {
		List<String> lgs = new ArrayList<>();
		
		for (SPLG splg : def.getSortedSPLGs()) {
			if (splg.mfz_operateur == 0) continue;
			lgs.add(splg.display + ";" + (splg.mfz_operateur == 1 ? "" : splg.mfz_operateur)); 
		}
		
		return lgs;
	}
	
	/**
	 * A non-empty configured canton overrides the case's residence canton.
	 */
	private String getApplicableKanton(String wohnkanton) {
		if (!kanton.isEmpty()) {
			return kanton;
		}
		else {
			return wohnkanton;
		}
	}
}
