/*
 * Collects the controlling codes of one service group, keyed by string, and derives group-wide
 * verdicts from them. Flags set from the group name's prefix in the constructor combine with the
 * per-code hasLA, hasLAAlt and ambExt flags. The collect methods add the names of codes that meet
 * a condition into a set the caller supplies.
 */
package splg.grouper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ControllingLG {
	public String lg;
	public Map<String, List<ControllingCode>> codes = new TreeMap<>();
	public Set<String> kinCodes = new TreeSet<>();
	public boolean verstossKind = false;
	public boolean isLight;
	public boolean isBP;
	public boolean isBPM;
	public boolean isBPE;
	public boolean isNEO;


	public ControllingLG(String lg) {
		this.lg = lg;
		// These are only prefix tests: "BPE1" sets isBP and isBPE, while isBPM needs the exact
		// name "BPM".
		if (lg.startsWith("BP")) {
			isBP = true;
			if (lg.equals("BPM"))
				isBPM = true;
			if (lg.startsWith("BPE"))
				isBPE = true;
		}
		if (lg.startsWith("NEO") || lg.startsWith("KNEO"))
			isNEO = true;
		if (lg.startsWith("RHE"))
			isLight = true;
	}

	public String toString() {
		return "ControllingLG{" +
				"lg='" + lg + '\'' +
				", codes=" + codes.values() +
				", kinCodes=" + kinCodes +
				", verstossKind=" + verstossKind +
				", isLight=" + isLight +
				", isBP=" + isBP +
				", isBPM=" + isBPM +
				", isBPE=" + isBPE +
				'}';
	}

	/**
	 * True when every code has hasLA, and also when there are no codes at all.
	 */
	public boolean hasLA() {
		for (List<ControllingCode> codeList: codes.values())
			for (var ccode: codeList) {
				if (!ccode.hasLA)
					return false;
			}
		return true;
	}

	public boolean hasLAAlt() {
		for (List<ControllingCode> codeList: codes.values())
			for (var ccode: codeList) {
				if (!ccode.hasLAAlt)
					return false;
			}
		return true;
	}

	public boolean isAmbExt() {
		for (List<ControllingCode> codeList: this.codes.values())
			for (var ccode: codeList) {
				if (ccode.ambExt)
					return true;
			}
		return false;
	}

	/**
	 * With no codes both checks are true, so an empty group is never a violation.
	 */
	public boolean isVerstoss() {
		return !hasLA() && !hasLAAlt();
	}

	public boolean isVerstossBPM() {
		// Requires a violation that no code excuses through ambExt, in a group that isn't light.
		return isVerstoss() && !isAmbExt() && !isLight && isBPM;
	}

	public boolean isVerstossBPE() {
		return isVerstoss() && !isAmbExt() && !isLight && isBPE;
	}

	/**
	 * Names go into a set, so a name listed by several codes appears only once.
	 */
	public void collectCodesNoLA(Set<String> result) {
		for (String code: this.codes.keySet())
			for (var ccode: this.codes.get(code)) {
				if (!ccode.hasLA && !ccode.hasLAAlt)
					result.add(ccode.code.name);
			}
	}

	public void collectCodesNoLAAlt(Set<String> result) {
		for (String code: this.codes.keySet())
			for (var ccode: this.codes.get(code)) {
				if (!ccode.hasLAAlt)
					result.add(ccode.code.name);
			}
	}

	/**
	 * Adds only the codes that pass through the alternative flag alone.
	 */
	public void collectCodesOKLAAlt(Set<String> result) {
		for (String code: this.codes.keySet())
			for (var ccode: this.codes.get(code)) {
				if (!ccode.hasLA && ccode.hasLAAlt)
					result.add(ccode.code.name);
			}
	}

	public void collectCodesAmbExt(Set<String> result) {
		for (String code: this.codes.keySet())
			for (var ccode: this.codes.get(code)) {
				if (ccode.ambExt)
					result.add(ccode.code.name);
			}
	}

	public void collectCodes(Set<String> result) {
		for (String code: this.codes.keySet())
			for (var ccode: this.codes.get(code))
				result.add(ccode.code.name);
	}

}
