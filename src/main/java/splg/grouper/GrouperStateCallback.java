package splg.grouper;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import splg.data.falldaten.Falldaten;

public interface GrouperStateCallback {
    void startProcessing(File csvFile, File rulesDir, String host, File immediateFile);

    boolean filterFall(Falldaten fall);

    void startFall(Falldaten fall);

    void calculateSplgRules(Collection<GRule> activeSplgRules, Collection<GRule> allSplgRules);

    void finalizeSplg(Result result, Collection<GRule> activeSplgRules);

    void calculateMfzsRules(Collection<GRule> activeMfzsRules, Collection<GRule> allMfzsRules);

    void calculateMfzoRules(Collection<GRule> activeMfzoRules, Collection<GRule> allMfzoRules);

    void calculateControlling(Controlling controlling);

    void calculateControlling(Map<Integer, Set<String>> allLcCodes, Result result);

    void finishFall(Falldaten fall, Result res);

    void finishProcessing();
}
