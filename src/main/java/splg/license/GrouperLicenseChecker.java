package splg.license;

import java.io.File;

import splg.data.fallzuteilung.Bereich;
import splg.definition.splgdefinition.SplgDefinition;

public class GrouperLicenseChecker {

    /**
     * Checks if the license is valid for the given grouper version, definition year and bereich.
     * Throws an exception if not valid.
     */
    public static void check(GrouperLicense license, int versionshort, Bereich bereich, SplgDefinition definition) {
        if (!license.isValid(versionshort)) {
            throw new IllegalStateException("License not valid for grouper " + versionshort);
        }

        int limit = definition.getYear();
        // Lizenzen bis Version 10 kodieren das Definitionsjahr 2021 als Version 10
        int versiondef = limit;
        if (license.getVersion() <= 10) {
            versiondef = 10 + (limit - 2021);
        }
        if (!license.isValid(versiondef)) {
            throw new IllegalStateException("License not valid for definition year " + limit);
        }

        checkBereich(license, bereich);
    }

    private static void checkBereich(GrouperLicense license, Bereich bereich) {
        if (bereich == Bereich.Akutsomatik) {
            if (!license.isModuleValid(GrouperLicenseModule.Grouper_Akutsomatik)) {
                throw new IllegalStateException("License not valid for Akutsomatik");
            }
        }
        if (bereich == Bereich.Rehabilitation) {
            if (!license.isModuleValid(GrouperLicenseModule.Grouper_Rehabilitation)) {
                throw new IllegalStateException("License not valid for Rehabiliation");
            }
        }
        if (bereich == Bereich.Psychiatrie) {
            if (!license.isModuleValid(GrouperLicenseModule.Grouper_Psychiatrie)) {
                throw new IllegalStateException("License not valid for Psychiatrie");
            }
        }
    }

    /**
     * Finds a license file in the given definition directory, in the parent directory
     * and in the grandparent directory.
     */
    public static GrouperLicense findLicense(File definitionDir) {
        File lic = GrouperLicense.getLicFile(definitionDir);

        if (lic == null) {
            lic = GrouperLicense.getLicFile(definitionDir.getParentFile());
        }
        if (lic == null) {
            lic = GrouperLicense.getLicFile(definitionDir.getParentFile().getParentFile());
        }
        if (lic == null) {
            throw new IllegalStateException("License file not found");
        }
        return new GrouperLicense(lic);
    }
}
