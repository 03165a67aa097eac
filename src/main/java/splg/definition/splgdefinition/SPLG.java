package splg.definition.splgdefinition;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import splg.util.json.JsonList;
import splg.util.json.JsonObject;
import splg.util.json.JsonUtil;
import splg.util.json.JsonValue;

/**
 * Code category with a tag for unique naming, filtering
 * information and acceptance rules.
 *
 */
public class SPLG {

    public SPLB splb;           // parent

    // name of the code category (used for hierarchy etc)
    public String name;
    
    // name for display
    public String display;

    // display order
    public int sort;

    // rule priority: lower value means higher priority
    public int priority;
    
	// MFZS flag
    public int mfz_spital;
    
	// MFZO flag
    public int mfz_operateur;
    
	// minimum age in years
    public int min_alter;
    
	// maximum age in years
    public int max_alter;
    
    // load with ICD only
    public boolean icd_only;
    
    // SPLGs for Quer patients
    public boolean quer;
    
    // AVS flag
    public boolean avs;
    
    // German label for this code category
    public String labelDE;
    
    // German notes for this code category
    public String notesDE;

    // Height of German label
    public int heightDE;
    
    // French label for this code category
    public String labelFR;
    
    // French notes for this code category
    public String notesFR;

    // Height of French label
    public int heightFR;
    
    // valid from date in MMDD format
    public String validFrom;
    
    // valid to date in MMDD format
    public String validTo;
    
    // Codes to be excluded
    public Set<String> excludes = new TreeSet<>();
    

    // Rules for dispatch onto code categories (SPLG)
    // Key is rule name
    public Map<String,Rule> rules = new TreeMap<>();
	
    /**
     * Lookup a rule by its name
     */
    public Rule getRule(String name) {
        // Scans the values and compares each rule's own name, not the map key. Returns the first
        // match in key order, or null.
        for (Rule rule : rules.values()) {
            if (rule.name.equals(name)) return rule;
        }
        return null;
    }

    /**
     * String representation of a SPLG
     */
    @Override
	public String toString() {
		// Pads name with spaces to at least 10 characters before labelDE. For example, "AB" gets 8
		// spaces. A name of 10 or more characters is followed directly by the label.
		StringBuilder sb = new StringBuilder(name);
		while (sb.length()<10) sb.append(' ');
		sb.append(labelDE);
		return sb.toString();
	}

    /**
     * Restore a SPLG from its JSON representation
     */
	public static SPLG fromJSON(JsonObject json, SPLB splb) {
        SPLG splg = new SPLG();
        splg.splb = splb;
        splg.name = json.getString("name");
        // Defaults to name; toJSON omits display when it equals name.
        splg.display = json.getString("display", splg.name);
        // A missing sort or priority becomes 999. With lower values first, such a category comes
        // after all with smaller values.
        splg.sort = json.getInt("sort", 999);
        splg.priority = json.getInt("priority", 999);
        // toJSON writes mfzs and mfzo only when above 0, so a 0 or negative value reloads as 0.
        splg.mfz_spital = json.getInt("mfzs", 0);
        splg.mfz_operateur = json.getInt("mfzo", 0);
        splg.icd_only = json.getBoolean("icd_only", false);
        splg.quer = json.getBoolean("quer", false);
        // -1 marks an age bound as unset; toJSON omits it only for -1.
        splg.min_alter = json.getInt("min_alter", -1);
        splg.max_alter = json.getInt("max_alter", -1);
        splg.labelDE = json.getString("label_de");
        splg.labelFR = json.getString("label_fr");
        // toJSON calls isEmpty on both notes, so they must not be null when saving.
        splg.notesDE = json.getString("notes_de");
        splg.notesFR = json.getString("notes_fr");
        splg.heightDE = json.getInt("height_de", -1);
        splg.heightFR = json.getInt("height_fr", -1);
        // The MMDD defaults 0101 to 1231 span the whole year; toJSON omits either bound when it
        // equals its default.
        splg.validFrom = json.getString("valid_from", "0101");
        splg.validTo = json.getString("valid_to", "1231");
        splg.avs = json.getBoolean("avs", false);

        // Excludes is optional
        if (json.entries.containsKey("excludes")) {
            JsonList exclude_list = json.entries.get("excludes").asList();
            for (JsonValue jsonValue : exclude_list.elements) {
                String exclude = jsonValue.asString().value;
                // The TreeSet drops duplicate excludes and writes them back in sorted order.
                splg.excludes.add(exclude);
            }
        }

        // Unlike excludes, "rules" is read without a presence check, so every category entry must
        // carry it.
        JsonList rule_list = json.entries.get("rules").asList();

        for (JsonValue rule_value : rule_list.elements) {
            Rule rule = Rule.fromJSON(rule_value.asObject(),splg);
            // Rules are keyed by name, so a later rule with the same name replaces the earlier
            // one.
            splg.rules.put(rule.name, rule);
        }
        return splg;
	}

