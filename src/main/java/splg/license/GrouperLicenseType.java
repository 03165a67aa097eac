package splg.license;

/**
 * License kinds; each name doubles as a file line and a directory name.
 */
public enum GrouperLicenseType {
    Interne_Lizenz,
    ZH_Listenspital,
    Kantonslizenz,
    Kantonslizenz_Sammel,
    Hplus_Lizenz,
    Andere_Lizenz,
    IT_Partner_Lizenz,
    Entwicklerlizenz;
}
