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
    public void startProcessing(File csvFile, File rulesDir, String host, File immediateFile) {

    }

    @Override
    public boolean filterFall(Falldaten fall) {
        return true;
    }

    @Override
    public void startFall(Falldaten fall) {

    }

    @Override
    public void calculateSplgRules(Collection<GRule> activeSplgRules, Collection<GRule> allSplgRules) {

    }

    @Override
    public void finalizeSplg(Result result, Collection<GRule> activeRules) {

    }

    @Override
    public void calculateMfzsRules(Collection<GRule> activeMfzsRules, Collection<GRule> allMfzsRules) {

    }

    @Override
    public void calculateMfzoRules(Collection<GRule> activeMfzoRules, Collection<GRule> allMfzoRules) {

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
