/*
 * Holds a list of required title strings, filled from a JSON list of strings and written back as
 * one line of quoted strings.
 */
package splg.mfzo.config;

import java.util.ArrayList;
import java.util.List;

import splg.util.json.JsonList;
import splg.util.json.JsonValue;

public class MFZORuleCondition {
    public List<String> requiredTitles = new ArrayList<>();


    public static MFZORuleCondition fromJSON(JsonList json) {
        MFZORuleCondition condition = new MFZORuleCondition();
        for(JsonValue title : json.elements) {
            // Titles are read as strings in list order, and duplicates are kept.
            condition.requiredTitles.add(title.asString().value);
        }
        return condition;
    }

    public String toJSON(String indent) {
        StringBuilder builder = new StringBuilder();
        builder.append(indent); builder.append("[");
        for(String title : requiredTitles) {
            builder.append("\"");
            builder.append(title);
            builder.append("\", ");
        }
        // Cuts the last ", " so that titles a and b give ["a", "b"]; an empty list gives [].
        if (!requiredTitles.isEmpty()) {
            builder.setLength(builder.length() - 2);
        }
        builder.append("]");
        return builder.toString();
    }
}
