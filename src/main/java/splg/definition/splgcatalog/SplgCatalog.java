/*
 * Keeps every catalog entry in a map keyed by catalog type and abbreviated code, in file order,
 * and loads or saves the whole set as one JSON document. A file name ending in ".json" (any case)
 * means plain UTF-8 JSON; any other name means gzip-compressed JSON, both when reading and
 * writing. Loading checks the document id, then builds each CatalogEntry through
 * CatalogEntry.fromJSON. Writing emits a header followed by each entry's own fragment.
 */
package splg.definition.splgcatalog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import splg.util.json.JsonObject;
import splg.util.json.JsonParser;
import splg.util.json.JsonUtil;
import splg.util.json.JsonValue;

public class SplgCatalog implements Iterable<CatalogEntry> {

    public static final CatalogType ICD = CatalogType.ICD;
    public static final CatalogType CHOP = CatalogType.CHOP;

    public String defversion;
    /**
     * LinkedHashMap keeps load order for iteration and output; an entry with a duplicate key
     * replaces the earlier one but keeps the earlier position.
     */
    public LinkedHashMap<String, CatalogEntry> entries = new LinkedHashMap<>();


    public static SplgCatalog load(File file) throws IOException {
        return fromJSON(file);
    }

    public void save(File file) throws IOException {
        // A name like "data.JSON" is written plain, while "data.json.gz" or any other extension is
        // gzip-compressed.
        if (file.getName().toLowerCase().endsWith(".json")) {
            // JSON
            //-----
            try (PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                w.print(toJSON());
            }

        } else {
            // Gzip-compressed JSON
            //---------------------
            try (PrintWriter w = new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8))) {
                w.print(toJSON());
            }
        }
    }

    public static SplgCatalog fromJSON(File file) throws IOException {
        // Uses the same extension rule as save, so a file loads with the format it was saved in.
        if (file.getName().toLowerCase().endsWith(".json")) {
            // JSON
            //-----
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                return fromJSON(new JsonParser(r).parseObject());
            }

        } else {
            // Gzip-compressed JSON
            //---------------------
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file)), StandardCharsets.UTF_8))) {
                return fromJSON(new JsonParser(r).parseObject());
            }
        }
    }

    public static SplgCatalog fromJSON(JsonObject jobj) {
        SplgCatalog sc = new SplgCatalog();
        // Only the id is checked; the "version" field written by toJSON is ignored on load.
        if (jobj.entries.get("id") == null || jobj.entries.get("id").asString().value.equals("splg-catalog") == false) {
            throw new RuntimeException("Invalid splg-catalog format");
        }
        sc.defversion = jobj.getString("defversion");

        for (JsonValue j : jobj.entries.get("entries").asList().elements) {
            CatalogEntry entry = CatalogEntry.fromJSON(j.asObject());
            // The key uses the abbreviated code, so lookups must abbreviate as getEntry does.
            sc.entries.put(getKey(entry.type, entry.abbrevCode), entry);
        }

        return sc;
    }

    public String toJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("{").append("\n");
        sb.append(JsonUtil.kv("id", "splg-catalog")).append(",\n");
        sb.append(JsonUtil.kv("version", "1")).append(",\n");
        sb.append(JsonUtil.kv("defversion", this.defversion)).append(",\n");
        sb.append("\"entries\": [").append("\n");
        for (CatalogEntry entry : entries.values()) {
            entry.toJSON(sb);
        }
        if (entries.isEmpty() == false) {
            // Cuts the last entry's ",\n" so the list has no trailing comma, then restores the
            // newline.
            sb.setLength(sb.length() - 2); // Remove trailing ",\n"
            sb.append("\n");
        }
        sb.append("]").append("\n");
        sb.append("}");
        return sb.toString();
    }

    public static String getKey(CatalogType type, String code) {
        // The key is the type name, an underscore and the code.
        return type + "_" + code;
    }

    @Override
    public Iterator<CatalogEntry> iterator() {
        return entries.values().iterator();
    }

    public CatalogEntry getEntry(CatalogType type, String code) {
        // A code containing a dot is treated as the full form and abbreviated to match the stored
        // key; a code without one is used as given. The map returns null when no entry matches.
        if (code.indexOf('.') != -1) {
            code = CatalogCode.abbrevCode(type, code);
        }
        return entries.get(getKey(type, code));
    }
}
