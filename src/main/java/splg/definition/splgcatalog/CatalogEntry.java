/*
 * Holds one catalog row (type, code, German and French text, flag fields and a list of SPLG
 * values) and converts it between a parsed JSON object, an indented JSON fragment, a
 * semicolon-separated line and a fixed-width display line. fromJSON derives the abbreviated code
 * from the full code and pads the SPLG list to twelve values. toJSON drops that empty padding
 * again. Each entry's fragment ends with a comma that SplgCatalog.toJSON trims after the last
 * entry.
 */
package splg.definition.splgcatalog;

import java.util.ArrayList;
import java.util.List;

import splg.util.json.JsonObject;
import splg.util.json.JsonUtil;
import splg.util.json.JsonValue;

public class CatalogEntry {

    public CatalogType type;
    public String length;
    public String fullCode;
    /**
     * Never read from JSON: fromJSON computes it from type and fullCode, and SplgCatalog uses it
     * in the map key.
     */
    public String abbrevCode;
    public String codable;
    public String textDE;
    public String textFR;
    /**
     * Starts empty rather than null for entries built without fromJSON.
     */
    public String nnb = "";
    public String child = "";
    public String avs = "";
    /**
     * After fromJSON it has at least twelve elements, with empty strings as padding at the end.
     */
    public List<String> splg = new ArrayList<>();


    public static CatalogEntry fromJSON(JsonObject jobj) {
        CatalogEntry e = new CatalogEntry();
        e.type = CatalogType.valueOf(jobj.getString("type"));
        e.length = jobj.getString("length");
        e.fullCode = jobj.getString("code");
        // Depends on type being set first; the abbreviated form is not written by toJSON and is
        // rebuilt on every load.
        e.abbrevCode = CatalogCode.abbrevCode(e.type, e.fullCode);
        e.codable = jobj.getString("codable");
        e.textDE = jobj.getString("text_de");
        e.textFR = jobj.getString("text_fr");
        e.nnb = jobj.getString("nnb");
        e.child = jobj.getString("child");
        e.avs = jobj.getString("avs");
        // The "splgs" list must be present; its string values are appended in file order.
        for (JsonValue jsplg : jobj.entries.get("splgs").asList().elements) {
            e.addSPLG(jsplg.asString().value);
        }
        // Make sure there are always at least 12 entries
        //-----------------------------------------------
        while (e.splg.size() < 12) {
            e.addSPLG("");
        }
        return e;
    }

    /**
     * Appends one object to the caller's builder, ending with "},\n"; the enclosing writer removes
     * the final comma.
     */
    public void toJSON(StringBuilder json) {

        json.append("  {").append("\n");

        json.append("    " + JsonUtil.kv("type", this.type.toString())).append(",\n");
        json.append("    " + JsonUtil.kv("length", this.length)).append(",\n");
        json.append("    " + JsonUtil.kv("code", this.fullCode)).append(",\n");
        json.append("    " + JsonUtil.kv("codable", this.codable)).append(",\n");
        json.append("    " + JsonUtil.kv("text_de", this.textDE)).append(",\n");
        json.append("    " + JsonUtil.kv("text_fr", this.textFR)).append(",\n");
        json.append("    " + JsonUtil.kv("nnb", this.nnb)).append(",\n");
        json.append("    " + JsonUtil.kv("child", this.child)).append(",\n");
        json.append("    " + JsonUtil.kv("avs", this.avs)).append(",\n");
        json.append("    " + "\"splgs\": [");
        // Dropping empty values means a read-write-read cycle yields the same list, e.g. ["A", "",
        // ...] is written as ["A"] and padded back to twelve on load.
        List<String> nonEmptySplgs = new ArrayList<>();
        // Remove empty splgs
        //-------------------
        for (String s : this.splg) {
            if (s.isEmpty() == false) {
                nonEmptySplgs.add(s);
            }
        }
        for (String splg : nonEmptySplgs) {
            json.append("\"" + splg + "\", ");
        }
        // With no values there is no trailing ", " to cut, so the output stays "[]".
        if (nonEmptySplgs.isEmpty() == false) {
            json.setLength(json.length() - 2); // Remove trailing ", "
        }
        json.append("]").append("\n");

        json.append("  },").append("\n");

    }

    /**
     * Each SPLG value, padding included, becomes its own field, so a freshly loaded entry ends
     * with at least twelve fields.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(type).append(";");
        sb.append(length).append(";");
        sb.append(fullCode).append(";");
        sb.append(codable).append(";");
        sb.append(textDE).append(";");
        sb.append(nnb).append(";");
        sb.append(child).append(";");
        sb.append(avs);
        for (String s : splg) {
            sb.append(";").append(s);
        }
        return sb.toString();
    }

    public void addSPLG(String s) {
        splg.add(s);
    }

    /**
     * The German text is forced to exactly 55 characters by limit so later columns line up.
     */
    public String display() {
        return String.format("%-4s %-10s %-10s %-55s %-1s %-18s %-3s %s",
                type.toString(),
                fullCode,
                codable,
                limit(textDE, 55),
                nnb,
                child,
                avs,
                displaySplg()
        );
    }

    private String displaySplg() {
        if (splg.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String s : splg) {
            if (s.isEmpty()) {
                continue;
            }
            sb.append(", ").append(s);
        }
        String result = sb.toString();
        // When every value is empty the builder stays empty, so nothing is cut.
        if (result.length() > 2) result = result.substring(2); // Remove leading ", "
        return result;

    }

    /**
     * Short text is padded with spaces up to length; longer text keeps length - 3 characters plus
     * "...", e.g. 60 characters at length 55 become 52 characters and "...".
     */
    private String limit(String text, int length) {
        while (text.length() < length) {
            text += " ";
        }
        if (text.length() > length) {
            return text.substring(0, length - 3) + "...";
        } else {
            return text;
        }
    }


}
