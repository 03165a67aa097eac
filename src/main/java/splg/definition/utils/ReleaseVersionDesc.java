/*
 * Parses a release version such as "2020.1_ab" into year 2020, type 1 and suffix "ab", and sorts
 * these by area, year, type and suffix.
 */
package splg.definition.utils;

import splg.data.fallzuteilung.Bereich;

public class ReleaseVersionDesc implements Comparable<ReleaseVersionDesc>{
	public Bereich bereich;
	public int year;
	public int type;
	public String baseversion;
	public String suffix;
	public String releaseversion;
	
	public static ReleaseVersionDesc from(Bereich bereich, String version) {
		var desc = new ReleaseVersionDesc();
		desc.bereich = bereich;
		desc.year = Integer.parseInt(version.substring(0, 4));
		// Character 4 is skipped whatever it is, and the type is the single digit at index 5.
		desc.type = Integer.parseInt(version.substring(5, 6));
		desc.baseversion = version.substring(0,6);
		int i = version.indexOf('_');
		if (i == -1)
			desc.suffix = "";
		else
			desc.suffix = version.substring(i + 1);
		// Rebuilt with "." as separator, so "2020-1" also becomes "2020.1".
		desc.releaseversion = desc.year + "." + desc.type + (desc.suffix.isEmpty() ? "" : ("_" + desc.suffix));
		return desc;
	}
	
	public String toString() {return releaseversion;}
	


	@Override
	public int compareTo(ReleaseVersionDesc o) {
		var i = bereich.compareTo(o.bereich); if (i != 0) return i;
		i = year - o.year; if (i != 0) return i;
		i = type - o.type; if (i != 0) return i;
		// An empty suffix sorts before any non-empty one.
		return suffix.compareTo(o.suffix);
	}
}
