/*
 * Declares the hooks a grouping run calls on a listener: one call each to start and finish
 * processing, and for each case a filter, start, the SPLG, MFZS and MFZO rule stages, two
 * controlling stages and finish. The rule stages pass all rules together with their active subset.
 */
package splg.grouper;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import splg.data.falldaten.Falldaten;

public interface GrouperStateCallback {
    void startProcessing(File indir, File libdir, String defversion, File outdir);

    boolean filterFall(Falldaten fall);

    void startFall(Falldaten fall);

    void calculateSplgRules(Collection<GRule> allSplgRules, Collection<GRule> activeSplgRules);

    void finalizeSplg(Result result, Collection<GRule> activeSplgRules);

    void calculateMfzsRules(Collection<GRule> allMfzsRules, Collection<GRule> activeMfzsRules);

    void calculateMfzoRules(Collection<GRule> allMfzoRules, Collection<GRule> activeMfzoRules);

    void calculateControlling(Controlling controlling);

    void calculateControlling(Map<Integer, Set<String>> allLcCodes, Result result);

    void finishFall(Falldaten fall, Result res);

    void finishProcessing();
}
