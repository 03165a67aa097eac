package splg.grouper;

import java.util.ArrayList;
import java.util.List;

import splg.definition.splgdefinition.Code;

/**
 * Code with case data for direct access from the grouper
 */

public class GCode {
	public Code code;
	public boolean first;
	public String laterality;
	public boolean ambExt;
	public int value;
	public List<Operateur> operateure = new ArrayList<>();

	public void addOperateur(String op, String zulassung, String funktion) {
		operateure.add(new Operateur(op, zulassung, funktion));
	}

}
