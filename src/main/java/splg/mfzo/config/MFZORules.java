/*
 * Maps each splg key of a JSON object to its MFZORule for one year and writes the map back as a
 * multi-line object. The TreeMap keeps the keys sorted, so output follows key order, not input
 * order.
 */
package splg.mfzo.config;

import java.util.Map;
import java.util.TreeMap;

import splg.util.json.JsonObject;

public class MFZORules {
    public int year;
    public Map<String,MFZORule> rules = new TreeMap<>();


    public MFZORules(int year) {
        this.year = year;
    }

    public static MFZORules fromJSON(int year, JsonObject json) {
        MFZORules rules = new MFZORules(year);
        for(String splg : json.entries.keySet()) {
            rules.rules.put(splg, MFZORule.fromJSON(splg,json.entries.get(splg).asList()));
        }
        return rules;
    }

    public String toJSON(String indent, String indent2) {
        StringBuilder builder = new StringBuilder();
        builder.append(indent); builder.append("{\n");
        for(String splg : rules.keySet()) {
            builder.append(indent2); builder.append("\"");
            builder.append(splg); builder.append("\": ");
            builder.append(rules.get(splg).toJSON(""));
            builder.append(",\n");
        }
        if (!rules.isEmpty()) {
            // Removes the last ",\n" and adds back "\n" so that the final entry has no trailing
            // comma.
            builder.setLength(builder.length() - 2);
            builder.append("\n");
        }
        // indent2 must be at least two characters long or substring throws. The closing brace is
        // indented two characters less than the entries.
        builder.append(indent2.substring(2)); builder.append("}");
        return builder.toString();
    }
}
