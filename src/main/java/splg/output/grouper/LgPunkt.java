/*
 * Pairs a text with a point value, read from and written back to the form "text*value".
 */
package splg.output.grouper;

import java.util.Locale;

public class LgPunkt {
	private String lg;
	private double punkte;
	
	public LgPunkt(String lg, double punkte) {
		this.lg = lg;
		this.punkte = punkte;
	}
	
	/**
	 * Splits at the first '*': "A*2.5" gives "A" and 2.5. Without a '*', substring throws.
	 */
	public static LgPunkt parse(String part) {
		int astpos = part.indexOf('*');
		return new LgPunkt(part.substring(0, astpos), Double.parseDouble(part.substring(astpos + 1)));
	}
	
	public String getLg() {
		return lg;
	}
	
	public double getPunkte() {
		return this.punkte;
	}
	
	/**
	 * Uses a dot and one decimal, so 3 prints "3.0".
	 */
	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "%s*%.1f", lg, punkte);
	}
}
