package splg.batchgrouper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import splg.data.falldaten.Groupable;
import splg.data.fallzuteilung.Bereich;
import splg.output.grouper.LgPunkt;
import splg.output.grouper.MfzOperateur;

/**
 * Accumulates counts for a batch as cases are passed to addFall one at a time. The sets are
 * TreeSets, so hospitals, sites and GLNs come back sorted.
 */
public class Summary {
	// set of all hospitals
	private Set<String> spitaeler=new TreeSet<>();
	
	// set of all hospital/location/SKZ combinations
	private Set<String> standorte=new TreeSet<>();
	
	// set of all MFZO operater (GLN)'s
	private Set<String> glns=new TreeSet<>();
	
	// number all cases processed
	private int totalPatients=0;
	
	// number of cases that are groupable processed
	private int patients=0;
	
	// number of treatment for MFZ/SPLG processed
	private int behandlungen=0;
	
	// number of treatments for specific MFZ/SPLG for specific hospital
	private Map<String,Integer> splgCounts=new HashMap<>();
	
	// number of times a specific MFZ for a specific hospital is applied
	private Map<String, Integer> mfzs=new HashMap<>();
	
	// number of points for a particular LG for a particular MFZO operator (GLN)
	private Map<String,Double> mfzo=new HashMap<>();
	
	// distribution of SPLG-code for groupable cases
	private Map<String,Integer> splgdist=new HashMap<>();
	
	// distribution of SPLG-code for all cases
	private Map<String,Integer> splgdistall=new HashMap<>();
	
	// distribution of qualitative differentiators (QUER) for groupable cases
	private Map<String,Integer> querdist=new HashMap<>();
	
	// distribution of qualitative differentiators (QUER) for all cases
	private Map<String,Integer> querdistall=new HashMap<>();
	
	//-------------------------------------------------------------------------
	public void addFall(Bereich bereich, Fall fall) {
		increment(splgdistall,fall.output.getSplg());
		for (String quer : fall.output.getQuer()) increment(querdistall,quer);
		
		++totalPatients;
		addMFZO(fall);
		
		// Counters above this return include every case, and counters below it only groupable
		// ones. Moving a counter across it changes which total it feeds.
		if (!Groupable.isGroupable(bereich,fall.fall)) return;
		
		++patients;
		spitaeler.add(fall.fall.burnr);
		standorte.add(fall.fall.burnr+"_"+fall.fall.plz+"_"+fall.fall.skz);
		addSPLG(fall);
		addMFZS(fall);
		increment(splgdist,fall.output.getSplg());
		for (String quer : fall.output.getQuer()) increment(querdist,quer);
	}
	
	//-------------------------------------------------------------------------
	private void addSPLG(Fall fall) {
		// Sites use the key format burnr_plz_skz, the same one stored in standorte and expected as
		// the location argument of getSPLG and getMFZS. SPLG codes, QUER codes and the literal
		// "total" all share one key space in splgCounts.
		String location=fall.fall.burnr+"_"+fall.fall.plz+"_"+fall.fall.skz;

		// number of cases per site and SPLG
		increment(splgCounts,location+"_"+fall.output.getSplg());
		
		// number of cases per qualitative differentiator (QUER) per site
		for (String quer : fall.output.getQuer()) increment(splgCounts,location+"_"+quer);
		
		// number of cases per site
		increment(splgCounts,location+"_total");
	}
	
	//-------------------------------------------------------------------------
	private void addMFZS(Fall fall) {
		String location=fall.fall.burnr+"_"+fall.fall.plz+"_"+fall.fall.skz;
		for (String mfz : fall.output.getMfz()) { 
			// Counts each MFZ entry, so a groupable case with three MFZ codes adds three
			// treatments.
			++behandlungen;
			increment(mfzs,location+"_"+mfz);
		}
	}
	
	//-------------------------------------------------------------------------
	private void increment(Map<String,Integer> m, String key) {
		if (!m.containsKey(key)) m.put(key, 1);
		else m.put(key, m.get(key)+1);
	}

	//-------------------------------------------------------------------------
	private void addMFZO(Fall fall) {
		for (MfzOperateur mfzOperateur : fall.output.getMfzoPunkte()) {
			glns.add(mfzOperateur.getGln());
			for (LgPunkt splgpunkte : mfzOperateur.getSplgpunkte()) {
				String key=mfzOperateur.getGln()+"_"+splgpunkte.getLg();
				// Points are summed across all cases, groupable or not. For example, 2.5 and 1.5
				// for the same GLN and LG give 4.0.
				if (!mfzo.containsKey(key)) mfzo.put(key, splgpunkte.getPunkte());
				else mfzo.put(key, mfzo.get(key)+splgpunkte.getPunkte());
			}
		}
	}

	//-------------------------------------------------------------------------
	public Set<String> getSpitaeler() {
		// The live set is returned, so changes made by callers alter the summary.
		return spitaeler;
	}
	
	//-------------------------------------------------------------------------
	public Set<String> getStandorte() {
		return standorte;
	}
	
	//-------------------------------------------------------------------------
	public Set<String> getGlns() {
		return glns;
	}
	
	//-------------------------------------------------------------------------
	public int getTotalPatients() {
		return totalPatients;
	}
	
	//-------------------------------------------------------------------------
	public int getPatients() {
		return patients;
	}
	
	//-------------------------------------------------------------------------
	public int getBehandlungen() {
		return behandlungen;
	}
	
	//-------------------------------------------------------------------------
	public int getSPLG(String location, String splg) {
		// Passing "total" as splg gives the number of groupable cases at that site. Keys never
		// seen give 0.
		String key=location+"_"+splg;
		if (!splgCounts.containsKey(key)) return 0;
		return splgCounts.get(key);
	}
	
	//-------------------------------------------------------------------------
	public int getMFZS(String location, String mfz) {
		String key=location+"_"+mfz;
		if (!mfzs.containsKey(key)) return 0;
		return mfzs.get(key);
	}
	
	//-------------------------------------------------------------------------
	public Double getMFZO(String gln, String lg) {
		String key=gln+"_"+lg;
		// Unlike the other getters, this returns null rather than 0 when the GLN never had points
		// for this LG.
		return mfzo.get(key);
	}
	
	//-------------------------------------------------------------------------
	public Map<String,Integer> getSPLGDistribution() {
		return splgdist;
	}

	//-------------------------------------------------------------------------
	public Map<String,Integer> getSPLGDistributionAll() {
		return splgdistall;
	}
	
	//-------------------------------------------------------------------------
	public Map<String,Integer> getQUERDistribution() {
		return querdist;
	}

	//-------------------------------------------------------------------------
	public Map<String,Integer> getQUERDistributionAll() {
		return querdistall;
	}
}
