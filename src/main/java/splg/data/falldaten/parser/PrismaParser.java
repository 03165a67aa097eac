/*
 * Turns one tab-separated record into a Falldaten object. parse splits the line, copies fields
 * from fixed positions chosen by whether the year is after 2015, then fills 50 diagnosis entries
 * and 100 treatment entries from repeating blocks. Operator data from fields 47, 48, 55 and 56 is
 * attached to the treatment whose rank code ends that field, using the static map built once at
 * class load.
 */
package splg.data.falldaten.parser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import splg.data.falldaten.AlterInTagen;
import splg.data.falldaten.Aufenthaltsdauer;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.Normalize;
import splg.data.falldaten.Wiedereintritt;

public class PrismaParser {
	public static Falldaten parse(String source) {
		// Uses the current calendar year, so the column layout picked depends on the date the
		// parse runs.
		return parse(source, Calendar.getInstance().get(Calendar.YEAR));
	}
	/**
	 * jahr above 2015 selects the later layout; for example the entry date is read from field 50
	 * for 2016 but from field 45 for 2015.
	 */
	public static Falldaten parse(String source, int jahr) {
		Falldaten fall = new Falldaten();
		
		String[] parts = split(source);

		if(parts.length>0) fall.burnr = parts[0];
		if(parts.length>5) fall.plz = parts[5];
		if(jahr > 2015 && parts.length > 44) fall.wohnkanton = parts[44];
		if(parts.length>9) fall.fallid = parts[9];
		if(parts.length>10) fall.agey = parts[10];
		if(parts.length>50) fall.aged = AlterInTagen.get(parts[10], parts[jahr>2015?50:45], parts[4]);
		if(parts.length>67) fall.ssw = Normalize.number(parts[jahr>2015?67:57]);
		if(parts.length>21) fall.ggw = Normalize.number(parts[jahr>2015?21:22]);
		if(parts.length>77) fall.dmb = Normalize.number(parts[jahr>2015?77:65]);
		if(parts.length>16) fall.ave = parts[16];
		if(parts.length>38) fall.weg = Wiedereintritt.get(parts[jahr>2015?29:30], parts[jahr>2015?32:33], parts[jahr>2015?35:36], parts[jahr>2015?38:39]);
		if(parts.length>14) fall.ea = parts[14];
		if(parts.length>50) fall.ad = Aufenthaltsdauer.get(parts[jahr>2015?50:45], parts[17], parts[jahr>2015?23:24]);
		if(parts.length>19) fall.ana = parts[19];
		if(parts.length>50) fall.ed = parts[jahr>2015?50:45];
		if(parts.length>8) fall.mk = parts[8];
		if(parts.length>15 && jahr>2015) fall.ei = parts[15];
		if(parts.length>26 && jahr>2015) fall.gew = parts[26];
		if(parts.length>25) fall.statistikfall = parts[jahr>2015?25:26];
		if(parts.length>13) fall.behandlungsart = parts[13];
		if(parts.length>52) fall.tarifsystem= parts[jahr>2015?52:47];
		
		collectDiagnosen(fall, parts, jahr);
		collectBehandlungen(fall, parts, jahr);
		
		return fall;
	}

	/**
	 * Counting tabs first sizes the array exactly: n tabs give n+1 fields, and empty fields are
	 * kept, so "a\t\tb" yields "a", "" and "b" and positions stay aligned.
	 */
	private static String[] split(String source) {
		int nparts = 1;
		for(int i=0;i<source.length();i++) {
			if(source.charAt(i)=='\t') {
				nparts++;
			}
		}
		
		String[] parts = new String[nparts];
		int p = 0;
		
		int pos = 0;
		int nextEnd = source.indexOf('\t', pos);
		
		while(nextEnd != -1) {
			parts[p++] = source.substring(pos, nextEnd);
			pos = nextEnd+1;
			nextEnd = source.indexOf('\t', pos);
		}
		parts[p] = source.substring(pos);
		return parts;
	}

