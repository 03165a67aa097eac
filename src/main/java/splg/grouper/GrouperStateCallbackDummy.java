/*
 * Implements every callback as a no-op, with filterFall returning true, so that subclasses such as
 * GrouperState override only the hooks they need and inherit the rest.
 */
package splg.grouper;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import splg.data.falldaten.Falldaten;

public class GrouperStateCallbackDummy implements GrouperStateCallback {
    public GrouperStateCallbackDummy() {
    }

    @Override
    public void startProcessing(File indir, File libdir, String defversion, File outdir) {

    }

    @Override
    public boolean filterFall(Falldaten fall) {
        // Every case gets true here, and GrouperState inherits this answer unchanged.
        return true;
    }

    @Override
    public void startFall(Falldaten fall) {

    }

    @Override
    public void calculateSplgRules(Collection<GRule> allSplgRules, Collection<GRule> activeSplgRules) {

    }

    @Override
    public void finalizeSplg(Result result, Collection<GRule> activeRules) {

    }

    @Override
    public void calculateMfzsRules(Collection<GRule> allMfzsRules, Collection<GRule> activeMfzsRules) {

    }

    @Override
    public void calculateMfzoRules(Collection<GRule> allMfzoRules, Collection<GRule> activeMfzoRules) {

    }

    @Override
    public void calculateControlling(Controlling controlling) {

    }

    @Override
    public void finishFall(Falldaten fall, Result res) {

    }

    @Override
    public void finishProcessing() {

    }

    @Override
    public void calculateControlling(Map<Integer, Set<String>> allLcCodes, Result result) {

    }
}
