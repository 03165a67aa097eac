/*
 * Describes a sorted, named block with German and French labels and descriptions that owns a set
 * of SPLG definitions and points back to its SplgDefinition. fromJSON builds each SPLG with a
 * reference to the new block and keys it by name, so toJSON writes them in name order.
 */
package splg.definition.splgdefinition;

import java.util.Map;
import java.util.TreeMap;

import splg.util.json.JsonObject;
import splg.util.json.JsonUtil;
import splg.util.json.JsonValue;

public class SPLB {
    public SplgDefinition splgDefinition;
    public int sort;
    public String name;
    public String labelDE;
    public String descriptionDE;
    public String labelFR;
    public String descriptionFR;
    public Map<String, SPLG> splgs = new TreeMap<>();

    public String toString() {
        return name + " " + labelDE;
    }

    public static SPLB fromJSON(JsonObject jobj, SplgDefinition sd) {
        SPLB d = new SPLB();
        d.splgDefinition = sd;
        d.name = jobj.getString("name");
        // Blocks without a "sort" value get 999.
        d.sort = jobj.getInt("sort", 999);
        d.labelDE = jobj.getString("label_de");
        d.labelFR = jobj.getString("label_fr");
        d.descriptionDE = jobj.getString("description_de");
        d.descriptionFR = jobj.getString("description_fr");
        for (JsonValue jsplg : jobj.entries.get("splgs").asList().elements) {
            SPLG s = SPLG.fromJSON(jsplg.asObject(), d);
            // An SPLG with a name already present replaces the earlier one.
            d.splgs.put(s.name, s);
        }
        return d;
    }

    public void toJSON(StringBuilder json) {
        json.append("  {").append("\n");
        json.append("  ").append(JsonUtil.kv("name", this.name)).append(",\n");
        json.append("  ").append(JsonUtil.kv("sort", this.sort)).append(",\n");
        json.append("  ").append(JsonUtil.kv("label_de", this.labelDE)).append(",\n");
        json.append("  ").append(JsonUtil.kv("label_fr", this.labelFR)).append(",\n");
        // Empty descriptions are left out of the output.
        if (descriptionDE.isEmpty() == false) json.append("  ").append(JsonUtil.kv("description_de", this.descriptionDE)).append(",\n");
        if (descriptionFR.isEmpty() == false) json.append("  ").append(JsonUtil.kv("description_fr", this.descriptionFR)).append(",\n");
        json.append("  ").append("\"splgs\": [").append("\n");
        for (SPLG s : splgs.values()) {
            s.toJSON(json);
        }
        if (splgs.isEmpty() == false) {
            // Cuts the last SPLG's ",\n" so the array has no trailing comma.
            json.setLength(json.length() - 2); // Remove trailing ",\n"
            json.append("\n");
        }
        json.append("  ").append("]").append("\n");
        // Ends with ",\n"; the caller trims the comma after the final block.
        json.append("  }").append(",\n");
    }

}