	private static void collectDiagnosen(Falldaten f, String[] parts, int jahr) {
		for(int i=0;i<50;i++) {
			// Examples for the later layout: rank 0 at 83, rank 1 at 87, rank 2 at 90.
			int iDiagnosis = (jahr>2015?83:71) + i*3 + (i > 0 ? 1 : 0); // first rang is not in block
			// Ranks past the end of the record still get an entry with an empty code, so the list
			// always holds 50 diagnoses in rank order.
			if(parts.length <= iDiagnosis) {
				FalldatenDiagnose diagnose = new FalldatenDiagnose();
				diagnose.rang=i;
				diagnose.code="";
				f.diagnosen.add(diagnose);
			} else {
				String dcode = parts[iDiagnosis];
				
				FalldatenDiagnose diagnose = new FalldatenDiagnose();
				diagnose.rang=i;
				diagnose.code=dcode;
				diagnose.seitigkeit=parts.length>iDiagnosis+1?parts[iDiagnosis+1]:"";
				// Only the principal diagnosis reads an additional code, three fields after its
				// own.
				if(i==0) {
					diagnose.zusatz=parts.length>iDiagnosis+3?parts[iDiagnosis+3]:"";
				}
				f.diagnosen.add(diagnose);
			}
		}
	}
	private static void collectBehandlungen(Falldaten f, String[] parts, int jahr) {
		for(int i=0;i<100;i++) {
			// Each treatment block is five fields wide, so for the later layout rank 0 starts at
			// 234 and rank 1 at 239.
			int iBehandlung = (jahr>2015?234:222) + i*5;
			if(parts.length <= iBehandlung) {
				FalldatenBehandlung b = new FalldatenBehandlung();
				b.rang=i;
				b.code="";
				f.behandlungen.add(b);
			} else {
				String bcode = parts[iBehandlung];
				
				FalldatenBehandlung b = new FalldatenBehandlung();
				
				b.rang=i;
				b.code=bcode;
				b.seitigkeit= parts.length > iBehandlung+1 ? parts[iBehandlung+1] : "";
				b.beginn= parts.length > iBehandlung+2 ? parts[iBehandlung+2] : "";
				b.ambExt= parts.length > iBehandlung+3 ? parts[iBehandlung+3] : "";

				// These four operator fields are at the same positions in both layouts.
				checkForOperateur(b, parts, 47);
				checkForOperateur(b, parts, 48);
				checkForOperateur(b, parts, 55);
				checkForOperateur(b, parts, 56);
				
				f.behandlungen.add(b);
			}
		}
	}
	
	/**
	 * Rank r maps to the text of 6000+10r, so rank 0 gives "6000" and rank 3 gives "6030".
	 */
	private static Map<Integer,String> rangToPrismaVarMap = new HashMap<Integer, String>();
	static {
		for(int rang=0; rang < 100; rang++) {
			rangToPrismaVarMap.put(rang, Integer.toString(6000+rang*10));
		}
	}

	private static void checkForOperateur(FalldatenBehandlung behandlung, String[] parts, int i) {
		// A field whose text ends in "6030" is thus attached only to the treatment of rank 3.
		if(parts[i].endsWith(rangToPrismaVarMap.get(behandlung.rang))) {
			String[] operateurStr = parts[i].split(";");
			//gln;rolle;...
			FalldatenOperateur operateur = new FalldatenOperateur();
			operateur.gln = operateurStr[0];
			// A role of "1" found in field 55 is read as "4" before conversion.
			String rolle = (i==55 && operateurStr[1].equals("1") ? "4" : operateurStr[1]);
			operateur.funktion = FalldatenOperateur.getFunctionFromLegacyRolle(rolle);
			operateur.zulassung = FalldatenOperateur.getZulassungFromLegacyRolle(rolle);
			// The list is created only when an operator matches, so it stays null for treatments
			// without one.
			if(behandlung.operateure == null) {
				behandlung.operateure = new ArrayList<>();
			}
			behandlung.operateure.add(operateur);
		}
	}
}
