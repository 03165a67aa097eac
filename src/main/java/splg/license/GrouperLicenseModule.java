package splg.license;

/**
 * Module names are written and parsed by their exact enum constant names.
 */
public enum GrouperLicenseModule {
    Grouper_Akutsomatik,
    Grouper_Rehabilitation,
    Grouper_Psychiatrie,
    Akutsomatik_LC_Basis,
    Akutsomatik_LC_AVS
}
