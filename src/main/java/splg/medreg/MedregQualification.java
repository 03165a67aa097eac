/*
 * Holds one qualification parsed from JSON: year is a number cast to int, country is a string, and
 * date is dd.MM.yyyy text.
 */
package splg.medreg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import splg.util.json.JsonObject;

public class MedregQualification {
    public String title;
    public int year;
    public String country;
    public Date date;

    private static SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");

    public static MedregQualification fromJSON(String title, JsonObject o) {
        MedregQualification q = new MedregQualification();

        q.title = title;
        // The cast truncates, so 1998.0 becomes 1998.
        q.year = (int)o.entries.get("year").asNumber().value;
        q.country = o.entries.get("country").asString().value;

        try {
            q.date = fmt.parse(o.entries.get("date").asString().value);
        } catch (ParseException e) {}

        return q;
    }

}
