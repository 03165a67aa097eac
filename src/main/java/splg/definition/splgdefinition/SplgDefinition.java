package splg.definition.splgdefinition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import splg.definition.splgcatalog.CatalogType;
import splg.definition.utils.DefinitionYears;
import splg.util.json.JsonList;
import splg.util.json.JsonObject;
import splg.util.json.JsonParser;
import splg.util.json.JsonUtil;
import splg.util.json.JsonValue;

/**
 * SPLG definition with corresponding history.
 */
public class SplgDefinition {

    public static DateFormat DATEFMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    // SPLG definition data - version, parent, and description
    public String defVersion;
    public String baseVersion;
    public int icdYear;
    public int chopYear;
    public int adYear;
    public String changeDescription;
    public Date opened;
    public Date closed;
    public boolean readonly;
    public String descriptionDE;
    public String descriptionFR;

	// Code groupings
    public Map<String,SPLB> splbs = new TreeMap<>();
    
    // Code categories (SPLG), maintained cross code grouping
    public Map<String,SPLG> splgs = new TreeMap<>();
    
    // ctor
    public SplgDefinition() {
    }
    
    // ctor
    public SplgDefinition(String defVersion) {
        // Only the version is set; splbs and splgs start empty, and update() must follow once
        // splbs is filled.
        this.defVersion = defVersion;
    }

    /**
     * Maintain the categories map, must be called
     * after creation, except for load/fromJSON
     */
    public void update() {
        // Rebuilt from scratch from all SPLBs. If two SPLBs hold a category of the same name, the
        // one from the later SPLB key wins.
        splgs.clear();
        for (SPLB splb : splbs.values()) {
                for (SPLG splg : splb.splgs.values()) {
                        splgs.put(splg.name, splg);
                }
        }
    }
    
    /**
     * Lookup of SPLG (category)
     */
    public SPLG getSPLG(String name) {
        // A TreeMap with natural ordering throws on a null key, so null is answered here.
        if (name==null) return null;
        return splgs.get(name);
    }

    /**
     * Make code categories available via handy access method.
     */
    public List<SPLG> getAllSPLGs() {
        // A fresh list, so callers may sort it without touching the map.
        return new ArrayList<>(splgs.values());
    }

    /**
     * Return list of SPLGs sorted for display order.
     */
    public List<SPLG> getSortedSPLGs() {

        // Sort by sort
        List<SPLG> splgs = getAllSPLGs();
        // Collections.sort is stable, so categories with equal sort stay in name order.
        Collections.sort(splgs, Comparator.comparingInt(a->a.sort));
        return splgs;
    }

    /**
     * Return list of SPLGs prioritized for rule dispatching.
     */
    public List<SPLG> getPrioritizedSPLGs() {

        // All categories prioritized
        List<SPLG> splgs = getAllSPLGs();
        // Ascending, so the lowest priority value, meaning the highest priority, comes first. Ties
        // stay in name order.
        Collections.sort(splgs, Comparator.comparingInt(a->a.priority));
        return splgs;
    }

    /**
     * Return list of SPLGnames sorted for display order.
     */
    public List<String> getSPLGNames() {

        // Fill result list in display order...
        List<String> splgnames = new ArrayList<>();

        // Add BP
        splgnames.add("BP");

        // For sorted category list
        for (SPLG splg : getSortedSPLGs()) {

            // Skip BP (already added)
            if (splg.display.equals("BP")) continue;
            // Add to item list
            splgnames.add(splg.display);
        }
        return splgnames;
    }

    /**
     * Return code map accepted for a certain category and Y category.
     */
    public Map<String,List<Code>> getCodeMap(String catname, CatalogType catalogType) {

        // Map to return as result
        Map<String,List<Code>> map = new HashMap<>();

        // Add codes to map
        collectCodes(map, getSPLG(catname), catalogType);
        // A Y-prefixed category's codes merge into the same lists as its base category's. If it is
        // absent, getSPLG returns null and collectCodes skips it.
        collectCodes(map, getSPLG("Y"+catname), catalogType);

        // Return map
        return map;
    }

