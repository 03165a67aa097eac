/*
 * Runs the SPLG grouper as a batch job over case data files and writes grouped results and
 * summaries. Construction reads the configuration, applies command-line flags and, in init, opens
 * the log, gathers the input files and loads the catalog from the definition folder. run checks
 * the licence, then makes two passes over the inputs: first it collects operateur and ZH data,
 * then it groups every other case file, enriching each case before grouping. The static out stream
 * is shared by all instances and by main.
 */
package splg.batchgrouper;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import splg.configuration.GrouperConfiguration;
import splg.data.falldaten.OperateureReader;
import splg.data.falldaten.ZHDatenReader;
import splg.data.fallzuteilung.Bereich;
import splg.data.fileformat.FileFormat;
import splg.definition.splgcatalog.SplgCatalog;
import splg.definition.splgdefinition.SPLG;
import splg.definition.splgdefinition.SplgDefinition;
import splg.grouper.Grouper;
import splg.grouper.GrouperStateCallback;
import splg.grouper.GrouperStateCallbackDummy;
import splg.license.GrouperLicense;
import splg.license.GrouperLicenseChecker;
import splg.license.GrouperLicenseModule;
import splg.logoutput.FileOutput;
import splg.logoutput.Output;
import splg.logoutput.StdOutput;
import splg.logoutput.log.Log;
import splg.logoutput.operateure.OperateureNachweis;
import splg.util.Texts;
import splg.util.version.DefinitionHashes;
import splg.util.version.Version;

public class SPLGBatchGrouper {

	/**
	 * Static, so setOutput on any instance also redirects output for every other instance and for
	 * main.
	 */
	public static Output out = new StdOutput();   

	public Config config;
	private SplgCatalog catalog;
	private List<File> inputfiles = new ArrayList<>();
	private File inputDir;
	private File libDir;
	private String splgVersion;
	/**
	 * An empty value means cases keep their own wohnkanton; a non-empty value overrides it for
	 * every case.
	 */
	private String kanton = "";
	private Texts t = Texts.get();
	
	public SPLGBatchGrouper(String... args) throws IOException {
		// Area and language are scanned from args first because ConfigReader needs them before
		// checkArgs can run. In getBereich the first matching flag wins, while in checkArgs the
		// last one does.
		config = ConfigReader.readConfig(BaseDir.get(), getBereich(args), getLanguage(args));
		checkArgs(config, args);
		// Runs after checkArgs so that a --libdir value also gets the area subfolder, e.g.
		// "--libdir /x --reha" gives /x/Reha. Any area other than Akutsomatik or Rehabilitation
		// maps to "Psy".
		config.libdir = new File(config.libdir, config.bereich == Bereich.Akutsomatik ? "Akut" : config.bereich == Bereich.Rehabilitation ? "Reha" : "Psy");
		init();
	}

	/**
	 * Takes the texts from the given config and adds no area subfolder, so config.libdir must
	 * already point at the area folder.
	 */
	public SPLGBatchGrouper(Config config) throws IOException {
		this.config = config;
		this.t = config.t;
		init();
	}
	
