package splg.grouper;

import java.util.HashMap;
import java.util.Map;

import splg.definition.splgdefinition.Rule;

/**
 * Rule with its groups for direct access from the grouper
 */
public class GRule {
	public Rule rule;
	public Map<String, GGroup> groups = new HashMap<>();
}