    /**
     * Return code map accepted for all categories and Y categories.
     */
    public Map<String,List<Code>> getAllCodesMap(CatalogType catalogType) {

        // Map to return as result
        Map<String,List<Code>> map = new HashMap<>();

        // Get the SPLGs
        for (SPLG splg : getAllSPLGs()) {

            // A Y category is collected with its base category
            if (splg.name.startsWith("Y") && getSPLG(splg.name.substring(1)) != null) continue;

            // Get the codes from rules
            collectCodes(map, splg, catalogType);

            // For Y rule
            collectCodes(map, getSPLG("Y"+splg.name), catalogType);
        }
        return map;
    }

    /**
     * Private for use by above methods,
     */
    private void collectCodes(Map<String,List<Code>> map, SPLG splg, CatalogType catalogType) {

        // Check we've actually got a SPLG here
        if (splg==null) return;

        // For all rules...
        for (Rule rule : splg.rules.values()) {

            // For all groups...
            for (Group group : rule.groups.values()) {

                // For all codes...
                for (Code code : group.codes.values()) {

                    // Only codes of the requested catalog type
                    if (code.catalogType !=catalogType) continue;

                    // Check if in map
                    if (!map.containsKey(code.name)) {
                        // One code name can map to several Code objects from different rules,
                        // groups or categories.
                        map.put(code.name,new ArrayList<Code>());
                    }
                    // Add to mapped list
                    map.get(code.name).add(code);
                }
            }
        }
    }

    /**
     * Return list of SPLB (group) labels in the given language.
     */
    public List<String> getSPLBLabels(String language) {

            // Fill result list...
            List<String> splbnames = new ArrayList<>();

            // For all groups
            for (SPLB splb : splbs.values()) {

                // Add either DE/FR
                if (language.equals("fr")) {
                    // Only exactly "fr" selects French; any other value, including "FR", yields
                    // German.
                    splbnames.add(splb.labelFR);
                }
                else {
                    splbnames.add(splb.labelDE);
                }
            }
            return splbnames;
    }

    /**
     * String representation of a SPLGdefinition
     */
	@Override
	public String toString() {
		return defVersion;
	}

    /**
     * Derive year part from defVersion
     */
    public int getYear() {
        // Takes the first four characters of defVersion as the year. It throws if defVersion is
        // shorter or those characters are not digits.
        return Integer.parseInt(defVersion.substring(0, 4));
    }

    /**
     * Open definition.
     */
    public static SplgDefinition load(File file) throws IOException {

        // Return loaded
        return fromJSON(file);
    }

