/*
 * Lists the three catalogs that a code can come from: CHOP, ICD and AD.
 */
package splg.definition.splgcatalog;

public enum CatalogType {
    CHOP,
    ICD,
    AD
    ;
}
