/*
 * Models a named group of codes belonging to a Rule, with stop and group flags and a minimum
 * number of required codes. fromJSON creates each Code with a back-reference to the new group and
 * stores it by name. toJSON writes only true flags and emits codes sorted by Code.compareTo. Each
 * group ends with a comma, like its codes, for the enclosing writer to trim.
 */
package splg.definition.splgdefinition;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import splg.util.json.JsonObject;
import splg.util.json.JsonUtil;
import splg.util.json.JsonValue;

public class Group {

    public Rule rule;
    public String name;
    public boolean stop;
    public boolean stopIfHD;
    public int minCodesRequired;
    public boolean needsBilateral;
    public boolean hdGroup;
    public boolean mustGroup;
    /**
     * Keyed by name alone, so two codes with the same name in different catalogs keep only the
     * later one.
     */
    public Map<String,Code> codes = new TreeMap<>();

    public String toString() {
        return name + " " + minCodesRequired
                + (stop ? " stop" : "")
                + (stopIfHD ? " stop-if-hd" : "")
                + (mustGroup ? " must-group" : "")
                + (hdGroup ? " hd-group" : "")
                + (needsBilateral ? " bilateral" : "");
    }

    public static Group fromJSON(JsonObject jobj, Rule rule) {
        Group g = new Group();
        g.rule = rule;
        g.name = jobj.getString("name");
        // Defaults to 1 when missing, but toJSON always writes it.
        g.minCodesRequired = jobj.getInt("min_codes_required", 1);
        g.stop = jobj.getBoolean("stop", false);
        g.stopIfHD = jobj.getBoolean("stop_if_hd", false);
        g.needsBilateral = jobj.getBoolean("need_bilateral", false);
        g.hdGroup = jobj.getBoolean("hd_group", false);
        g.mustGroup = jobj.getBoolean("must_group", false);
        for (JsonValue jcode : jobj.entries.get("codes").asList().elements) {
            Code c = Code.fromJSON(jcode.asObject(), g);
            g.codes.put(c.name, c);
        }
        return g;
    }

    public void toJSON(StringBuilder json) {
        json.append("        {").append("\n");
        json.append("        ").append(JsonUtil.kv("name", this.name)).append(",\n");
        json.append("        ").append(JsonUtil.kv("min_codes_required", this.minCodesRequired)).append(",\n");
        // Flags are written only when true, matching the false defaults used on load.
        if (stop) json.append("        ").append(JsonUtil.kv("stop", this.stop)).append(",\n");
        if (stopIfHD) json.append("        ").append(JsonUtil.kv("stop_if_hd", this.stopIfHD)).append(",\n");
        if (needsBilateral) json.append("        ").append(JsonUtil.kv("need_bilateral", this.needsBilateral)).append(",\n");
        if (hdGroup) json.append("        ").append(JsonUtil.kv("hd_group", this.hdGroup)).append(",\n");
        if (mustGroup) json.append("        ").append(JsonUtil.kv("must_group", this.mustGroup)).append(",\n");
        json.append("        ").append("\"codes\": [").append("\n");
        // The TreeSet orders codes by catalog type, then name, instead of the map's plain name
        // order.
        for (Code c : new TreeSet<>(codes.values())) {
            c.toJSON(json);
        }
        if (codes.isEmpty() == false) {
            // Removes the last code's ",\n" so the codes array has no trailing comma.
            json.setLength(json.length() - 2); // Remove trailing ",\n"
            json.append("\n");
        }
        json.append("        ").append("]").append("\n");
        // The trailing comma is left for the enclosing writer to remove.
        json.append("        }").append(",\n");
    }

}
