/*
 * Writes a plain-text trace of each case's grouping to an Output: a case header, the SPLG, MFZS
 * and MFZO rules with their groups and codes marked active or inactive, the SPLG selection ordered
 * by priority, the LC states, and the controlling LGs. It extends the no-op callback and overrides
 * only the stages it logs, so filtering, startProcessing, finishFall and finishProcessing stay
 * no-ops. startFall must run before calculateControlling(Controlling), because
 * visualizeControlling reads the stored case's age, SSW, GGW, DMB and Freiwilligkeit values. Each
 * IOException from the Output is printed and not rethrown, so callers never see write failures.
 */
package splg.grouper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import splg.data.falldaten.Falldaten;
import splg.definition.splgcatalog.CatalogEntry;
import splg.definition.splgcatalog.CatalogType;
import splg.definition.splgcatalog.SplgCatalog;
import splg.definition.splgdefinition.SPLG;
import splg.definition.splgdefinition.SplgDefinition;
import splg.logoutput.Output;

public class GrouperState extends GrouperStateCallbackDummy implements AutoCloseable {
    /**
     * Receives every line written here and is closed by close.
     */
    private Output out;
    private SplgDefinition def;
    /**
     * Optional catalog, set only by the three-argument constructor; when it is null, code lines
     * carry no catalog text.
     */
    private SplgCatalog cat;
    /**
     * The case passed to the latest startFall; it is null until then and is read by the AD range
     * checks in visualizeControlling.
     */
    private Falldaten fall;

    /**
     * With no catalog, rule listings show codes without their German catalog text.
     */
    public GrouperState(Output out) {
        this.out = out;
    }

    public GrouperState(Output out, SplgDefinition def, SplgCatalog cat) {
        this.out = out;
        this.def = def;
        this.cat = cat;
    }

