/*
 * Loads a registry of persons keyed by GLN from a JSON file, which is looked up at three fixed
 * relative paths in turn. load caches the parsed registry in a static instance and reload drops
 * that cache. When no file exists, an empty, uncached registry is returned, so isMedregAvailable
 * reports false. Parsing checks the root id marker and then builds one MedregPerson per entry of
 * the operateure object.
 */
package splg.medreg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import splg.util.json.JsonObject;
import splg.util.json.JsonParser;

public class Medreg {
    /**
     * TreeMap keeps persons sorted by their GLN key.
     */
    public Map<String, MedregPerson> persons = new TreeMap<String, MedregPerson>();

    private static Medreg instance = null;

    public static Medreg createNew() {
        return new Medreg();
    }

    public synchronized static Medreg load() throws IOException {
        // This check runs before the cache is consulted, so a file that has since vanished yields
        // a fresh empty registry even when an instance is cached.
        if (!getFile().exists()) {
            return new Medreg();
        }

        if (instance == null) {
            instance = Medreg.fromJSON(getFile());
        }
        return instance;
    }

    public synchronized static Medreg reload() throws IOException {
        instance = null;
        return load();
    }

    public boolean isMedregAvailable() {
        return !persons.isEmpty();
    }

    /**
     * Returns null for an unknown GLN.
     */
    public MedregPerson getPerson(String gln) {
        return persons.get(gln);
    }

    private static File getFile() throws IOException {
        File f = new File("4_lib/Akut/MFZO_Medreg.json");
        if (!f.exists()) f = new File("14_MFZO/MFZO_Medreg.json");
        // The last candidate is returned even if it does not exist; load checks exists() itself.
        if (!f.exists()) f = new File("../14_MFZO/MFZO_Medreg.json").getCanonicalFile();
        return f;
    }

    public static Medreg fromJSON(File file) throws IOException {
        // The file is read as UTF-8, and the reader is closed even when parsing throws.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            return fromJSON(new JsonParser(in).parseObject());
        }
    }

    public static Medreg fromJSON(JsonObject root) {
        Medreg medreg = new Medreg();

        // A missing id, or one other than the expected marker, rejects the whole file.
        if ((root.entries.get("id") == null) || (!root.entries.get("id").asString().value.equals("mfzo-medreg"))) {
            throw new RuntimeException("Invalid mfzo-medreg format");
        }

        JsonObject ops = root.entries.get("operateure").asObject();
        for (String gln : ops.entries.keySet()) {
            medreg.persons.put(gln, MedregPerson.fromJSON(gln, ops.entries.get(gln).asObject()));
        }

        return medreg;
    }
}
