/*
 * Holds one diagnosis of a case: rank, code and two text fields that default to empty.
 */
package splg.data.falldaten;

public class FalldatenDiagnose {

	public int rang;
	public String code;
	public String seitigkeit = "";
	public String zusatz = "";
	
}
