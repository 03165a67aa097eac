package splg.grouper;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import splg.data.falldaten.Falldaten;

public class GrouperStateCallbackTee implements GrouperStateCallback {
    GrouperStateCallback first;
    GrouperStateCallback second;

    public GrouperStateCallbackTee(GrouperStateCallback first, GrouperStateCallback second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void startProcessing(File csvFile, File rulesDir, String host, File immediateFile) {
        first.startProcessing(csvFile, rulesDir, host, immediateFile);
        second.startProcessing(csvFile, rulesDir, host, immediateFile);
    }

    @Override
    public boolean filterFall(Falldaten fall) {
        return first.filterFall(fall);
    }

    @Override
    public void startFall(Falldaten fall) {
        first.startFall(fall);
        second.startFall(fall);
    }

    @Override
    public void calculateSplgRules(Collection<GRule> activeSplgRules, Collection<GRule> allSplgRules) {
        first.calculateSplgRules(activeSplgRules, allSplgRules);
        second.calculateSplgRules(activeSplgRules, allSplgRules);
    }

    @Override
    public void finalizeSplg(Result result, Collection<GRule> activeRules) {
        first.finalizeSplg(result, activeRules);
        second.finalizeSplg(result, activeRules);
    }

    @Override
    public void calculateMfzsRules(Collection<GRule> activeMfzsRules, Collection<GRule> allMfzsRules) {
        first.calculateMfzsRules(activeMfzsRules, allMfzsRules);
        second.calculateMfzsRules(activeMfzsRules, allMfzsRules);
    }

    @Override
    public void calculateMfzoRules(Collection<GRule> activeMfzoRules, Collection<GRule> allMfzoRules) {
        first.calculateMfzoRules(activeMfzoRules, allMfzoRules);
        second.calculateMfzoRules(activeMfzoRules, allMfzoRules);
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
