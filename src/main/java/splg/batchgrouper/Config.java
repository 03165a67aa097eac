/*
 * Holds the settings for a batch grouping run as public mutable fields, with default header and
 * footer texts taken from a text catalogue. Both constructors set the catalogue and then call
 * init, which stores the area and fills in the three headers and, depending on the area, the three
 * footers. Callers then set directories, version, canton and the include flags directly, and the
 * getters return the fields unchanged.
 */
package splg.batchgrouper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import splg.data.fallzuteilung.Bereich;
import splg.grouper.GrouperStateCallback;
import splg.util.Texts;

public class Config {

	/**
	 * Default catalogue. The two-argument constructor replaces it before init runs, so the texts
	 * come out in the requested language.
	 */
	public Texts t = Texts.get();

	public boolean includeSPLG = false;
	public boolean includeMFZSpital = false;
	public boolean includeMFZOp = false;
	public boolean includeGAF = false;
	public boolean includeVerboseGAF = false;

	public File indir, infile = null, outdir, libdir;
	public String defversion, header1, footer1, header2, footer2, header3, footer3, wohnkanton;
	public Bereich bereich;
	public boolean suppressFallidCheck = false;

	public GrouperStateCallback callback;

	public List<File> additionalInputFiles = new ArrayList<>();

	public Config(Bereich bereich, String language) {
		// This must come before init, because init reads every header and footer text through t.
		this.t = Texts.get(language);
		init(bereich);
	}

	public Config(Bereich bereich) {
		init(bereich);
	}

	/**
	 * If bereich is null or is not one of the three areas tested below, the headers are still set
	 * but the footers stay null.
	 */
	private void init(Bereich bereich) {

		this.bereich = bereich;

		header1 = t.text("config_header1");
		header2 = t.text("config_header2");
		header3 = t.text("config_header3");

		// Fusszeilen je nach Bereich vorbelegen
		if (bereich == Bereich.Akutsomatik) {
			footer1 = t.text("config_footer_akut");
			footer2 = t.text("config_footer_akut");
			footer3 = t.text("config_footer_akut");
		} else if (bereich == Bereich.Rehabilitation) {
			footer1 = t.text("config_footer_reha");
			footer2 = t.text("config_footer_reha");
			footer3 = t.text("config_footer_reha");
		} else if (bereich == Bereich.Psychiatrie) {
			footer1 = t.text("config_footer_psy");
			footer2 = t.text("config_footer_psy");
			footer3 = t.text("config_footer_psy");
		}
	}

	public boolean includeSPLG() { return includeSPLG; }
	public boolean includeMFZSpital() { return includeMFZSpital; }
	public boolean includeMFZOp() { return includeMFZOp; }
	public boolean includeGAF() { return includeGAF; }
	public boolean includeVerboseGAF() { return includeVerboseGAF; }

	public File getDirOut() { return outdir; }
	public File getDirIn() { return indir; }
	/**
	 * Single-file input is chosen only when infile has been set. Otherwise the caller is expected
	 * to read from indir.
	 */
	public boolean isFileInput() { return infile != null; }
	public File getFileIn() { return infile; }

	public File getDirLib() { return libdir; }
	public String getHeader1() { return header1; }
	public String getFooter1() { return footer1; }
	public String getHeader2() { return header2; }
	public String getFooter2() { return footer2; }
	public String getHeader3() { return header3; }
	public String getFooter3() { return footer3; }
	public String getWohnkanton() { return wohnkanton; }
	public String getDefVersion() { return defversion; }

}
