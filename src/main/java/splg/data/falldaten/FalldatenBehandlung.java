/*
 * Holds one coded treatment of a case. The operateure list stays null until
 * OperateureReader.augmentFall attaches operators to it.
 */
package splg.data.falldaten;

import java.util.List;

public class FalldatenBehandlung {
	
	public int rang;
	public String code;
	public String seitigkeit = "";
	public String ambExt = "";
	public String beginn = "";
	public List<FalldatenOperateur> operateure = null;
	
}
