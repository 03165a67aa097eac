package splg.batchgrouper;

import splg.data.falldaten.Falldaten;
import splg.output.grouper.GrouperOutput;

/** 
 * One 'case' which should be processed by the grouper:
 * the case data ('fall') together with its grouper output ('output').
 */
public class Fall {
	public Falldaten fall;
	public GrouperOutput output;
}
