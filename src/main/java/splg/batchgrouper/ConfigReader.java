/*
 * Builds a Config for a Bereich and language by first setting the input, output and lib
 * directories under the base directory. It then reads SPLG_settings.ini there as key=value lines
 * and overrides the fields it names. The encoding is sniffed from a UTF-8 BOM beforehand,
 * otherwise ISO-8859-1. Any IOException, including a missing file, is ignored, so callers get
 * defaults plus whatever was parsed before the failure.
 */
package splg.batchgrouper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import splg.data.fallzuteilung.Bereich;

public class ConfigReader {
	
	private static String FILENAME = "SPLG_settings.ini";
	
	public static Config readConfig(File basedir, Bereich bereich, String lang) {
		Config config = new Config(bereich, lang);
		
		config.indir = new File(basedir, "1_input");
		config.outdir = new File(basedir, "2_output");
		config.libdir = new File(basedir, "4_lib");
		
		File f = new File(basedir, FILENAME);
		// The encoding is decided by a separate read of the first bytes before the reader is
		// opened.
		String enc = determineEncoding(f);

		try (BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(f), enc))) {

			String l = rd.readLine();
			// Only under UTF-8 does the BOM decode to U+FEFF; without stripping it, the first key
			// would match no case.
			if (l != null && l.startsWith("\ufeff")) l = l.substring(1);  // Strip out any BOM at the start of the file

			while (l != null) {
				String ls = l.trim();
				if (ls.isEmpty() || ls.startsWith(";") || ls.startsWith("#")) {
					// ignore empty and comment lines
				} else {
					// The limit of 2 keeps '=' inside values, so "HEADER1=a=b" yields value "a=b";
					// a line without '=' gets an empty value.
					String kv[] = ls.split("=", 2);
					String key = kv[0].trim();
					String val = kv.length > 1 ? kv[1].trim() : "";
					
					// Keys are case-sensitive, and a repeated key lets the later line win.
					switch (key) {
					case "GAF":
						// Values other than "1" or "2" leave both GAF flags false.
						if (val.equals("1")) {
							// GAF
							config.includeGAF = true;
						} else if (val.equals("2")) {
							// GAF followed by explanation string when output to txt file
							config.includeVerboseGAF = true;
						}
						break;
					case "MFZ":
						if (val.equals("1")) config.includeMFZSpital = true;
						break;
					case "MFZO":
						if (val.equals("1")) config.includeMFZOp = true;
						break;
					case "SPLG":
						if (val.equals("1")) config.includeSPLG = true;
						break;
					case "DIR-IN":
					case "DirIn":
						{
							File dir = new File(val);
							// A relative path is resolved against the settings file's directory,
							// i.e. basedir, so "DirIn=data" gives basedir/data.
							if (dir.isAbsolute()) config.indir = dir;
							else config.indir = new File(f.getParentFile(), val);
						}
						break;
					case "DIR-OUT":
					case "DirOut":
						{
							File dir = new File(val);
							if (dir.isAbsolute()) config.outdir = dir;
							else config.outdir = new File(f.getParentFile(), val);
						}
						break;
					case "DEFVERSION":
					case "DefVersion":
						config.defversion = val;
						break;
					case "HEADER1":
						if (val.isEmpty()) {
							config.header1 = "";
						} else {
							config.header1 = val;
						}
						break;
					case "HEADER2":
						if (val.isEmpty()) {
							config.header2 = "";
						} else {
							config.header2 = val;
						}
						break;
					case "HEADER3":
						if (val.isEmpty()) {
							config.header3 = "";
						} else {
							config.header3 = val;
						}
						break;
					case "FOOTER1":
						if (val.isEmpty()) {
							config.footer1 = "";
						} else {
							config.footer1 = val;
						}
						break;
					case "FOOTER2":
						if (val.isEmpty()) {
							config.footer2 = "";
						} else {
							config.footer2 = val;
						}
						break;
					case "FOOTER3":
						if (val.isEmpty()) {
							config.footer3 = "";
						} else {
							config.footer3 = val;
						}
						break;
					case "KANTON":
						config.wohnkanton = val;
						break;
					case "SUPPRESS-FALLID-CHECK":
						if (val.equals("1")) config.suppressFallidCheck = true;
						break;
					default:
						System.out.println("Unbekannten Settings-Eintrag gefunden: "+key);
					}
				}
				l = rd.readLine();
			}
			
		} catch (IOException ex) {
			// do nothing
		}
		
		return config;
	}
	
	private static String determineEncoding(File f) {
		String enc = "ISO-8859-1"; // Default-Encoding
		try (InputStream is = new java.io.FileInputStream(f)) {
			int b1 = is.read(), b2 = is.read(), b3 = is.read();
			// read() returns -1 past end of file, so files shorter than three bytes keep
			// ISO-8859-1.
			if (b1 == 0xef && b2 == 0xbb && b3 == 0xbf) enc = "UTF-8";
		} catch (IOException ex) {
			// do nothing
		}
		return enc;
	}
	

}
