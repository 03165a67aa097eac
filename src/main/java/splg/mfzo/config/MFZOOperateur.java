/*
 * Holds one operator, by GLN, with registry titles, extra titles given as overrides, and a
 * per-SPLG history, and converts it to and from JSON. hasTitle merges overrides and qualifications
 * for the year-based checks in the config. getSPLG and getOverride create missing entries on first
 * access. toJSON writes nested blocks whose indentation the caller passes in.
 */
package splg.mfzo.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import splg.util.json.JsonObject;

public class MFZOOperateur {
    public String gln;
    public String name;
    /**
     * Insertion order is kept, so titles are written in the order they were read or taken from the
     * registry.
     */
    public Map<String,MFZOQualification> qualifications = new LinkedHashMap<>();
    public Map<String,MFZOOverride> overrides = new TreeMap<>();        // Zusatztitel
    public Map<String,MFZOSPLG> splgs = new TreeMap<>();                // Historie der SPLG-Anerkennung


    public MFZOOperateur(String gln) {
        this.gln = gln;
    }

    /**
     * Creates and stores an empty entry on first request, so it never returns null.
     */
    public MFZOSPLG getSPLG(String splg) {
        if (!splgs.containsKey(splg)) {
            splgs.put(splg, new MFZOSPLG(gln,splg));
        }
        return splgs.get(splg);
    }

    /**
     * Only a new title is created, with the given year for both constructor values; an existing
     * override is returned unchanged and the year is ignored.
     */
    public MFZOOverride getOverride(String title, int year) {
        if (!overrides.containsKey(title)) {
            overrides.put(title,new MFZOOverride(title,year,year));
        }
        return overrides.get(title);
    }

    public boolean hasTitle(String title, int year) {
        // Either source being valid for the year is enough.
        if (overrides.containsKey(title) && overrides.get(title).isValid(year)) return true;
        if (qualifications.containsKey(title) && qualifications.get(title).isValid(year)) return true;
        return false;
    }

    public static MFZOOperateur fromJSON(String gln, JsonObject json) {
        MFZOOperateur operateur = new MFZOOperateur(gln);
        // A missing name becomes "", so a loaded operator always writes a name.
        operateur.name = json.entries.containsKey("name") ? json.entries.get("name").asString().value : "";

        // Absent sections leave the matching map empty.
        if (json.entries.containsKey("qualifications")) {
            JsonObject o = json.entries.get("qualifications").asObject();
            for(String title : o.entries.keySet()) {
                operateur.qualifications.put(title,MFZOQualification.fromJSON(title,o.entries.get(title).asObject()));
            }
        }

        if (json.entries.containsKey("overrides")) {
            JsonObject o = json.entries.get("overrides").asObject();
            for(String title : o.entries.keySet()) {
                operateur.overrides.put(title,MFZOOverride.fromJSON(title, o.entries.get(title).asObject()));
            }
        }

        if (json.entries.containsKey("splg")) {
            JsonObject o = json.entries.get("splg").asObject();
            for(String splg : o.entries.keySet()) {
                operateur.splgs.put(splg,MFZOSPLG.fromJSON(gln,splg,o.entries.get(splg).asObject()));
            }
        }

        return operateur;
    }

    /**
     * indent goes before the opening brace and indent2 before each member. indent2 needs at least
     * two characters, because the closing brace uses indent2 without its first two.
     */
    public String toJSON(String indent, String indent2) {
        StringBuilder builder = new StringBuilder();

        builder.append(indent); builder.append("{\n");

        // name is null only for an operator built without registry data, and is then left out.
        if (name != null) {
            builder.append(indent2); builder.append("\"name\": \""); builder.append(name); builder.append("\",\n");
        }

        if (!qualifications.isEmpty()) {
            builder.append(indent2); builder.append("\"qualifications\": {\n");
            for (String title : qualifications.keySet()) {
                builder.append(indent2); builder.append("  ");
                builder.append("\""); builder.append(title); builder.append("\": ");
                builder.append(qualifications.get(title).toJSON(""));
                builder.append(",\n");
            }
            // Removes the trailing ",\n" after the last title; this block is only written when the
            // map is non-empty.
            builder.setLength(builder.length() - 2);
            builder.append("\n");
            builder.append(indent2); builder.append("},\n");
        }

        if (!overrides.isEmpty()) {
            builder.append(indent2); builder.append("\"overrides\": {\n");
            for(String title : overrides.keySet()) {
                builder.append(indent2); builder.append("  ");
                builder.append("\""); builder.append(title); builder.append("\": ");
                builder.append(overrides.get(title).toJSON(""));
                builder.append(",\n");
            }
            builder.setLength(builder.length() - 2);
            builder.append("\n");
            builder.append(indent2); builder.append("},\n");
        }

        // The splg block is always written, even when empty, and is the last member, so it ends
        // without a comma.
        builder.append(indent2); builder.append("\"splg\": {\n");
        for(String splg : splgs.keySet()) {
            builder.append(indent2); builder.append("  ");
            builder.append("\""); builder.append(splg); builder.append("\": ");
            // Each SPLG's members get two more spaces than its key.
            builder.append(splgs.get(splg).toJSON("",indent2 + "  "));
            builder.append(",\n");
        }
        if (!splgs.isEmpty()) {
            builder.setLength(builder.length() - 2);
            builder.append("\n");
        }
        builder.append(indent2); builder.append("}\n");

        builder.append(indent2.substring(2)); builder.append("}");
        return builder.toString();
    }
}
