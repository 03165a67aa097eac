package splg.definition.splgcatalog;

public class CatalogCode {

    public static String abbrevCode(CatalogType type, String code) {
        String result = "";
        if (type == CatalogType.ICD) {
            // Remove decimal points for ICD
            //-----------------------------
            result = code.replace(".", "");
        } else if (type == CatalogType.CHOP) {
            // Remove first character and decimal points for CHOP
            //---------------------------------------------------
            result = code.substring(1).replace(".", "");
        } else { // AD
            // Leave as is for AD
            //-------------------
            result = code;
        }
        return result;

    }


}