	private Bereich getBereich(String[] args) {		
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];	
			if (arg.equalsIgnoreCase("--akut")) {
				return Bereich.Akutsomatik;
			} else if (arg.equalsIgnoreCase("--reha")) {
				return Bereich.Rehabilitation;
			} else if (arg.equalsIgnoreCase("--psy")) {
				return Bereich.Psychiatrie;
			} 
		}
		// Akutsomatik is the default when no area flag is present.
		return Bereich.Akutsomatik;
	}
	
	private String getLanguage(String[] args) {		
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];	
			if (arg.equalsIgnoreCase("--de")) {
				return "de";
			} else if (arg.equalsIgnoreCase("--fr")) {
				return "fr";
			} else if (arg.equalsIgnoreCase("--en")) {
				return "en";
			} 
		}
		// Falls back to the default locale's language, but only if it is one of the three
		// supported ones; otherwise "de".
		String lang = Texts.getLocale().getLanguage();
		return lang.equals("de") || lang.equals("fr") || lang.equals("en") ? lang : "de";
	}

	/**
	 * The log file is opened first so that the exit messages below already reach 6_log.txt in the
	 * output directory.
	 */
	public void init() throws IOException {

		// Erst mal Log für Ausgaben öffnen
		Log.setLogfile(new File(config.getDirOut(),"6_log.txt"));	

		// Input-Verzeichnis, mit --infile eine einzelne Datei
		inputDir = config.isFileInput() ? config.getFileIn() : config.getDirIn();

		// Lib-Verzeichnis
		libDir = config.getDirLib();

		// Kanton
		if (config.getWohnkanton() != null)
			kanton = config.getWohnkanton();

		// Version
		splgVersion = config.getDefVersion();

		// Files in input-Verzeichnis
		if (!inputDir.exists()) { 
			// A missing input path ends the whole process with status 3 instead of throwing.
			log(String.format(t.text("batch_input_existiert_nicht"), inputDir));
			System.exit(3);
		}
		// Je nach Parametrisierung ein Verzeichnis oder eine Datei einlesen
		if (inputDir.isDirectory()) {
			File[] content = inputDir.listFiles(); 
			// listFiles returns null on an I/O error; the run then continues with only the
			// additional input files.
			if (content != null) Collections.addAll(inputfiles, content);
		} else {
			inputfiles.add(inputDir);
		}
		// Additional input files are the unrecognised command-line arguments collected by
		// checkArgs.
		inputfiles.addAll(config.additionalInputFiles);
		
		// Definitions-Files
		File dir = new File(libDir, splgVersion);
		if (!dir.exists()) {
			// The definition folder is libDir plus the definition version, e.g.
			// .../Akut/<version>; if it is absent, the process exits with status 3 before the
			// catalog is loaded.
			log(String.format(t.text("batch_splg_definition_existiert_nicht"),dir));
			System.exit(3);
		}

		GrouperConfiguration cfg = new GrouperConfiguration(dir);
		catalog = SplgCatalog.load(cfg.getCatalogFile());
	}

	/**
	 * Setzt den Output vom Default {@link StdOutput} um.
	 * 
	 * @param out neuer Output
	 */
	public void setOutput(Output out) {
		SPLGBatchGrouper.out = out;
	}

	/**
	 * Schaltet die "verbose GAF" Ausgabe an.
	 */
	public void setVerboseGAF() {
		config.includeVerboseGAF = true;
	}

	/**
	 * Führt den eigentlichen Grouping-Prozess durch
	 */
	public void run() throws Exception {

		// Start
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Log.truncate();
		log(t.text("batch_grouper_wurde_gestartet") + " " + df.format(new Date()));
		log("");

		Runtime runtime = Runtime.getRuntime();
		log("Version " + Version.get() + ", Java " + System.getProperty("java.version") + ", " + System.getProperty("os.name") + 
				" " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + ", " + 
				Locale.getDefault().toString() + ", " +	runtime.availableProcessors() + " cores, max " + runtime.maxMemory() / 1024 / 1024 + "MB" );

		// Built from the config fields directly, while the definition folder further down uses the
		// values captured in init.
		GrouperConfiguration cfg = new GrouperConfiguration(new File(config.libdir, config.defversion));

		// Lizenz einlesen
		try {
			// Only IllegalStateException counts as a licence failure; it is logged and run returns
			// before any grouping or callback call.
			GrouperLicense license = GrouperLicenseChecker.findLicense(new File(config.libdir, config.defversion));
			// The licence is checked against the major program version, the area and the loaded
			// definition.
			GrouperLicenseChecker.check(license, Version.getMajor(), config.bereich, SplgDefinition.load(cfg.getDefFile()));
			String s = license.getLicensee() + ", " + license.getVersion() + " " + license.getType();
			log(String.format(t.text("batch_lizenziert_fuer"), s));
			StringBuilder sb = new StringBuilder(t.text("batch_module") + ": ");
			for (GrouperLicenseModule m : license.getModules()) {
				sb.append(m).append(" ");
			}
			log(sb.toString().trim());
			log("");
		} catch (IllegalStateException e) {
			log(t.text("batch_keine_gueltige_lizenz_gefunden"));
			log("(" + e.getMessage() + ")");
			return;
		}

		// Definitionen
		File dir = new File(libDir, splgVersion);
		log(dir.getPath());
		// Logs the name and hash pairs for the definition folder, padded to 40 characters, so the
		// run's inputs can be identified in the log.
		Map<String, String> hashes = DefinitionHashes.get(dir);
		for (Entry<String, String> entry : hashes.entrySet()) {
			log(String.format("%-40s %s", entry.getKey(), entry.getValue()));
		}
		log("");

		// Timing starts after the licence and definition checks, so the final duration covers only
		// the grouping work.
		long start = System.currentTimeMillis();		
		
		GrouperStateCallback cb;
		// A dummy callback stands in when none is configured, so the calls below need no null
		// checks.
		if (config.callback == null) {
			cb = new GrouperStateCallbackDummy();
		} else {
			cb = config.callback;
		}
		cb.startProcessing(config.indir, config.libdir, config.defversion, config.outdir);
		// Resources close in reverse order, so the writer is closed before the grouper.
		try (Grouper grouper = Grouper.create(config.bereich, dir, kanton, cb);
				GrouperWriter writer = new GrouperWriter(config, catalog, grouper.getDef(), out)) {

			writer.setTexts(t);
			SplgDefinition def = grouper.getDef();
			log(String.format(t.text("batch_daten_werden_mit_definition_gruppiert"), def.defVersion));
			log("");

			// Operateur-Nachweis
			if (def.defVersion.compareTo("2017.9") >= 0) { // Operateur-Nachweis ab Definitionen 2017.9 
				grouper.setOplog(new OperateureNachweis(new FileOutput(new File(config.outdir, "7_OperateureNachweis.txt"), "ISO-8859-1"), grouper.getOpcheck()));
			}			
					
			// Spitalstandorte
			writer.setListenSpitalstandorte(grouper.getLeistungsauftraege().getStandorte());

			// LGs
			List<String> lgs = getLGs(def);
			List<String> mfzs = getMFZSs(def);
			List<String> mfzo = getMFZOs(def);
			writer.setLGs(lgs, mfzs, mfzo);

			// zusätzliche Eingabedateien (ZH) entgegennehmen
			ZHDatenReader zhreader = new ZHDatenReader();
			OperateureReader opreader = new OperateureReader(out);

			// Operateure einlesen, ZH Datensätze einlesen
			int oldsize_op = 0;
			for (File f : inputfiles) {
				if (!f.isFile()) continue;
				FileFormat fmt = FileFormat.detect(f);

				// Operateure einlesen
				if (fmt == FileFormat.OPERATEURE || fmt == FileFormat.SDEP_ZH) {
					log_(String.format("%-55s", f.getName() + "..."));
					opreader.readOperateure(f, fmt);
					int newzos = opreader.size() - oldsize_op;
					log(String.format("%4d " + (newzos == 1 ? t.text("batch_zo") : t.text("batch_zos")), newzos));
					oldsize_op = opreader.size();
				}

				// ZH Datensätze einlesen
				if (fmt == FileFormat.SDEP_ZH) {
					zhreader.readDaten(f, fmt);
				}
			}
			// Totals are printed only when at least one operateur entry was read.
			if (opreader.size() > 0) {
				log(opreader.size() + " " + (opreader.size() == 1 ? t.text("batch_zo") : t.text("batch_zos")));
				int glns = opreader.glns(); 
				log(glns + " " + (glns == 1 ? t.text("batch_gln") : t.text("batch_glns")));														
				log("");
			}

			// Eingabedatei für Eingabedatei einlesen
			Set<String> fallids = new HashSet<>();
			Summary summary = new Summary();
			for (File f : inputfiles) {
				if (!f.isFile()) continue;
				// Single-element arrays act as mutable counters that the lambda below can change.
				final int[] duplicate = {0};
				final int[] error = {0};
				// The length of the "name... " prefix, used later to pad the timing column.
				int filenameLen = (f.getName() + "... ").length();
				FileFormat fmt = FileFormat.detect(f); 
				// Second pass: side-data files were already consumed in the first pass.
				if (fmt == FileFormat.OPERATEURE || fmt == FileFormat.SDEP_ZH) continue;
				log_(f.getName() + "... ");
				long start_file = System.currentTimeMillis();
				int[] cnt = {0};

				FalldatenReader reader = new FalldatenReader(f, fmt, config.bereich, out, fall -> {
					if (!config.suppressFallidCheck) {
						// The key is burnr and fallid joined by "_", e.g. "123_456".
						String fallid = fall.burnr + "_" + fall.fallid;
						// At most 25 duplicates are reported per file, followed by a single "...";
						// the ID is still added to the set every time.
						if (fallids.contains(fallid) && duplicate[0] < 25) {
							if (duplicate[0] == 0) { log(""); }
							log(String.format(t.text("batch_fallid_doppelt"), fallid));
							duplicate[0]++;
							if (duplicate[0] == 25) {
								log("...");
							}
						}
						fallids.add(fallid);
					}
					cnt[0]++;
					// Cases are enriched with operateur and ZH data before grouping, so both
					// readers must be filled by the first pass.
					opreader.augmentFall(fall);
					zhreader.augmentFall(fall);
					Fall groupedFall = new Fall();
					groupedFall.fall = fall;
					if (!kanton.isEmpty()) groupedFall.fall.wohnkanton = kanton;
					// Cases rejected by the filter are counted in cnt but are neither grouped,
					// summarised nor written.
					if (grouper.filterFall(fall)) {
						try {
							groupedFall.output = grouper.group(fall);
							summary.addFall(config.bereich, groupedFall);
							writer.writeFall(groupedFall);
						} catch (Exception e) {
							// A failing case is logged and counted, and the file keeps processing.
							// The first error starts a new line because the progress line is still
							// open.
							if (error[0] == 0) { log(""); }
							log(String.format(t.text("batch_fehler_in_fall"), fall.burnr + "_" + fall.fallid), e);
							error[0]++;
						}
					}
					// A "+" progress mark is printed after every 25000 cases.
					if (cnt[0] % 25000 == 0) {
						log_("+");
					}
				});
				// Pads to column 55, counting the progress marks. For "a.csv" (prefix length 9)
				// with 60000 cases, there are 2 marks and 55-9-2 = 44 spaces.
				for (int i = 0; i < (55 - filenameLen - cnt[0] / 25000); i++)
					log_(" ");
				long end_file = System.currentTimeMillis();
				if (error[0] == 0) {
					log(String.format("%7dms %8d " + t.text("batch_faelle"), (end_file - start_file), cnt[0]));
				} else {
					log(String.format("%7dms %8d " + t.text("batch_faelle") + ", %d " + t.text("batch_fehler"), (end_file - start_file), cnt[0], error[0]));
				}

			}
			log("");
			
			// Ausgabe Summary Leistungsgruppenverteilung
			
			log(t.text("batch_splg_verteilung"));
			// Sorted by the count in the first column, highest first; the second column comes from
			// getSPLGDistribution, with 0 where a group is missing there.
			List<Entry<String, Integer>> distList = new ArrayList<>(summary.getSPLGDistributionAll().entrySet());
			Map<String, Integer> splgDistributionStat = summary.getSPLGDistribution();
			Collections.sort(distList, (lg1, lg2) -> Integer.compare(lg2.getValue(), lg1.getValue()));
			for (Entry<String, Integer> e : distList) {
				log(String.format("%-12s %7d        %7d", e.getKey(), e.getValue(), splgDistributionStat.getOrDefault(e.getKey(), 0)));					
			}
			log("");
			
			// Querverteilung
			
			List<Entry<String, Integer>> querDistList = new ArrayList<>(summary.getQUERDistributionAll().entrySet());
			// The cross-distribution section is printed only when it has entries.
			if (querDistList.size() > 0) {
				log(t.text("batch_quer_verteilung"));
				Map<String, Integer> querDistributionStat = summary.getQUERDistribution();
				Collections.sort(querDistList, (lg1, lg2) -> Integer.compare(lg2.getValue(), lg1.getValue()));
				for (Entry<String, Integer> e : querDistList) {
					log(String.format("%-12s %7d        %7d", e.getKey(), e.getValue(), querDistributionStat.getOrDefault(e.getKey(), 0)));					
				}
				log("");
			}
			
			// Einzelne Kliniken / Standorte
			
			log(summary.getSpitaeler().size() + " " + (summary.getSpitaeler().size() == 1 ? t.text("batch_klinik") : t.text("batch_kliniken")) 
					+ " " + t.text("batch_mit") + " " + summary.getStandorte().size() + " " + (summary.getStandorte().size() == 1 ? t.text("batch_standort") : t.text("batch_standorte")) + ".");
			log(String.format(t.text("batch_faelle_davon_abgeschlossene_stationaere"), summary.getTotalPatients(), summary.getPatients()));
			log("");

			// Ausgabe der Resultate
			writer.write(summary);

		} finally {
			// Runs even when grouping throws, so every startProcessing above is matched.
			cb.finishProcessing();
		}
		
		log("");
		log(t.text("batch_splg_grouper_erfolgreich_beendet"));
		log("");
		long end = System.currentTimeMillis();
		log(t.text("batch_zeit") + ": " + (end-start)/1000 + "s ");
	}


	/**
	 * Value flags consume the next argument. If such a flag comes last, i is not advanced and the
	 * flag text itself becomes the value, e.g. a trailing "--def" sets defversion to "--def".
	 */
	private void checkArgs(Config config, String[] args) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equalsIgnoreCase("--gaf"))
				config.includeGAF = true;
			else if (arg.equalsIgnoreCase("--verbose"))
				config.includeVerboseGAF = true;
			else if (arg.equalsIgnoreCase("--splg"))
				config.includeSPLG = true;
			else if (arg.equalsIgnoreCase("--mfz"))
				config.includeMFZSpital = true;
			else if (arg.equalsIgnoreCase("--mfzo"))
				config.includeMFZOp = true;
			else if (arg.equalsIgnoreCase("--indir"))
				config.indir = new File(args[i < args.length - 1 ? ++i : i]);
			else if (arg.equalsIgnoreCase("--infile"))
				config.infile = new File(args[i < args.length - 1 ? ++i : i]);
			else if (arg.equalsIgnoreCase("--outdir"))
				config.outdir = new File(args[i < args.length - 1 ? ++i : i]);
			else if (arg.equalsIgnoreCase("--libdir"))
				config.libdir = new File(args[i < args.length - 1 ? ++i : i]);
			else if (arg.equalsIgnoreCase("--def"))
				config.defversion =args[i < args.length - 1 ? ++i : i];
			else if (arg.equalsIgnoreCase("--kanton"))
				config.wohnkanton = args[i < args.length - 1 ? ++i : i];
			else if (arg.equalsIgnoreCase("--akut")) {
				config.bereich = Bereich.Akutsomatik;
			} else if (arg.equalsIgnoreCase("--reha")) {
				config.bereich = Bereich.Rehabilitation;
			} else if (arg.equalsIgnoreCase("--psy")) {
				config.bereich = Bereich.Psychiatrie;	
			} else if (arg.equalsIgnoreCase("--de")) {
				setLanguage("de");
			} else if (arg.equalsIgnoreCase("--fr")) {
				setLanguage("fr");	
			} else if (arg.equalsIgnoreCase("--en")) {
				setLanguage("en");	
			} else if (arg.equalsIgnoreCase("--suppress-fallid-check")) {
				config.suppressFallidCheck = true;
			} else
				config.additionalInputFiles.add(new File(arg));
		}
	}

	/**
	 * Every message goes both to the log file and to out; a failure on out is recorded only in the
	 * log file.
	 */
	private void log(String msg) {
		Log.log(msg);
		try {
			out.append(msg);
		} catch (IOException e) {
			Log.log("Logging failed", e);
		}
	}
	/**
	 * The underscore variant is used where the same line continues, e.g. a file name followed by
	 * its counts.
	 */
	private void log_(String msg) {
		Log.log_(msg);
		try {
			out.append_(msg);
		} catch (IOException e) {
			Log.log("Logging failed", e);
		}
	}

	/**
	 * The stack trace goes only to the log file; out gets just the message.
	 */
	private void log(String msg, Throwable e) {
		Log.log(msg, e);
		try {
			out.append(msg);
		} catch (IOException e2) {
			Log.log("Logging failed", e2);
		}
	}

	/**
	 * BP is added first and skipped in the sorted loop, so it appears exactly once, at the top.
	 * Each entry ends with ";".
	 */
	public static List<String> getLGs(SplgDefinition def) {
		List<String> lgs = new ArrayList<>();
		// BP muss zuoberst stehen
		lgs.add("BP;");

		for (SPLG lg : def.getSortedSPLGs()) {
			if (lg.display.equals("BP")) continue;
			lgs.add(lg.display + ";");
		}
		return lgs;
	}

	public static List<String> getMFZSs(SplgDefinition def) {
		List<String> mfz = new ArrayList<>();
		
		for (SPLG lg : def.getSortedSPLGs()) {
			if (lg.mfz_spital == 0) continue;
			// A factor of 1 leaves the value empty, while other factors are appended, e.g. 3 gives
			// "X;3".
			mfz.add(lg.display + ";" + (lg.mfz_spital == 1 ? "" : lg.mfz_spital));
		}
		return mfz;
	}

	public static List<String> getMFZOs(SplgDefinition def) {
		List<String> mfz = new ArrayList<>();
		
		for (SPLG lg : def.getSortedSPLGs()) {
			if (lg.mfz_operateur == 0) continue;
			// Same format as getMFZSs, but based on the operateur factor.
			mfz.add(lg.display + ";" + (lg.mfz_operateur == 1 ? "" : lg.mfz_operateur));
		}
		return mfz;
	}
	
	public void setLanguage(String languageCountry) {
		// Replaces the texts used from then on; checkArgs calls this for --de, --fr and --en.
		t = Texts.get(languageCountry);
	}

	public static void main(String[] args) throws Exception {
		// The banner goes out before construction, so it appears even if the configuration or init
		// fails.
		out.append("SPLG grouper ...");
		SPLGBatchGrouper grouper = new SPLGBatchGrouper(args);
		grouper.run();
	}
}
