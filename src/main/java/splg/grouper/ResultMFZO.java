/*
 * Collects MFZO result strings and per-operator point entries, and renders them in a single
 * bracketed text form.
 */
package splg.grouper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResultMFZO {
    public List<String> mfzo = new ArrayList<String>();
    public List<ResultMFZOPoints> points = new ArrayList<>();
    
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        
        out.append("[");
        
        // The LinkedHashMap groups entries by GLN in the order each GLN first appears.
        Map<String, List<ResultMFZOPoints>> op = new LinkedHashMap<>();
        for (ResultMFZOPoints p: points) {
            if (!op.containsKey(p.gln)) {
                op.put(p.gln, new ArrayList<ResultMFZOPoints>());
            }
            op.get(p.gln).add(p);
        }
        for (String gln: op.keySet()) {
            out.append("[");
            for (ResultMFZOPoints p: op.get(gln)) {
                // Example: for GLN G with entries A at 1.0 and B at 0.5, this group renders as
                // [A*1.0:B*0.5]G, and Locale.ENGLISH makes the decimal separator a dot.
                out.append(String.format(Locale.ENGLISH, "%s*%.1f", p.lg, p.points)).append(":");
            }
            if (!op.get(gln).isEmpty()) {
                out.setLength(out.length() - 1);
            }
            out.append("]");
            out.append(gln);
            out.append(",");
        }
        
        out.append("[");
        for (String s: mfzo) {
            out.append(s).append(":");
        }
        // Removes the colon after the last code; with no codes, the buffer ends in the bracket
        // just added, so nothing is removed.
        if (out.toString().endsWith(":")) {
            out.setLength(out.length() - 1);
        }
        out.append("]");
        out.append("]");
        
        return out.toString();
    }
}
