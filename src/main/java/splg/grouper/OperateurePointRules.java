/*
 * Looks up points for the first and second operator in a fixed table keyed by the two approval
 * flags. Each lookup scans the list and returns the first matching row.
 */
package splg.grouper;

import java.util.ArrayList;
import java.util.List;

public class OperateurePointRules {
    private List<OperateurePointRule> rules = new ArrayList<OperateurePointRule>();

    public OperateurePointRules() {
        // Zulassung Erstoperateur, Zulassung Zweitoperateur, Punkte Erstoperateur, Punkte Zweitoperateur
        rules.add(new OperateurePointRule(false, false, 0.0, 0.0));
        // Only the first operator is approved, so the first gets 1.0 and the second gets 0.0.
        rules.add(new OperateurePointRule(true, false, 1.0, 0.0));
        rules.add(new OperateurePointRule(false, true, 1.0, 1.0));
        // Both are approved, so the points are split 0.5 each.
        rules.add(new OperateurePointRule(true, true, 0.5, 0.5));
    }
    
    public double getPunkte1(boolean z1, boolean z2) {
        for (OperateurePointRule opr: this.rules) {
            if (opr.matches(z1, z2)) {
                return opr.p1;
            }
        }
        // The four rows cover every flag pair, so this fallback is not reached.
        return 0.0;
    }
    
    public double getPunkte2(boolean z1, boolean z2) {
        for (OperateurePointRule opr: this.rules) {
            if (opr.matches(z1, z2)) {
                return opr.p2;
            }
        }
        return 0.0;
    }
}