    /**
     * Save SPLG definition as JSON (GZIPed if not .json).
     */
    public void save(File file) throws IOException {
        // Check for text based files (.json)
        if (file.getName().toLowerCase().endsWith(".json")) {
            // The extension check ignores case. Any other name, including one without an
            // extension, is written GZIP-compressed.
            try (PrintWriter out = new PrintWriter(
                    new OutputStreamWriter(new FileOutputStream(file),StandardCharsets.UTF_8))) {
                out.print(toJSON());
            }
        }
        else {
            try (PrintWriter out = new PrintWriter(
                    new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)),StandardCharsets.UTF_8))) {
                out.print(toJSON());
            }
        }
    }

    /**
     * Restore SPLG definitions from JSON file (GZIPed if
     * not .JSON).
     * 
     * @throws IOException 
     */
    public static SplgDefinition fromJSON(File file) throws IOException {
        // Check for text based or GZIP compressed files
        if (file.getName().toLowerCase().endsWith(".json")) {
            // Uses the same extension rule as save, so a file is read back in the format it was
            // written.
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file),StandardCharsets.UTF_8))) {
                return fromJSON(new JsonParser(in).parseObject());
            }
        }
        else {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new GZIPInputStream(new FileInputStream(file)),StandardCharsets.UTF_8) )) {
                return fromJSON(new JsonParser(in).parseObject());
            }
        }
    }

    /**
     * Date parsing helper, returns null if date is invalid.
     */
    public static Date parsedate(String datestring) {

        Date date;
        try {
            // Uses the shared DATEFMT pattern; a string that fails to parse yields null rather
            // than an exception.
            date = DATEFMT.parse(datestring);
        }
        catch (ParseException e) {
            date = null;
        }
        return date;
    }

    /**
     * Read SPLG definitions from its JSON representation.
     */
	public static SplgDefinition fromJSON(JsonObject json) {

		// Create SPLG definitions to fill...
		SplgDefinition definition = new SplgDefinition();
		
		// Check for "SPLG definition" type
		if (json.entries.get("id") != null && json.entries.get("id").asString().value.equals("splg-definition")) {
            
            // Definition data
            definition.defVersion = json.getString("defversion");
            // Absent baseversion stays null, and toJSON then omits it.
            definition.baseVersion = json.entries.containsKey("baseversion") ? json.getString("baseversion") : null;
            // A year stored in the file wins; otherwise it is derived from defVersion. toJSON
            // always writes all three years, so files saved here never use the fallback.
            definition.icdYear = json.entries.containsKey("icd_year") ?
                        json.getInt("icd_year", 0) : DefinitionYears.getYearICD(definition.defVersion);
            definition.chopYear = json.entries.containsKey("chop_year") ?
                        json.getInt("chop_year", 0) : DefinitionYears.getYearCHOP(definition.defVersion);
            definition.adYear = json.entries.containsKey("ad_year") ?
                        json.getInt("ad_year", 0) : DefinitionYears.getYearAD(definition.defVersion);
            definition.changeDescription = json.getString("change_description");
            // A missing or unparseable date becomes null, and toJSON then leaves it out.
            definition.opened = json.entries.containsKey("opened") ? parsedate(json.getString("opened")) : null;
            definition.closed = json.entries.containsKey("closed") ? parsedate(json.getString("closed")) : null;
            // A file without readonly loads as read-only.
            definition.readonly = json.getBoolean("readonly", true);
            definition.descriptionDE = json.getString("description_de");
            definition.descriptionFR = json.getString("description_fr");

			JsonList splb_list = json.entries.get("splbs").asList();
			
			for (JsonValue splb_value : splb_list.elements) {
				// Each SPLB is given this definition as its parent while being built.
				SPLB splb = SPLB.fromJSON(splb_value.asObject(),definition);
				definition.splbs.put(splb.name, splb);
			}

            // Maintain category mapping
            definition.update();

 			// ...and return it.
			return definition;
		}
		else {
			// Thrown when id is missing or is anything other than "splg-definition".
			throw new RuntimeException("Invalid splg-definition format");
		}
	}

    /**
     * Return the SPLG definitions as JSON.
     */
    public String toJSON() {

        StringBuilder sb = new StringBuilder();
        
        // Start
        sb.append("{"+"\n");

        // Add meta data
        sb.append(JsonUtil.kv("id","splg-definition")+",\n");
        // fromJSON checks only the id, not this version value.
        sb.append(JsonUtil.kv("version","1")+",\n");
        sb.append(JsonUtil.kv("defversion",defVersion)+",\n");
        if (baseVersion !=null)
            sb.append(JsonUtil.kv("baseversion",baseVersion)+",\n");
        sb.append(JsonUtil.kv("icd_year",icdYear)+",\n");
        sb.append(JsonUtil.kv("chop_year",chopYear)+",\n");
        sb.append(JsonUtil.kv("ad_year",adYear)+",\n");
        sb.append(JsonUtil.kv("change_description",changeDescription)+",\n");
        if (opened !=null)
            sb.append(JsonUtil.kv("opened",DATEFMT.format(opened))+",\n");
        if (closed !=null)
            sb.append(JsonUtil.kv("closed",DATEFMT.format(closed))+",\n");
        sb.append(JsonUtil.kv("readonly",readonly)+",\n");
        // Both descriptions must be non-null here, since isEmpty is called on them.
        if (!descriptionDE.isEmpty())
            sb.append(JsonUtil.kv("description_de",descriptionDE)+",\n");
        if (!descriptionFR.isEmpty())
            sb.append(JsonUtil.kv("description_fr",descriptionFR)+",\n");

        // Start SPLB section
        sb.append("\"splbs\": [\n");

        for (SPLB splb : splbs.values()) {
                splb.toJSON(sb);
        }
        if (!splbs.isEmpty()) {
            // Cuts the ",\n" left by the last SPLB. The guard keeps an empty list from losing part
            // of "[\n".
            sb.setLength(sb.length()-2);
            sb.append("\n");
        }

        // End  
        sb.append("]"+"\n");

        // Done
        sb.append("}");
        return sb.toString();
    }
}
