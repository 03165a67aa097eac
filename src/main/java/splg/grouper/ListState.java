/*
 * Maps each list state to a fixed integer code and back, so a state can be stored as a number and
 * restored with fromCode.
 */
package splg.grouper;

public enum ListState {
    LOCAL_LIST_EXISTS(1),
    FOREIGN_LIST_EXISTS(2),
    REFERENCE_LIST_EXISTS(3),
    NO_LIST_EXISTS(9);

    private int code;

    ListState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ListState fromCode(int code) {
        switch (code) {
            case 1:
                return LOCAL_LIST_EXISTS;
            case 2:
                return FOREIGN_LIST_EXISTS;
            case 3:
                return REFERENCE_LIST_EXISTS;
            case 9:
                return NO_LIST_EXISTS;
            // Unlisted codes, such as 0, 5 or 10, throw here instead of returning null, since 4
            // through 8 are unassigned.
            default:
                throw new IllegalStateException("Unknown ListState code " + code);
        }
    }
}
