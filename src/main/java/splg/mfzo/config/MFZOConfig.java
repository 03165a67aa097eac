/*
 * Holds the operators, keyed by GLN, and the rule sets, keyed by the year from which they apply,
 * as one configuration that is read from and written back to a single JSON file. load caches the
 * parsed file in a static instance, reload drops that cache, and save writes whichever instance it
 * is called on. The listing, training and "known" checks read each operator's per-SPLG, per-year
 * entries. isQualified and getOperateur with a Medreg fill in missing operators from that registry
 * and keep them in the map.
 */
package splg.mfzo.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import splg.medreg.Medreg;
import splg.medreg.MedregPerson;
import splg.medreg.MedregQualification;
import splg.util.json.JsonObject;
import splg.util.json.JsonParser;

public class MFZOConfig {
    /**
     * TreeMap keeps GLNs sorted, so toJSON writes operators in key order.
     */
    public Map<String,MFZOOperateur> operateure = new TreeMap<>();      // Operateure: GLN -> Operateur
    /**
     * Sorted by year, so toJSON writes rule sets in ascending order; getRule only looks up exact
     * year keys.
     */
    public Map<Integer,MFZORules> rules = new TreeMap<>();              // Regelwerk (Jahreszahl gültig ab)
    /**
     * Filled by load and cleared by reload; createNew and fromJSON never touch it.
     */
    private static MFZOConfig instance;


// ---- Erzeugen und Laden ----
    public static MFZOConfig createNew() {
        return new MFZOConfig();
    }

    public static synchronized MFZOConfig load() throws IOException {
        // With no file, each call returns a separate new empty config and nothing is cached.
        if (!getFile().exists()) return new MFZOConfig();
        if (instance == null) {
            instance = MFZOConfig.fromJSON(getFile());
        }
        return instance;
    }

    public static synchronized MFZOConfig reload() throws IOException {
        // Clearing the cache first forces load to parse the file again.
        instance = null;
        return load();
    }

    public void save() throws IOException {
        // Overwrites the whole file chosen by getFile at call time with UTF-8 text.
        try(Writer wr = new OutputStreamWriter(new FileOutputStream(getFile()), StandardCharsets.UTF_8)) {
            wr.write(toJSON());
        }
    }


// ---- abgefragte Daten ----
    public boolean isOperateureAvailable() {
        return !operateure.isEmpty();
    }

    public boolean isRulesAvailable() {
        return !rules.isEmpty();
    }


// ---- Zugriff auf globale Daten ----
    public MFZOOperateur getOperateur(String gln, Medreg medreg) {
        // For an unknown GLN a new operator is built from the Medreg person, or left without name
        // and titles if the registry has no such person. It is stored, so later calls and save see
        // it.
        if (!operateure.containsKey(gln)) {
            MFZOOperateur operateur = new MFZOOperateur(gln);
            MedregPerson mp = medreg.getPerson(gln);
            if (mp != null) {
                operateur.name = mp.name;
                for(MedregQualification q : mp.qualifications) {
                    // Keyed by title, so a repeated title keeps the last registry entry but its
                    // first position.
                    operateur.qualifications.put(
                            q.title,
                            new MFZOQualification(q.title,q.year,q.country,q.date)
                    );
                }
            }
            operateure.put(gln,operateur);
        }
        return operateure.get(gln);
    }

    /**
     * Plain lookup with no registry fallback; returns null for an unknown GLN.
     */
    public MFZOOperateur getOperateur(String gln) {
        return operateure.get(gln);
    }

    public MFZORule getRule(String splg, int year) {
        // sucht das jüngste Regelwerk bis zum Jahr, das eine Regel für das SPLG enthält
        while (!rules.containsKey(year) || !rules.get(year).rules.containsKey(splg)) {
            // The walk stops at 2017 at the latest, even without a match.
            if (year <= 2017) break;
            year--;
        }
        // After that stop the year may have no set, or a set without this SPLG; both give null.
        return rules.containsKey(year) ? rules.get(year).rules.get(splg) : null;
    }

    public boolean isQualified(String gln, String splg, int year, Medreg medreg) {
        // Adds an unknown GLN to operateure as a side effect.
        MFZOOperateur operateur = getOperateur(gln,medreg);
        if (operateur == null) return false;
        MFZORule rule = getRule(splg,year);
        // No rule for the SPLG up to that year means no requirement.
        if (rule == null) return true;
        // Conditions are alternatives, and all titles of one condition must be held in that year,
        // through overrides or registry titles. An empty condition list yields false; a condition
        // without titles yields true.
        for(MFZORuleCondition condition : rule.conditions) {
            boolean qualified = true;
            for(String title : condition.requiredTitles) {
                if (!operateur.hasTitle(title,year)) {
                    qualified = false;
                    break;
                }
            }
            if (qualified) return true;
        }
        return false;
    }