    @Override
    public void startFall(Falldaten fall) {
        this.fall = fall;

        try {
            out.append("-------------------------------------------------------------------------------");
            out.append("");
            // The skz value and its space appear only when skz is non-empty: skz "A", burnr "1",
            // plz "8000" and fallid "42" give "A 1 8000 42"; an empty skz gives "1 8000 42".
            out.append(((fall.skz.isEmpty()) ? "" : fall.skz + " ") + fall.burnr + " " + fall.plz + " " + fall.fallid);
            // Years are shown only when agey is set, non-empty and not "0"; for example agey "0"
            // with aged "12" prints "Age: 12 Days".
            if (fall.agey != null && !fall.agey.isEmpty() && !fall.agey.equals("0"))
                out.append("Age: " + fall.agey + " Years");
            else
                out.append("Age: " + fall.aged + " Days");
            out.append("");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void calculateSplgRules(Collection<GRule> allRules, Collection<GRule> activeRules) {
        try {
            visualizeRules("SPLG", allRules, activeRules);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finalizeSplg(Result result, Collection<GRule> activeRules) {
        try {
            out.append("SPLG Selection:");
            out.append("");
            // Keying by priority sorts the listing in ascending priority and keeps one SPLG per
            // priority, so several active rules of one SPLG produce a single line, and a later
            // SPLG with an equal priority replaces an earlier one.
            Map<Integer, SPLG> splgInfos = new TreeMap<>();
            for (GRule rule : activeRules) {
                SPLG splg = rule.rule.splg;
                splgInfos.put(splg.priority, splg);
            }
            for (SPLG splgInfo : splgInfos.values()) {
                // Each line has the priority padded with zeros to three digits and the display
                // name padded to ten characters; priority 5 with display "X" prints "005 X"
                // followed by padding and then the status.
                if (splgInfo.display.equals(result.splg))
                    out.append(String.format("%03d %-10s %s", splgInfo.priority, splgInfo.display, "selected"));
                else if (splgInfo.excludes.contains(result.splg)) {
                    out.append(String.format("%03d %-10s %s", splgInfo.priority, splgInfo.display, (splgInfo.quer ? "quer, " : "") + " excluded due to selected SPLG " + result.splg));
                } else
                    out.append(String.format("%03d %-10s %s", splgInfo.priority, splgInfo.display, (splgInfo.quer ? "quer" : "")));
            }
            out.append("");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void calculateMfzsRules(Collection<GRule> allRules, Collection<GRule> activeRules) {
        try {
            visualizeRules("MFZS", allRules, activeRules);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void calculateMfzoRules(Collection<GRule> allRules, Collection<GRule> activeRules) {
        try {
            visualizeRules("MFZO", allRules, activeRules);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void calculateControlling(Map<Integer, Set<String>> lcCodes, Result result) {
        try {
            out.append("-------------------------------------------------------------------------------");
            out.append("");
            out.append("LC-States:");
            out.append("");
            // The line order follows the iteration order of the map the caller passes; the state
            // equal to result.lc.lctrl gets the "selected" suffix.
            for (int lcCode : lcCodes.keySet()) {
                Set<String> references = lcCodes.get(lcCode);
                if (lcCode == result.lc.lctrl)
                    out.append(lcCode + ": " + references + "  selected");
                else
                    out.append(lcCode + ": " + references);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void calculateControlling(Controlling controlling) {
        try {
            // The controlling section is headed "LACTRL".
            visualizeControlling("LACTRL", controlling);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Active rules are matched to allRules by the key SPLG name + "_" + rule name, not by object
     * identity. A rule from allRules therefore prints as active ("++") whenever an active rule
     * shares that key, and as "--" otherwise. Groups are indented by three spaces and their codes
     * by seven.
     */
    public void visualizeRules(String name, Collection<GRule> allRules, Collection<GRule> activeRules) throws IOException {
        out.append("-------------------------------------------------------------------------------");
        out.append("");
        out.append(name + ":");
        out.append("");
        Set<String> active = new HashSet<>();
        for (GRule rule : activeRules) {
            // For example, SPLG "A" with rule "R1" gives the key "A_R1".
            active.add(rule.rule.splg.name + "_" + rule.rule.name);
        }
        for (GRule rule : allRules) {
            boolean isActive = active.contains(rule.rule.splg.name + "_" + rule.rule.name);
            String text = rule.rule.splg.name + " " + rule.rule.name + " groups-required=" + rule.rule.minGroupsRequired + " hd=" + rule.rule.hd;
            // icd_only is shown when it is set on either the SPLG or the rule itself.
            if (rule.rule.splg.icd_only || rule.rule.icd_only)
                text += " icd_only";
            if (rule.rule.needs_chop)
                text += " needs_chop";
            if (rule.rule.splg.quer)
                text += " quer";
            out.append((isActive ? "++" : "--") + " " + text);
            for (GGroup group : rule.groups.values()) {
                text = group.group.name + " codes-required=" + group.group.minCodesRequired;
                if (group.group.hdGroup)
                    text += " hd-group";
                if (group.group.needsBilateral)
                    text += " needs-bilateral";
                if (group.group.stop)
                    text += " stop-group";
                if (group.group.stopIfHD)
                    text += " stop-if-hd-group";
                out.append("   " + text);
                for (GCode code : group.codes.values()) {
                    text = code.code.catalogType + " " + code.code.name;
                    if (code.code.nnb)
                        text += " nnb";
                    // A value of -1 means no bound, and a missing minimum hides the age even if a
                    // maximum is set: min 18 with max 65 gives " age(18-65)", and min 18 with max
                    // -1 gives " age(18)".
                    if (code.code.min_alter != -1) {
                        if (code.code.max_alter != -1)
                            text += " age(" + code.code.min_alter + "-" + code.code.max_alter + ")";
                        else
                            text += " age(" + code.code.min_alter + ")";

                    }
                    if (code.first)
                        text += " is-first";
                    if (code.ambExt)
                        text += " is-amb-ext";
                    if (code.laterality != null && !code.laterality.isEmpty())
                        text += " laterality=" + code.laterality;
                    // AD codes show their case value instead of a catalog text, because the
                    // catalog lookup below skips AD.
                    if (code.code.catalogType == CatalogType.AD)
                        text += " value=" + code.value;
                    for (Operateur operateur : code.operateure) {
                        // Operators with an empty GLN are left out of the line.
                        if (operateur.gln.isEmpty())
                            continue;
                        text += " op(" + operateur.gln + "," + operateur.funktion + ")";
                    }
                    // An absent catalog or a missing entry adds no text.
                    if (cat != null && code.code.catalogType != CatalogType.AD) {
                        CatalogEntry entry = cat.getEntry(code.code.catalogType, code.code.name);
                        if (entry != null)
                            text += " -- " + entry.textDE;
                    }

                    out.append("       " + text);
                }
            }
        }

        out.append("");
    }

    /**
     * Prints the valid LGs, then one line per LG with its flags and its codes. The codes are
     * collected into a TreeSet of their string forms, so they print sorted and equal strings
     * appear only once.
     */
    public void visualizeControlling(String name, Controlling controlling) throws IOException {
        out.append("-------------------------------------------------------------------------------");
        out.append("");
        out.append(name + ":");
        out.append("");
        out.append("Valid-LGs: " + controlling.validLgs);
        for (ControllingLG controllingLG : controlling.lgs.values()) {
            String text = controllingLG.lg;
            if (controllingLG.hasLA())
                text += " has-la";
            if (controllingLG.hasLAAlt())
                text += " has-la-alt";
            if (controllingLG.verstossKind)
                text += " verstoss-kind";
            if (controllingLG.isAmbExt())
                text += " amb-ext";
            if (controllingLG.isLight)
                text += " light";
            if (controllingLG.isBP)
                text += " bp";
            if (controllingLG.isBPM)
                text += " bpm";
            if (controllingLG.isBPE)
                text += " bpe";
            if (controllingLG.isNEO)
                text += " neo";
            Set<String> codes = new TreeSet<>();
            if (!controllingLG.codes.isEmpty()) {
                for (String code : controllingLG.codes.keySet()) {
                    for (ControllingCode controllingCode : controllingLG.codes.get(code)) {
                        // AD codes whose value range does not match the case are left out
                        if (controllingCode.code.catalogType == CatalogType.AD) {
                            // The name prefix picks the case field to test. AD codes with any
                            // other prefix are always kept. These checks dereference fall, so
                            // startFall must have run first.
                            if (controllingCode.code.name.startsWith("Alter")) {
                                if (!inRange(controllingCode.code.min_value, fall.agey, controllingCode.code.max_value))
                                    continue;
                            } else if (controllingCode.code.name.startsWith("Tage")) {
                                if (!inRange(controllingCode.code.min_value, fall.aged, controllingCode.code.max_value))
                                    continue;
                            } else if (controllingCode.code.name.startsWith("SSW")) {
                                if (!inRange(controllingCode.code.min_value, fall.ssw, controllingCode.code.max_value))
                                    continue;
                            } else if (controllingCode.code.name.startsWith("GGW")) {
                                if (!inRange(controllingCode.code.min_value, fall.ggw, controllingCode.code.max_value))
                                    continue;
                            } else if (controllingCode.code.name.startsWith("DMB")) {
                                if (!inRange(controllingCode.code.min_value, fall.dmb, controllingCode.code.max_value))
                                    continue;
                            } else if (controllingCode.code.name.startsWith("Freiwilligkeit")) {
                                if (!inRange(controllingCode.code.min_value, fall.freiwilligkeit, controllingCode.code.max_value))
                                    continue;
                            }
                        }
                        codes.add(controllingCode.toString());
                    }
                }
            }
            if (!codes.isEmpty()) {
                text += " " + codes;
            }
            out.append(text);
        }
        out.append("");
    }

    /**
     * Both bounds are inclusive, and a missing or unparsable value counts as 0: with min 0 and max
     * 10, an empty SSW is treated as 0 and is in range, while with min 1 it is out of range.
     */
    private boolean inRange(int a, String value, int b) {
        int i = intValue(value, 0);
        return a <= i && i <= b;
    }

    /**
     * Returns def for null, empty or non-integer text; because parseInt does not trim, " 5" also
     * yields def.
     */
    private int intValue(String text, int def) {
        if (text == null || text.isEmpty())
            return def;
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public void close() throws Exception {
        out.close();
    }
}
