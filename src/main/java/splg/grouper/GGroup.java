package splg.grouper;

import java.util.HashMap;
import java.util.Map;

import splg.definition.splgdefinition.Group;

/**
 * Group with its codes for direct access from the grouper
 */
public class GGroup {
	public Group group;
	public Map<String, GCode> codes = new HashMap<>();
}
