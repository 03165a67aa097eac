/*
 * Fans each callback out to two listeners, calling first and then second with the same arguments.
 * This lets one run feed, for example, a GrouperState log and another callback at once. filterFall
 * is the exception: only first is asked, and its answer is returned. If first throws, second is
 * not called for that hook.
 */
package splg.grouper;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import splg.data.falldaten.Falldaten;

public class GrouperStateCallbackTee implements GrouperStateCallback {
    /**
     * Both listeners must be non-null, or the first forwarded call fails with a
     * NullPointerException.
     */
    GrouperStateCallback first;
    GrouperStateCallback second;

    public GrouperStateCallbackTee(GrouperStateCallback first, GrouperStateCallback second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void startProcessing(File indir, File libdir, String defversion, File outdir) {
        first.startProcessing(indir, libdir, defversion, outdir);
        second.startProcessing(indir, libdir, defversion, outdir);
    }

    @Override
    public boolean filterFall(Falldaten fall) {
        // The second listener's filter is never consulted, so a filter placed in second has no
        // effect.
        return first.filterFall(fall);
    }

    @Override
    public void startFall(Falldaten fall) {
        // The order is fixed: first sees every stage of a case before second does, which matters
        // when the two listeners share output or state.
        first.startFall(fall);
        second.startFall(fall);
    }

    @Override
    public void calculateSplgRules(Collection<GRule> allSplgRules, Collection<GRule> activeSplgRules) {
        first.calculateSplgRules(allSplgRules, activeSplgRules);
        second.calculateSplgRules(allSplgRules, activeSplgRules);
    }

    @Override
    public void finalizeSplg(Result result, Collection<GRule> activeRules) {
        first.finalizeSplg(result, activeRules);
        second.finalizeSplg(result, activeRules);
    }

    @Override
    public void calculateMfzsRules(Collection<GRule> allMfzsRules, Collection<GRule> activeMfzsRules) {
        first.calculateMfzsRules(allMfzsRules, activeMfzsRules);
        second.calculateMfzsRules(allMfzsRules, activeMfzsRules);
    }

    @Override
    public void calculateMfzoRules(Collection<GRule> allMfzoRules, Collection<GRule> activeMfzoRules) {
        first.calculateMfzoRules(allMfzoRules, activeMfzoRules);
        second.calculateMfzoRules(allMfzoRules, activeMfzoRules);
    }

    @Override
    public void calculateControlling(Controlling controlling) {
        first.calculateControlling(controlling);
        second.calculateControlling(controlling);
    }

    @Override
    public void finishFall(Falldaten fall, Result res) {
        first.finishFall(fall, res);
        second.finishFall(fall, res);
    }

    @Override
    public void finishProcessing() {
        first.finishProcessing();
        second.finishProcessing();
    }

    @Override
    public void calculateControlling(Map<Integer, Set<String>> allLcCodes, Result result) {
        first.calculateControlling(allLcCodes, result);
        second.calculateControlling(allLcCodes, result);
    }

}