    /**
     * Writes one object at four-space indent and ends it with ",\n", which the writer of the
     * enclosing list trims from the last entry. Every property line also ends in ",\n"; only
     * "rules", written last, has none.
     */
    public void toJSON(StringBuilder sb) {
        sb.append("    ");
        sb.append("{"+"\n");

        sb.append("    ");
        sb.append(JsonUtil.kv("name",name)+",\n");
        // display is written only when it differs from name, and fromJSON defaults it back to
        // name, so both paths give the same value.
        if (!name.equals(display)) {
            sb.append("    ");
            sb.append(JsonUtil.kv("display",display)+",\n");
        }
        sb.append("    ");
        sb.append(JsonUtil.kv("sort",sort)+",\n");

        sb.append("    ");
        sb.append(JsonUtil.kv("label_de",labelDE)+",\n");
        sb.append("    ");
        sb.append(JsonUtil.kv("label_fr",labelFR)+",\n");

        sb.append("    ");
        sb.append(JsonUtil.kv("priority",priority)+",\n");

        if (mfz_spital>0) {
            sb.append("    ");
            sb.append(JsonUtil.kv("mfzs",mfz_spital)+",\n");
        }
        if (mfz_operateur>0) {
            sb.append("    ");
            sb.append(JsonUtil.kv("mfzo",mfz_operateur)+",\n");
        }
        if (min_alter!=-1) {
            sb.append("    ");
            sb.append(JsonUtil.kv("min_alter",min_alter)+",\n");
        }
        if (max_alter!=-1) {
            sb.append("    ");
            sb.append(JsonUtil.kv("max_alter",max_alter)+",\n");
        }
        if (icd_only) {
            sb.append("    ");
            sb.append(JsonUtil.kv("icd_only",icd_only)+",\n");
        }
        if (quer) {
            sb.append("    ");
            sb.append(JsonUtil.kv("quer",quer)+",\n");
        }
        if (avs) {
            sb.append("    ");
            sb.append(JsonUtil.kv("avs",avs)+",\n");
        }
        if (!notesDE.isEmpty()) {
            sb.append("    ");
            sb.append(JsonUtil.kv("notes_de",notesDE)+",\n");
        }
        if (!notesFR.isEmpty()) {
            sb.append("    ");
            sb.append(JsonUtil.kv("notes_fr",notesFR)+",\n");
        }
        if (heightDE!=-1) {
            sb.append("    ");
            sb.append(JsonUtil.kv("height_de",heightDE)+",\n");
        }
        if (heightFR!=-1) {
            sb.append("    ");
            sb.append(JsonUtil.kv("height_fr",heightFR)+",\n");
        }
        if (!"0101".equals(validFrom)) {
            sb.append("    ");
            sb.append(JsonUtil.kv("valid_from",validFrom)+",\n");
        }
        if (!"1231".equals(validTo)) {
            sb.append("    ");
            sb.append(JsonUtil.kv("valid_to",validTo)+",\n");
        }

        if (!excludes.isEmpty()) {
            sb.append("    ");
            sb.append("\"excludes\": [\n");
            for (String exclude : excludes) {
                sb.append("      ");
                sb.append("\""+exclude+"\""+",\n");
            }
            // Cuts the ",\n" after the last exclude, so the array ends without a trailing comma.
            sb.setLength(sb.length()-2);
            sb.append("\n");
            sb.append("    ");
            sb.append("]"+",\n");
        }

        sb.append("    ");
        sb.append("\"rules\": [\n");
        // Relies on each rule's output ending in ",\n", which is then cut from the last one.
        for (Rule rule : rules.values()) {
            rule.toJSON(sb);
        }
        // With no rules, cutting two characters would eat into the opening "[\n".
        if (!rules.isEmpty()) {
            sb.setLength(sb.length()-2);
            sb.append("\n");
        }
        sb.append("    ");
        sb.append("]"+"\n");

        sb.append("    ");
        sb.append("}"+",\n");
    }
}
