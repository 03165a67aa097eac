/*
 * Groups MFZOInfos by year for one gln and splg pair. It reads them from a JSON object whose keys
 * are year strings and writes them back in ascending year order. getInfos creates and stores an
 * entry the first time a year is asked for, so later calls for that year return the same instance.
 */
package splg.mfzo.config;

import java.util.Map;
import java.util.TreeMap;

import splg.util.json.JsonObject;

public class MFZOSPLG {
    public String gln;
    public String splg;
    public Map<Integer,MFZOInfos> infos = new TreeMap<>();


    public MFZOSPLG(String gln, String splg) {
        this.gln = gln;
        this.splg = splg;
    }

    public MFZOInfos getInfos(int year) {
        if (!infos.containsKey(year)) {
            infos.put(year,new MFZOInfos(gln,splg,year));
        }
        return infos.get(year);
    }

    public static MFZOSPLG fromJSON(String gln, String splg, JsonObject json) {
        MFZOSPLG s = new MFZOSPLG(gln,splg);
        for(String year : json.entries.keySet()) {
            // Integer.parseInt throws NumberFormatException for a key that is not a whole number,
            // such as "2020a".
            s.infos.put(Integer.parseInt(year),MFZOInfos.fromJSON(gln,splg,Integer.parseInt(year),json.entries.get(year).asObject()));
        }
        return s;
    }

    public String toJSON(String indent, String indent2) {
        StringBuilder builder = new StringBuilder();
        builder.append(indent);
        builder.append("{\n");
        for(int year : infos.keySet()) {
            builder.append(indent2);
            // Year entries are indented two spaces past indent2, while the closing brace uses
            // indent2 alone.
            builder.append("  \""); builder.append(year);
            builder.append("\": ");
            builder.append(infos.get(year).toJSON(""));
            builder.append(",\n");
        }
        if (!infos.isEmpty()) {
            // Removes the last ",\n" and restores the newline, so an empty map writes only the
            // braces.
            builder.setLength(builder.length() - 2);
            builder.append("\n");
        }
        builder.append(indent2);
        builder.append("}");
        return builder.toString();
    }
}
