/*
 * Holds a title and an inclusive year range; fromJSON reads the range from the keys von and bis,
 * and toJSON writes it back without the title.
 */
package splg.mfzo.config;

import splg.util.json.JsonObject;

public class MFZOOverride {
    public String title;
    public int validFromYear;
    public int validToYear;

    public MFZOOverride(String title, int validFromYear, int validToYear) {
        this.title = title;
        this.validFromYear = validFromYear;
        this.validToYear = validToYear;
    }

    public boolean isValid(int year) {
        // Both ends are inclusive, so for 2017 to 2020, isValid(2020) is true and isValid(2021) is
        // false.
        return (validFromYear <= year) && (year <= validToYear);
    }

    public static MFZOOverride fromJSON(String title, JsonObject json) {
        // An absent von defaults to 2017 and an absent bis to 9999. Both are cast to int, so a bis
        // of 2020.7 becomes 2020.
        int von = (int)(json.entries.containsKey("von") ? json.entries.get("von").asNumber().value : 2017);
        double bis = json.entries.containsKey("bis") ? json.entries.get("bis").asNumber().value : 9999;
        return new MFZOOverride(title,von,(int)bis);
    }

    public String toJSON(String indent) {
        return String.format("%s{\"von\": %d, \"bis\": %d}",indent,validFromYear,validToYear);
    }
}
