/*
 * Scans one directory, once and only in the constructor, and sorts its entries by case-insensitive
 * name prefix into a single splg_ definition file, a single catalog_ file, any number of
 * spitalliste files and a whitelist. The getters only return what that scan found.
 */
package splg.configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import splg.exception.GrouperException;

public class GrouperConfiguration {

	private File defdir;
	
	private File defFile;
	private File catalogFile;
	private List<File> spitallisten = new ArrayList<>();
	private File whitelist;

	public GrouperConfiguration(File defdir) {
		this.defdir = defdir;

		// A null or non-directory argument leaves every file field null and the list empty,
		// without raising an error.
		if (defdir == null || !defdir.isDirectory()) {
			return;
		}

		for (File f : defdir.listFiles()) {
			if (f.getName().toLowerCase().startsWith("splg_")) {
				// A second splg_ or catalog_ match throws GrouperException, while a second
				// whitelist match silently replaces the first; which one wins depends on listFiles
				// order.
				if (defFile != null) {
					throw new GrouperException("More than one def file found: " + defFile + " and " + f);
				}
				defFile = f;
			} else if (f.getName().toLowerCase().startsWith("catalog_")) {
				if (catalogFile != null) {
					throw new GrouperException("More than one catalog file found: " + catalogFile + " and " + f);
				}
				catalogFile = f;
			} else if (f.getName().toLowerCase().startsWith("spitalliste")) {
				spitallisten.add(f);
			} else if (f.getName().toLowerCase().startsWith("whitelist")) {
				whitelist = f;
			}
		}
	}

	/**
	 * @return the defdir
	 */
	public File getDefDir() {
		return defdir;
	}

	
	/**
	 * @return the defFile
	 */
	public File getDefFile() {
		return defFile;
	}
	
	/**
	 * @return the catalogFile
	 */
	public File getCatalogFile() {
		return catalogFile;
	}
	
	/**
	 * @return the spitallisten
	 */
	public List<File> getSpitallisten() {
		// Returns the field itself, so changes by the caller affect this configuration.
		return spitallisten;
	}
	
	/**
	 * @return the whitelist
	 */
	public File getWhitelist() {
		return whitelist;
	}
	

}
