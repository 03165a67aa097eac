/*
 * Holds a control counter and a set of codes that stays sorted and free of duplicates.
 */
package splg.grouper;

import java.util.Set;
import java.util.TreeSet;

public class ResultControlling {
    public int lctrl = 0;
    public Set<String> codes = new TreeSet<String>();
}
