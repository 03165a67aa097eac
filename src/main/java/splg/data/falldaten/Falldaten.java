/*
 * Holds one case record as plain public fields. Every scalar defaults to an empty string rather
 * than null, and the diagnosis and treatment lists start empty, so helpers such as Wiedereintritt
 * can test isEmpty without null checks.
 */
package splg.data.falldaten;

import java.util.ArrayList;
import java.util.List;

public class Falldaten {

	public String burnr = "";
	public String plz = "";
	public String standort = "";
	public String wohnkanton = "";
	public String statistikfall = "";
	public String behandlungsart = "";
	public String tarifsystem = "";
	/**
	 * Together with burnr forms the key burnr_fallid that ZHDatenReader uses to find this case.
	 */
	public String fallid = "";
	public String agey = "";
	public String aged = "";
	public String ssw = "";
	public String ggw = "";
	public String dmb = "";
	/**
	 * Overwritten by ZHDatenReader.augmentFall when a ZP row with the same burnr and fallid was
	 * read.
	 */
	public String freiwilligkeit = "";
	public String austritt = "";
	public List<FalldatenDiagnose> diagnosen = new ArrayList<>();
	public List<FalldatenBehandlung> behandlungen = new ArrayList<>();
	public String ave = "";
	public String weg = "";
	public String sn = "";
	public String skz = "";

	public String ea = "";
	public String ad = "";
	public String ana = "";
	public String ed = "";
	public String mk = "";
	public String ei = "";

	public String gew = "";
	public String hktr = "";

	public String drg = "";
	public String pcg = "";
	public String rcg = "";
	public String mdc = "";
	public String cw = "";
	public String pccl = "";
	public String ecwt = "";
	public String zusatz = "";
	public String erhebungsjahr = "";
	public String standortkanton = "";
}
