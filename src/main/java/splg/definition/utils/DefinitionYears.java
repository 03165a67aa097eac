/*
 * Maps a catalog type and a version string, whose first four characters are a year, to the catalog
 * year to use. CHOP and AD give back the same year for 2012 to 2023, while ICD maps each year to
 * an earlier even-year release. A year outside those tables throws.
 */
package splg.definition.utils;

import splg.definition.splgcatalog.CatalogType;

public class DefinitionYears {
	
	public static int getYear(CatalogType  type, String version) {
		switch (type) {
		case CHOP: return getYearCHOP(version);
		case ICD: return getYearICD(version);
		case AD: return getYearAD(version);
		}
		// Reached only when type is a constant other than CHOP, ICD or AD.
		throw new IllegalStateException();
	}
	
	
	public static int getYearAD(String version) {
		switch (getYear(version)) {
		case 2012: return 2012;
		case 2013: return 2013;
		case 2014: return 2014;
		case 2015: return 2015;
		case 2016: return 2016;
		case 2017: return 2017;
		case 2018: return 2018;
		case 2019: return 2019;
		case 2020: return 2020;
		case 2021: return 2021;
		case 2022: return 2022;
		case 2023: return 2023;
		default: throw new RuntimeException("please define ad version for year " + getYear(version));
		}
	}

	
	public static int getYearCHOP(String version) {
		switch (getYear(version)) {
		case 2012: return 2012;
		case 2013: return 2013;
		case 2014: return 2014;
		case 2015: return 2015;
		case 2016: return 2016;
		case 2017: return 2017;
		case 2018: return 2018;
		case 2019: return 2019;
		case 2020: return 2020;
		case 2021: return 2021;
		case 2022: return 2022;
		case 2023: return 2023;
		default: throw new RuntimeException("please define chop version for year " + getYear(version));
		}
	}

	
	public static int getYearICD(String version) {
		switch (getYear(version)) {
		// Example: version "2015..." gives 2015, which maps to ICD 2014.
		case 2012: return 2010;
		case 2013: return 2012;
		case 2014: return 2012;
		case 2015: return 2014;
		case 2016: return 2014;
		case 2017: return 2016;
		case 2018: return 2016;
		case 2019: return 2018;
		case 2020: return 2018;
		case 2021: return 2021;
		case 2022: return 2022;
		case 2023: return 2022;
		default: throw new RuntimeException("please define icd version for year " + getYear(version));
		}
	}


	/**
	 * Needs at least four leading digits, otherwise parsing or substring throws.
	 */
	public static int getYear(String version) {
		return Integer.parseInt(version.substring(0, 4));
	}


	/**
	 * Returns the text after the first underscore, e.g. "2020.1_ab" gives "ab", or "" when there
	 * is none.
	 */
	public static String getSuffix(String version) {
		int i = version.indexOf('_');
		if (i == -1)
			return "";
		return version.substring(i + 1);
	}
	
}