    /**
     * True only when that year's entry exists with the listed flag set.
     */
    public boolean isZugelassen(String gln, String splg, int year) {
        MFZOOperateur operateur = operateure.get(gln);
        if (operateur == null) return false;
        MFZOSPLG s = operateur.splgs.get(splg);
        if (s == null) return false;
        MFZOInfos i = s.infos.get(year);
        if (i == null) return false;
        return i.listed;
    }

    public boolean isKnown(String gln, String splg, int year) {
        MFZOOperateur operateur = operateure.get(gln);
        if (operateur == null) return false;
        MFZOSPLG s = operateur.splgs.get(splg);
        if (s == null) return false;
        MFZOInfos i = s.infos.get(year);
        // The year itself needs an entry with neither RESET nor TRAIN.
        if (i == null || i.RESET || i.TRAIN) return false;
        // frag die letzten Jahre ab
        MFZOInfos iy = s.infos.get(year - 1);
        if (iy != null && (iy.RESET || iy.TRAIN)) return false;
        iy = s.infos.get(year - 2);
        if (iy != null && (iy.RESET || iy.TRAIN)) return false;
        // bekannt nur mit Eintrag von vor zwei Jahren
        if (iy == null) return false;
        return true;
    }

    public boolean isTrain(String gln, String splg, int year) {
        MFZOOperateur operateur = operateure.get(gln);
        if (operateur == null) return false;
        MFZOSPLG s = operateur.splgs.get(splg);
        if (s == null) return false;
        MFZOInfos i = s.infos.get(year);
        if (i == null) return false;
        return i.TRAIN;
    }


// ---- JSON-Unterstützung ----
    public static File getFile() throws IOException {
        // A file under 4_lib/Akut wins if it exists. Otherwise 14_MFZO in the working directory is
        // used, or else ../14_MFZO, without checking that the latter exists.
        File file = new File("4_lib/Akut/MFZO_Config.json");
        if (file.exists()) return file;

        file = new File("14_MFZO");
        if (! file.exists()) {
            file = new File("../14_MFZO");
        }
        return new File(file, "MFZO_Config.json");
    }


    public static MFZOConfig fromJSON(File input) throws IOException {
        try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(input),StandardCharsets.UTF_8))) {
            return fromJSON(new JsonParser(br).parseObject());
        }
    }

    public static MFZOConfig fromJSON(JsonObject json) {
        MFZOConfig config = new MFZOConfig();

        // Rejects any document whose id is missing or differs from "mfzo-config"; version is not
        // read.
        if (json.entries.get("id") == null || !json.entries.get("id").asString().value.equals("mfzo-config")) {
            throw new RuntimeException("Invalid mfzo-config format");
        }

        JsonObject o = json.entries.get("operateure").asObject();
        for(String gln : o.entries.keySet()) {
            config.operateure.put(gln,MFZOOperateur.fromJSON(gln,o.entries.get(gln).asObject()));
        }

        o = json.entries.get("rules").asObject();
        // Year keys must be decimal integers, or Integer.parseInt throws NumberFormatException.
        for(String year : o.entries.keySet()) {
            config.rules.put(Integer.parseInt(year),MFZORules.fromJSON(Integer.parseInt(year),o.entries.get(year).asObject()));
        }

        return config;
    }

    public String toJSON() {
        StringBuilder builder = new StringBuilder();

        builder.append("{\n");
        builder.append("  \"id\": \"mfzo-config\",\n");
        builder.append("  \"version\": \"1\",\n");

        builder.append("  \"operateure\": {\n");
        for(String gln : operateure.keySet()) {
            builder.append("    \""); builder.append(gln); builder.append("\": ");
            builder.append(operateure.get(gln).toJSON("","      "));
            builder.append(",\n");
        }
        if (!operateure.isEmpty()) {
            // Drops the last ",\n" so the final entry has no trailing comma; skipped for an empty
            // map, where there is no comma to remove.
            builder.setLength(builder.length() - 2);
            builder.append("\n");
        }
        builder.append("  },\n");

        builder.append("  \"rules\": {\n");
        for(int year : rules.keySet()) {
            builder.append("    \""); builder.append(year); builder.append("\": ");
            // Passes "" before the opening brace and six spaces before each member.
            builder.append(rules.get(year).toJSON("","      "));
            builder.append(",\n");
        }
        if (!rules.isEmpty()) {
            builder.setLength(builder.length() - 2);
            builder.append("\n");
        }
        builder.append("  }\n");

        builder.append("}\n");

        return builder.toString();
    }
}
