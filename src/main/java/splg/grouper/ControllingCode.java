/*
 * Wraps a code with flags, and hasLA and hasLAAlt start true.
 */
package splg.grouper;

import splg.definition.splgdefinition.Code;

public class ControllingCode {
	public Code code;
	public boolean ambExt;
	public boolean light;
	public boolean hasLA = true;
	public boolean hasLAAlt = true;

	public ControllingCode(Code code, boolean ambExt, boolean light) {
		this.code = code;
		this.ambExt = ambExt;
		this.light = light;
	}

	/**
	 * Lists the name plus each set flag, e.g. "(X, light, has-la, has-la-alt)", and needs code to
	 * be non-null.
	 */
	public String toString() {
		String s = "(" + code.name;
		if (this.ambExt)
			s += ", amb-ext";
		if (this.light)
			s += ", light";
		if (this.hasLA)
			s += ", has-la";
		if (this.hasLAAlt)
			s += ", has-la-alt";

		return s + ")";
	}

}
