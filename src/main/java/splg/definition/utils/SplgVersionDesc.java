/*
 * Parses an SPLG version such as "2020.1.12_ab" into year 2020, type 1, numeric version 12 and
 * suffix "ab". It derives the base "2020.1.12", the release "2020.1_ab" and the full
 * "2020.1.12_ab". Sorting goes by area, year, type, version number and then suffix.
 */
package splg.definition.utils;

import splg.data.fallzuteilung.Bereich;

public class SplgVersionDesc implements Comparable<SplgVersionDesc>{
	public Bereich bereich;
	public int year;
	public int type;
	public int version;
	public String baseversion;
	public String suffix;
	public String releaseversion;
	public String splgversion;
	
	public static SplgVersionDesc from(Bereich bereich, String splgVersion) {
		var desc = new SplgVersionDesc();
		desc.bereich = bereich;
		desc.year = Integer.parseInt(splgVersion.substring(0, 4));
		desc.type = Integer.parseInt(splgVersion.substring(5, 6));
		int i = splgVersion.indexOf('_');
		if (i == -1) {
			desc.suffix = "";
			// Without a suffix, everything from index 7 on must be the version number.
			desc.version = Integer.parseInt(splgVersion.substring(7));
			desc.baseversion = desc.year + "." + desc.type + "." + desc.version;
			desc.releaseversion = desc.year + "." + desc.type;
		} else {
			desc.suffix = splgVersion.substring(i + 1);
			// Cuts at the underscore first, so "2020.1.12_ab" parses "12".
			desc.version = Integer.parseInt(splgVersion.substring(0, i).substring(7));
			desc.baseversion = desc.year + "." + desc.type + "." + desc.version;
			desc.releaseversion = desc.year + "." + desc.type + "_" + desc.suffix;
		}
		desc.splgversion = desc.year + "." + desc.type + "." + desc.version + (desc.suffix.isEmpty() ? "" : ("_" + desc.suffix));
		return desc;
	}
	
	public String toString() {return splgversion;}
	


	@Override
	public int compareTo(SplgVersionDesc o) {
		var i = bereich.compareTo(o.bereich); if (i != 0) return i;
		i = year - o.year; if (i != 0) return i;
		i = type - o.type; if (i != 0) return i;
		// Compared as numbers, so version 12 sorts after version 3.
		i = version - o.version; if (i != 0) return i;
		return suffix.compareTo(o.suffix);
	}
}
