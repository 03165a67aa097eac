/*
 * Holds a title with its year, country and date, and converts it to and from a one-line JSON
 * object. Validity depends only on the year; the date is kept and written as dd.MM.yyyy through
 * one static format shared by all instances.
 */
package splg.mfzo.config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import splg.util.json.JsonObject;

public class MFZOQualification {
    public String title;
    public int year;
    public String country;
    public Date date;

    /**
     * SimpleDateFormat is lenient by default, so out-of-range day or month values roll over
     * instead of failing.
     */
    public static SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");


    public MFZOQualification(String title, int year, String country, String date) {
        this.title = title;
        this.year = year;
        this.country = country;
        try {
            // A null or empty date falls back to 1 January of the title year.
            if (date == null || date.isEmpty()) date = String.format("01.01.%04d",year);
            this.date = fmt.parse(date);
        }
        catch (ParseException ex) {
            // kein Datum Tag.Monat.Jahr: Jahresbeginn, wie bei fehlendem Datum
            this.date = new GregorianCalendar(year, Calendar.JANUARY, 1).getTime();
        }
    }

    public MFZOQualification(String title, int year, String country, Date date) {
        this.title = title;
        this.year = year;
        this.country = country;
        this.date = date;
        if (this.date == null) {
            try {
                // If this parse fails, the date stays null.
                this.date = fmt.parse(String.format("01.01.%04d",year));
            }
            catch (ParseException ex) {
                // ignore
            }
        }
    }

    /**
     * Valid from the title year on: a title from 2015 is valid for 2015 and 2020, but not for
     * 2014.
     */
    public boolean isValid(int year) {
        return this.year <= year;
    }

    public static MFZOQualification fromJSON(String title, JsonObject json) {
        // A missing year reads as 0, which makes the title valid for every non-negative year.
        int year = (int)(json.entries.containsKey("year") ? json.entries.get("year").asNumber().value : 0);
        String country = json.entries.containsKey("country") ? json.entries.get("country").asString().value : "Schweiz";
        // A missing date gives the fixed 01.01.1900, not the title year, because the string
        // constructor only replaces null or empty strings.
        String date = json.entries.containsKey("date") ? json.entries.get("date").asString().value : "01.01.1900";

        return new MFZOQualification(title,year,country,date);
    }

    public String toJSON(String indent) {
        return String.format("%s{\"year\": %d, \"country\": \"%s\", \"date\": \"%s\"}",
                indent,year,country,fmt.format(date)
        );
    }
}
