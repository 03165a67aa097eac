/*
 * Holds one operator's figures and flags for one SPLG in one year and converts them to and from a
 * one-line JSON object. gln, splg and year are not written; on reading, the caller supplies them
 * from the enclosing keys.
 */
package splg.mfzo.config;

import java.util.Locale;

import splg.util.json.JsonObject;

public class MFZOInfos {
    public String gln;
    public String splg;
    public int year;
    public double pts;
    public double avg;
    public double ADD;
    public double mfz;
    public boolean qualified;
    public boolean listed;
    public boolean probation;
    public boolean RESET;
    public boolean TRAIN;
    public boolean INCL;
    public boolean EXCL;


    public MFZOInfos(String gln, String splg, int year) {
        this.gln = gln;
        this.splg = splg;
        this.year = year;
    }

    public static MFZOInfos fromJSON(String gln, String splg, int year, JsonObject json) {
        MFZOInfos infos = new MFZOInfos(gln, splg, year);
        // Missing numeric keys read as 0.
        infos.pts = json.entries.containsKey("pts") ? json.entries.get("pts").asNumber().value : 0;
        infos.avg = json.entries.containsKey("avg") ? json.entries.get("avg").asNumber().value : 0;
        infos.mfz = json.entries.containsKey("mfz") ? json.entries.get("mfz").asNumber().value : 0;
        // Flags are stored as numbers: only the value 1 reads as true, and a missing key or any
        // other number reads as false.
        infos.qualified = json.entries.containsKey("qualified") && json.entries.get("qualified").asNumber().value == 1;
        infos.listed = json.entries.containsKey("listed") && json.entries.get("listed").asNumber().value == 1;
        infos.probation = json.entries.containsKey("probation") && json.entries.get("probation").asNumber().value == 1;
        infos.ADD = json.entries.containsKey("ADD") ? json.entries.get("ADD").asNumber().value : 0;
        infos.RESET = json.entries.containsKey("RESET") && json.entries.get("RESET").asNumber().value == 1;
        infos.TRAIN = json.entries.containsKey("TRAIN") && json.entries.get("TRAIN").asNumber().value == 1;
        infos.INCL = json.entries.containsKey("INCL") && json.entries.get("INCL").asNumber().value == 1;
        infos.EXCL = json.entries.containsKey("EXCL") && json.entries.get("EXCL").asNumber().value == 1;
        return infos;
    }

    public String toJSON(String indent) {
        // Locale.ENGLISH keeps a dot as the decimal separator. pts, avg and ADD keep one decimal
        // and mfz keeps none, so an mfz of 3.6 is written as " 4" and read back as 4.
        return String.format(Locale.ENGLISH,
                "%s{\"pts\": %5.1f, \"avg\": %5.1f, \"mfz\": %2.0f, \"qualified\": %d, \"listed\": %d, \"probation\": %d, \"ADD\": %4.1f, \"RESET\": %d, \"TRAIN\": %d, \"INCL\": %d, \"EXCL\": %d}",
                indent,
                pts,avg,mfz,qualified?1:0,listed?1:0,probation?1:0,ADD,RESET?1:0,TRAIN?1:0,INCL?1:0,EXCL?1:0
        );
    }
}
