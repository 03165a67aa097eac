/*
 * Turns a line-based case record into one Falldaten by splitting each trimmed line on "|" and
 * indexing the field arrays by their first field, the record type. The MX, MB, MD and MN records
 * fill general, patient, diagnosis/treatment and newborn fields, and each optional index is
 * checked against the array length first. ZO lines are collected separately by an
 * OperateureReader, which adds its data to the finished case as the last step. Age in days is
 * derived only after all records are read, because it combines fields from MB with the birth date.
 */
package splg.data.falldaten.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import splg.data.falldaten.AlterInTagen;
import splg.data.falldaten.Aufenthaltsdauer;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.Kanton;
import splg.data.falldaten.Normalize;
import splg.data.falldaten.OperateureReader;
import splg.data.falldaten.Wiedereintritt;
import splg.logoutput.DevNullOutput;

public class BfsMsParser {
	
	public static Falldaten parse(String input) {
		String[] lines = input.split("\n");
		
		for(int i=0;i<lines.length;i++) {
			// Trimming also removes a trailing carriage return, so input with CRLF line ends still
			// compares equal to "ZO", "MX" and the other keys.
			lines[i] = lines[i].trim();
		}
		
		OperateureReader oreader = new OperateureReader(new DevNullOutput());
		Map<String,String[]> lineMap = new HashMap<String, String[]>();
		int i = 1;
		// Only the last line of each record type survives in lineMap, because put replaces earlier
		// entries, while every ZO line still reaches the reader.
		for(String line : lines) {
			// lines are keyed by their record type (first field); i is the line number
			String[] parts = line.split(Pattern.quote("|"));
			if(parts[0].equals("ZO")) {
				oreader.addOperateure(line, i);
			}
			lineMap.put(parts[0], parts);
			i++;
		}
		
		Falldaten falldaten = new Falldaten();
		
		// Stays null when no MB record exists and is passed to AlterInTagen that way.
		String geburtsdatum = null;
		
		if(lineMap.containsKey("MX")) {
			String[] mx = lineMap.get("MX");
			falldaten.skz = mx[2];
			// Only the first four characters are kept, e.g. "20231231" gives "2023"; shorter
			// values become "".
			falldaten.erhebungsjahr = mx[5].length() >= 4 ? mx[5].substring(0, 4) : "";
		}
		
		if(lineMap.containsKey("MB")) {
			String[] mb = lineMap.get("MB");
			falldaten.burnr = mb[1];
			falldaten.standort = mb[2];
			falldaten.standortkanton = mb[3];
			falldaten.statistikfall = mb[5];
			
			if(mb.length > 12) {
				falldaten.agey = mb[12];
			}
			if(mb.length > 13) {
				falldaten.wohnkanton = Kanton.fromWohnregion(mb[13]);
			}
			if(mb.length > 15) {
				falldaten.ed=mb[15];
			}
			if(mb.length > 16) {
				falldaten.ave=mb[16];
			}
			if(mb.length > 25) {
				falldaten.austritt=mb[25].length() >= 8 ? mb[25].substring(0, 8) : "";
			}

			if(mb.length > 27) {
				falldaten.ana=mb[27];
			}
			if(mb.length > 19) {
				falldaten.behandlungsart=mb[19];
			}
			if(mb.length > 17) {
				falldaten.ea=mb[17];
			}
			if(mb.length > 18) {
				falldaten.ei=mb[18];
			}
			if(mb.length > 24) {
				falldaten.hktr=mb[24];
			}
			if(mb.length > 25) {
				// The length check above 25 also covers indexes 15 and 22.
				falldaten.ad=Aufenthaltsdauer.get(mb[15], mb[25], mb[22]);
			}
			geburtsdatum = mb[11];
		}
		
		if(lineMap.containsKey("MD")) {
			String[] md = lineMap.get("MD");
			falldaten.plz = md[1];
			if(md.length > 674) {
				falldaten.weg = Wiedereintritt.get(md[665], md[668], md[671], md[674]);
			}
			
			collectDiagnosen(falldaten, md);
			collectBehandlungen(falldaten, md);
			
			if(md.length > 654) {
				falldaten.dmb=Normalize.number(md[654]);
			}
			if(md.length > 660) {
				falldaten.gew=md[660];
			}
			if(md.length > 662) {
				falldaten.fallid=md[662];
			}
			if(md.length > 676) {
				falldaten.tarifsystem=md[676];
			}
		}
		
		if(lineMap.containsKey("MN")) {
			String[] mn = lineMap.get("MN");
			if(mn.length > 6) {
				falldaten.ggw=Normalize.number(mn[6]);
			}
			if(mn.length > 12) {
				falldaten.ssw=Normalize.number(mn[12]);
			}
		}
		
		
		falldaten.aged = AlterInTagen.get(falldaten.agey, falldaten.ed, geburtsdatum);
		
		oreader.augmentFall(falldaten);
		
		return falldaten;
	}

	private static void collectDiagnosen(Falldaten falldaten, String[] md) {
		for(int i=0;i<50;i++) {
			// The first diagnosis takes four fields and every later one takes three, so the codes
			// sit at 3, 7, 10, 13 and so on, up to 151 for rank 49.
			int iDiagnosis = 3 + i*3 + (i > 0 ? 1 : 0); // first rang is not in block
			if(md.length <= iDiagnosis) {
				// A slot past the end of the record still gets an entry with an empty code, so the
				// list always holds exactly 50 diagnoses with ranks 0 to 49.
				FalldatenDiagnose diagnose = new FalldatenDiagnose();
				diagnose.rang=i;
				diagnose.code="";
				falldaten.diagnosen.add(diagnose);
			} else {
				String dcode = md[iDiagnosis];
				
				FalldatenDiagnose diagnose = new FalldatenDiagnose();
				diagnose.rang=i;
				diagnose.code=dcode;
				diagnose.seitigkeit=md.length>iDiagnosis+1?md[iDiagnosis+1]:"";
				if(i==0) {
					// Only rank 0 carries a zusatz, read three fields after its code, e.g. index
					// 6.
					diagnose.zusatz=md.length>iDiagnosis+3?md[iDiagnosis+3]:"";
				}
				falldaten.diagnosen.add(diagnose);
			}
		}
	}

	private static void collectBehandlungen(Falldaten falldaten, String[] md) {
		for(int i=0;i<100;i++) {
			// Treatments use five-field blocks starting at 154, so rank 99 starts at 649, and 100
			// entries are always added even when the record is shorter.
			int iBehandlung = 154 + i*5;
			if(md.length <= iBehandlung) {
				FalldatenBehandlung b = new FalldatenBehandlung();
				b.rang=i;
				b.code="";
				falldaten.behandlungen.add(b);
			} else {
				String bcode = md[iBehandlung];
				
				FalldatenBehandlung b = new FalldatenBehandlung();
				
				b.rang=i;
				b.code=bcode;
				b.seitigkeit= md.length > iBehandlung+1 ? md[iBehandlung+1] : "";
				b.beginn= md.length > iBehandlung+2 ? md[iBehandlung+2] : "";
				b.ambExt= md.length > iBehandlung+3 ? md[iBehandlung+3] : "";
				falldaten.behandlungen.add(b);
			}
		}
	}

}
