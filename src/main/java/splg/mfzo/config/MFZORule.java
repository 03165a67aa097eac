/*
 * Turns a JSON list of lists into one MFZORuleCondition per inner list, stored under a splg key,
 * and writes the conditions back as a single-line nested list.
 */
package splg.mfzo.config;

import java.util.ArrayList;
import java.util.List;

import splg.util.json.JsonList;
import splg.util.json.JsonValue;

public class MFZORule {
    public String splg;
    public List<MFZORuleCondition> conditions = new ArrayList<>();


    public MFZORule(String splg) {
        this.splg = splg;
    }

    public static MFZORule fromJSON(String splg, JsonList json) {
        MFZORule rule = new MFZORule(splg);
        for(JsonValue v : json.elements) {
            rule.conditions.add(MFZORuleCondition.fromJSON(v.asList()));
        }
        return rule;
    }

    public String toJSON(String indent) {
        StringBuilder builder = new StringBuilder();
        builder.append(indent);builder.append("[");
        for(MFZORuleCondition condition : conditions) {
            // Each condition is written with an empty indent so that it sits inline.
            builder.append(condition.toJSON(""));
            builder.append(", ");
        }
        // Removes the trailing comma and space, so two conditions give [["a"], ["b", "c"]]; with
        // no conditions the result stays [].
        if (!conditions.isEmpty()) {
            builder.setLength(builder.length() - 2);
        }
        builder.append("]");
        return builder.toString();
    }
}
