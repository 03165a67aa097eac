package splg.grouper;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Controlling {
	public Set<String> validLgs = new TreeSet<>();
	public Map<String, ControllingLG> lgs = new TreeMap<>();

	public Controlling(Collection<String> validLgs) {
		this.validLgs.addAll(validLgs);
	}

	/**
	 * Creates and stores an entry on first lookup, so later calls return the same instance.
	 */
	public ControllingLG getControllingLG(String lg) {
		if (!lgs.containsKey(lg))
			lgs.put(lg, new ControllingLG(lg));
		return lgs.get(lg);
	}

	public boolean hasLA(String lg) {
		// A group with no recorded codes counts as having LA.
		if (!lgs.containsKey(lg))
			return true;
		return lgs.get(lg).hasLA();
	}

	public boolean hasLAAlt(String lg) {
		if (lg.equals("BP"))
			return true;
		return lgs.get(lg).hasLAAlt();
	}

	/**
	 * True if any valid group other than the result group is a violation.
	 */
	public boolean isVerstossSecondary(String resultLG) {
		for (ControllingLG lg: lgs.values()) {
			if (!this.validLgs.contains(lg.lg))
				continue; // skip lgs that aren't valid for the case
			if (lg.lg.equals(resultLG)) // ignore the result group
				continue;
			if (lg.isVerstoss())
				return true;
		}
		return false;
	}

	/**
	 * Unlike the other checks, this ignores validLgs and the result group.
	 */
	public boolean isVerstossKind() {
		for (ControllingLG lg: lgs.values()) {
			if (lg.verstossKind)
				return true;
		}
		return false;
	}


	public boolean isLight(String resultLG) {
		for (ControllingLG lg: lgs.values()) {
			if (!this.validLgs.contains(lg.lg))
				continue; // skip lgs that aren't valid for the case
			if (lg.lg.equals(resultLG)) // ignore the result group
				continue;
			if (lg.isVerstoss() && !lg.isLight)
				return false;
		}
		// Also true when no other valid group is a violation.
		return true;
	}

	public boolean isAmbulant(String resultLG) {
		for (ControllingLG lg: lgs.values()) {
			if (!this.validLgs.contains(lg.lg))
				continue; // skip lgs that aren't valid for the case
			if (lg.lg.equals(resultLG)) // ignore the result group
				continue;
			if (lg.isVerstoss() && !lg.isAmbExt())
				return false;
		}
		return true;
	}

	public boolean isVerstossBPM() {
		for (ControllingLG lg: lgs.values()) {
			if (!this.validLgs.contains(lg.lg))
				continue; // skip lgs that aren't valid for the case
			if (lg.isVerstossBPM())
				return true;
		}
		return false;
	}

	public boolean isVerstossBPE() {
		for (ControllingLG lg: lgs.values()) {
			if (!this.validLgs.contains(lg.lg))
				continue; // skip lgs that aren't valid for the case
			if (lg.isVerstossBPE())
				return true;
		}
		return false;
	}


}
