/*
 * Builds one person from its JSON object. name and sortname are required strings, and every other
 * key is taken as a qualification title whose value is parsed by MedregQualification.
 */
package splg.medreg;

import java.util.ArrayList;
import java.util.List;

import splg.util.json.JsonObject;

public class MedregPerson {
    public String gln;
    public String name;
    public String sortname;
    public List<MedregQualification> qualifications = new ArrayList<>();

    public static MedregPerson fromJSON(String gln, JsonObject o) {
        MedregPerson person = new MedregPerson();

        person.gln = gln;
        person.name = o.entries.get("name").asString().value;
        person.sortname = o.entries.get("sortname").asString().value;

        for (String key : o.entries.keySet()) {
            // Every remaining key, whatever its name, is read as a qualification object.
            if ((key.equals("name")) || (key.equals("sortname"))) continue;
            person.qualifications.add(MedregQualification.fromJSON(key, o.entries.get(key).asObject()));
        }

        return person;
    }

}
