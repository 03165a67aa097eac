/*
 * Holds one rule of an SPLG definition: its name, a minimum group count, four flags and its groups
 * keyed by group name. fromJSON builds the rule from a parsed JSON object and creates each Group
 * with a back-reference to this rule. toJSON writes the rule back under the same key names, as an
 * indented object that ends in a comma.
 */
package splg.definition.splgdefinition;

import java.util.Map;
import java.util.TreeMap;

import splg.util.json.JsonObject;
import splg.util.json.JsonUtil;
import splg.util.json.JsonValue;

public class Rule {

    public SPLG splg;
    public String name;
    public int minGroupsRequired;
    public boolean hd;
    public boolean icd_only;
    public boolean needs_chop;
    public boolean stop_splg;
    /**
     * Keyed by group name, so a repeated name keeps only the last group read, and toJSON writes
     * groups in sorted name order rather than input order.
     */
    public Map<String, Group> groups = new TreeMap<>();

    /**
     * Returns null when no group has the given name.
     */
    public Group getGroup(String name) {
        for (Group g : groups.values()) {
            if (g.name.equals(name)) {
                return g;
            }
        }
        return null;
    }

    // Counts the groups that are neither stop nor stop-if-hd groups
    public int getEffectiveGroupCount() {
        int count = 0;
        for (Group g : groups.values()) {
            if (g.stop == false && g.stopIfHD == false) {
                count += 1;
            }
        }
        return count;
    }

    public String toString() {
        return name + " " + minGroupsRequired + (hd ? " hd" : "") + (icd_only ? " icd-only" : "") + (needs_chop ? " needs-chop" : "") + (stop_splg ? " stop-splg" : "");
    }

    public static Rule fromJSON(JsonObject jobj, SPLG splg) {
        Rule r = new Rule();
        r.splg = splg;
        r.name = jobj.getString("name");
        // A missing min_groups_required means 1, and each flag below defaults to false.
        r.minGroupsRequired = jobj.getInt("min_groups_required", 1);
        r.hd = jobj.getBoolean("hd", false);
        r.icd_only = jobj.getBoolean("icd_only", false);
        r.needs_chop = jobj.getBoolean("needs_chop", false);
        r.stop_splg = jobj.getBoolean("stop_splg", false);
        for (JsonValue jgroup : jobj.entries.get("groups").asList().elements) {
            Group g = Group.fromJSON(jgroup.asObject(), r);
            r.groups.put(g.name, g);
        }
        return r;
    }

    public void toJSON(StringBuilder json) {
        json.append("      {").append("\n");
        json.append("      ").append(JsonUtil.kv("name", this.name)).append(",\n");
        json.append("      ").append(JsonUtil.kv("min_groups_required", this.minGroupsRequired)).append(",\n");
        // Flags are written only when true, and the false defaults in fromJSON read an omitted
        // flag back unchanged.
        if (hd) json.append("      ").append(JsonUtil.kv("hd", this.hd)).append(",\n");
        if (icd_only) json.append("      ").append(JsonUtil.kv("icd_only", this.icd_only)).append(",\n");
        if (needs_chop) json.append("      ").append(JsonUtil.kv("needs_chop", this.needs_chop)).append(",\n");
        if (stop_splg) json.append("      ").append(JsonUtil.kv("stop_splg", this.stop_splg)).append(",\n");
        json.append("      ").append("\"groups\": [").append("\n");
        for (Group g : groups.values()) {
            g.toJSON(json);
        }
        // With no groups there is no trailing comma to trim, and cutting two characters would
        // instead damage the "groups": [ line.
        if (groups.isEmpty() == false) {
            json.setLength(json.length() - 2); // Remove trailing ",\n"
            json.append("\n");
        }
        json.append("      ").append("]").append("\n");
        // Unlike the end of the groups list, this trailing comma is not removed here.
        json.append("      }").append(",\n");
    }



}
