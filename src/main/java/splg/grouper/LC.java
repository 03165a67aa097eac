/*
 * Lists the LC states, each with a fixed number returned by code(). That number, not the ordinal,
 * is what the enum exposes; for example LA_VERSTOSS_QUER has code 31.
 */
package splg.grouper;

/**
 * Enumeration der LCs die vom Grouper unterstützt werden.
 */
public enum LC {
    LA_OK(0),
    LA_OK_ALT(10),
    LA_OK_AMB(11),
    LA_OK_LIGHT(12),
    LA_VERSTOSS(30),
    LA_VERSTOSS_QUER(31),
    LA_VERSTOSS_ALT(40),
    LA_VERSTOSS_BPM(41),
    LA_VERSTOSS_BPE(42),
    LA_VERSTOSS_KIN(50),
    LA_UNBEKANNT(99);

    private int code;

    LC(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
