/*
 * Represents one code inside a Group: its catalog type, name, flag fields, age limits and, for AD
 * codes, a value range parsed from the name. fromJSON fills the fields with defaults for absent
 * keys, and toJSON writes only fields that differ from those defaults. Ordering and equality both
 * use catalog type and then name. Group relies on this ordering when it writes its codes.
 */
package splg.definition.splgdefinition;

import splg.definition.splgcatalog.CatalogType;
import splg.util.CodeUtil;
import splg.util.json.JsonObject;
import splg.util.json.JsonUtil;

public class Code implements Comparable<Code> {

    public Group group;
    public CatalogType catalogType; // ICD or CHOP or AD
    public String name;
    public boolean lc;
    public boolean mfzo;
    public boolean mfzs;
    public boolean nnb;
    public int min_alter; // -1 kein Minimum
    public int max_alter; //-1 kein Maximum
    public int min_value = -1; //-1 kein Minimum
    public int max_value = -1; //-1 kein Maximum
    public String notes = "";

    /**
     * Pads the type to 4 characters, adds the code text (CodeUtil long form for CHOP and ICD, the
     * raw name for AD), pads the whole string to column 15, then lists the set flags.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(catalogType);
        while (sb.length() < 4) {
            sb.append(' ');
        }
        sb.append(' ');
        switch (catalogType) {
            case CHOP: sb.append(CodeUtil.getLongCHOP(name)); break;
            case ICD: sb.append(CodeUtil.getLongICD(name)); break;
            case AD: sb.append(name); break;
        }
        while (sb.length() < 15) {
            sb.append(' ');
        }

        if (mfzs) sb.append(" mfzs");
        if (mfzo) sb.append(" mfzo");
        if (lc) sb.append(" lc");
        if (nnb) sb.append(" nnb");
        return sb.toString();
    }

    /**
     * The owning group is passed in as a back-reference rather than read from JSON.
     */
    public static Code fromJSON(JsonObject jobj, Group group) {
        Code code = new Code();
        code.group = group;
        code.catalogType = CatalogType.valueOf(jobj.getString("catalog"));
        code.name = jobj.getString("name");
        code.lc = jobj.getBoolean("lc", false);
        code.mfzo = jobj.getBoolean("mfzo", false);
        code.mfzs = jobj.getBoolean("mfzs", false);
        code.nnb = jobj.getBoolean("nnb", false);
        // Absent limits become -1, which toJSON treats as "omit".
        code.min_alter = jobj.getInt("min_alter", -1);
        code.max_alter = jobj.getInt("max_alter", -1);

        // AD codes carry their value range in the dot-separated name
        if (code.catalogType == CatalogType.AD) {
            // The name's second dot-separated part is the minimum and the third the maximum, e.g.
            // "X.5.10" gives 5 and 10, while "X.5" gives 5 and 6.
            String[] s = code.name.split("\\.");
            if (s.length >= 3) {
                code.min_value = Integer.parseInt(s[1]);
                code.max_value = Integer.parseInt(s[2]);
            } else {
                code.min_value = Integer.parseInt(s[1]);
                code.max_value = code.min_value + 1;
            }
        }

        // Defaults to empty so toJSON leaves notes out.
        code.notes = jobj.getString("notes", "");
        return code;
    }

    /**
     * Writes one object on a single line; min_value and max_value are not written because fromJSON
     * rebuilds them from the name.
     */
    public void toJSON(StringBuilder json) {
        json.append("          {");
        json.append(JsonUtil.kv("catalog", this.catalogType.toString())).append(", ");
        json.append(JsonUtil.kv("name", this.name)).append(", ");
        if (lc) json.append(JsonUtil.kv("lc", this.lc)).append(", ");
        if (mfzo) json.append(JsonUtil.kv("mfzo", this.mfzo)).append(", ");
        if (mfzs) json.append(JsonUtil.kv("mfzs", this.mfzs)).append(", ");
        if (nnb) json.append(JsonUtil.kv("nnb", this.nnb)).append(", ");
        if (min_alter != -1) json.append(JsonUtil.kv("min_alter", this.min_alter)).append(", ");
        if (max_alter != -1) json.append(JsonUtil.kv("max_alter", this.max_alter)).append(", ");
        if (notes != null && notes.isEmpty() == false) json.append(JsonUtil.kv("notes", this.notes)).append(", ");
        // Removes the ", " after the last written field; catalog and name are always written, so
        // there is always one to trim.
        json.setLength(json.length() - 2);
        json.append("},\n");
    }

    @Override
    public int compareTo(Code o) {
        // First sort by catalog type
        //---------------------------
        int result = Integer.compare(catalogType.ordinal(), o.catalogType.ordinal());
        if (result != 0) {
            return result;
        }
        // Then sort by name
        //------------------
        return this.name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Code)) {
            return false;
        }

        Code other = (Code) obj;
        // Matches compareTo: codes are equal exactly when catalog type and name agree.
        return this.catalogType == other.catalogType && this.name.equals(other.name);
    }


}
