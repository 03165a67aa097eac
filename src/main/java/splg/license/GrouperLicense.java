/*
 * Holds a license made of licensee, version, type, creation time and modules, guarded by a code
 * derived from those fields through a key-XORed SHA-1 digest. Instances come either from parsing
 * text (file or Reader) or from constructors that compute the code themselves. write and toString
 * emit the line layout that read parses. isValid and isModuleValid recompute the code and compare
 * it, so changing any field after the code is set makes the license invalid. An empty licensecode
 * marks input that could not be parsed.
 */
package splg.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GrouperLicense {

    /**
     * This one pattern is used to parse, write and hash the creation time, so times carry second
     * precision and text written by write parses back to the same code.
     */
    private static DateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * These bytes are cycled over the hash input in calculateLicensecode.
     */
    private byte[] key = "SPLG Grouper Version {0}".getBytes(StandardCharsets.UTF_8);

    private String licensee;
    private int version;
    private GrouperLicenseType type;
    private Date created;
    private List<GrouperLicenseModule> modules = new ArrayList<>();
    /**
     * An empty string marks an invalid license and is checked before any other field is used.
     */
    private String licensecode;

    /**
     * Loads a license from a file
     */
    public GrouperLicense(File f)  {

        // The outer catch covers failures other than IOException, such as a null file reaching the
        // FileInputStream constructor.
        try {
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                read(r);
            } catch (IOException e) {
                licensecode = ""; // invalid
            }
        } catch (Exception e) {
            licensecode = ""; // invalid
        }

    }

    /**
     * No catch is needed here, because read turns every failure into an empty licensecode.
     */
    public GrouperLicense(Reader r) {
        read(r);
    }

    /**
     * Does not throw an exception for invalid input.
     *
     * @param r A Reader stream with the complete file content.
     */
    public void read(Reader r) {
        try {
            BufferedReader br = new BufferedReader(r);

            List<String> lines = new ArrayList<>();

            String line = br.readLine();
            while (line != null) {
                // Lines are trimmed and blank ones skipped, so the empty line that write emits
                // does not shift the fixed positions below.
                line = line.trim();
                if (!line.isEmpty())
                    lines.add(line);
                line = br.readLine();
            }
            if (lines.size() < 4) {
                licensecode = ""; // invalid
                return;
            }

            licensee = lines.get(0);

            // The second line is "<version> <type>", e.g. "12 Kantonslizenz" gives pos 2, version
            // 12 and type Kantonslizenz; with no space pos is -1, substring throws, and the
            // license becomes invalid.
            int pos = lines.get(1).indexOf(' ');
            version = Integer.parseInt(lines.get(1).substring(0, pos));
            type = GrouperLicenseType.valueOf(lines.get(1).substring(pos + 1).trim());
            created = datefmt.parse(lines.get(2));
            licensecode = lines.get(3);

            // Lines from the fifth on are module names, and the "Modules:" header is skipped; an
            // unknown name makes valueOf throw, which marks the whole license invalid.
            for (String modul : lines.subList(4, lines.size())) {
                if (modul.equals("Modules:")) continue; // ignore lines before
                modules.add(GrouperLicenseModule.valueOf(modul));
            }

        } catch (Exception e) {
            licensecode = ""; // invalid
        }

    }

    public GrouperLicense(String licensee, int version, GrouperLicenseType type,
                          GrouperLicenseModule... modules) {
        this(licensee, version, type, new Date(), modules);
    }

    public GrouperLicense(String licensee, int version, GrouperLicenseType type,
                          Date date, GrouperLicenseModule... modules) {
        this.licensee = licensee;
        this.version = version;
        this.type = type;
        this.created = date;
        if (modules != null) {
            this.modules.addAll(Arrays.asList(modules));
        }
        // The code is derived from the fields just set, so a license built here passes the code
        // check in isValid.
        licensecode = calculateLicensecode();
    }

    public void addModule(GrouperLicenseModule modul) {
        modules.add(modul);
        // Recomputed because the module list is part of the hash; without it, isValid would fail
        // after adding a module.
        licensecode = calculateLicensecode();
    }

    public boolean isValid(int versionshort) {

        if (licensecode.isEmpty()) {
            return false;
        }
        // A mismatch means a field no longer matches the stored code, as after editing a license
        // file by hand.
        if (!licensecode.equals(calculateLicensecode())) {
            return false;
        }

        // development lic valid 3 months
        if (type.equals(GrouperLicenseType.Entwicklerlizenz)) {
            // today is captured before the calendar is reset to the creation time; the license
            // expires at the same time of day three months and one day after creation.
            Calendar now = Calendar.getInstance();
            Date today = now.getTime();
            now.setTime(created);
            now.setLenient(true);
            now.add(Calendar.MONTH, 3);
            now.add(Calendar.DATE, 1);
            if (now.getTime().before(today)) {
                return false;
            }
        }

        // The requested version may not exceed the licensed one: version 12 accepts 11 and 12 but
        // not 13.
        return versionshort <= version;
    }

    public boolean isModuleValid(GrouperLicenseModule module) {

        if (licensecode.isEmpty()) {
            return false;
        }
        if (!licensecode.equals(calculateLicensecode())) {
            return false;
        }

        return modules.contains(module);
    }

    public List<GrouperLicenseModule> getModules() {
        // Returns a new list, so callers cannot change the modules that the code was computed
        // from.
        return new ArrayList<>(modules);
    }

    public String getLicensee() {
        return licensee;
    }

    public int getVersion() {
        return version;
    }

    public GrouperLicenseType getType() {
        return type;
    }

    public Date getCreated() {
        return created;
    }

    public String getLicensecode() {
        return licensecode;
    }

    public String getFilename() {

        // For licensee "A B" with the acute and psychiatry modules and version 12, this gives
        // "License_A B_AP_12.txt", sanitized to "License_A-B_AP_12.txt"; letters are added only
        // while the code checks out.
        String filename = "License_";

        if (!licensee.isEmpty()) {
            filename += licensee + "_";
        }
        if (isModuleValid(GrouperLicenseModule.Grouper_Akutsomatik)) {
            filename += "A";
        }
        if (isModuleValid(GrouperLicenseModule.Grouper_Rehabilitation)) {
            filename += "R";
        }
        if (isModuleValid(GrouperLicenseModule.Grouper_Psychiatrie)) {
            filename += "P";
        }

        // Adds the separator before the version when module letters were appended; with no letters
        // the string already ends in "_", giving e.g. "License_12.txt".
        if (!filename.endsWith("_")) {
            filename += "_";
        }
        filename += version + ".txt";

        return sanitize(filename);
    }

    /**
     * Returns a unique directory for the license type.
     */
    public String getDirectory() {
        return type.toString();
    }

    public void write(File dir) throws IOException {
        // Licenses are grouped into a subdirectory named after the type, created at one level
        // only.
        File subdir = new File(dir, getDirectory());
        if (!subdir.exists()) {
            subdir.mkdir();
        }
        File f = new File(subdir, getFilename());

        try(PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));) {

            writer.println(licensee);
            writer.println(version + " " + type);
            writer.println(datefmt.format(created));
            writer.println(licensecode);

            // This blank line and the "Modules:" header are both skipped by read, so the file
            // parses back unchanged.
            writer.println();

            writer.println("Modules:");
            for (GrouperLicenseModule modul : modules) {
                writer.println(modul);
            }

        }
    }

    /**
     * Replaces spaces, umlauts and accented characters
     */
    public static String sanitize(String input) {
        // Umlauts become two letters, while the accented a, e and c forms become a single
        // lowercase letter, even for capitals.
        input = input.replace(" ", "-");
        input = input.replace("\u00e4", "ae");
        input = input.replace("\u00f6", "oe");
        input = input.replace("\u00fc", "ue");
        input = input.replace("\u00c4", "Ae");
        input = input.replace("\u00d6", "Oe");
        input = input.replace("\u00dc", "Ue");

        input = input.replace("\u00c0", "a");
        input = input.replace("\u00c1", "a");
        input = input.replace("\u00c2", "a");
        input = input.replace("\u00e0", "a");
        input = input.replace("\u00e1", "a");
        input = input.replace("\u00e2", "a");

        input = input.replace("\u00e8", "e");
        input = input.replace("\u00e9", "e");
        input = input.replace("\u00ea", "e");
        input = input.replace("\u00c8", "e");
        input = input.replace("\u00c9", "e");
        input = input.replace("\u00ca", "e");

        input = input.replace("\u00e7", "c");
        return input;
    }

    /**
     * Creates a long hex code representing this license.
     */
    private String calculateLicensecode() {
        StringBuilder sb = new StringBuilder();
        // Fields are joined without separators in a fixed order, and modules in list order, so
        // reordering modules changes the code.
        sb.append(licensee);
        sb.append(version);
        sb.append(type);
        sb.append(datefmt.format(created));
        for (GrouperLicenseModule modul : modules) {
            sb.append(modul.toString());
        }

        // Get the license digest
        byte[] inputBytes = sb.toString().getBytes(Charset.forName("UTF-8"));
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

            // XOR with key
            for (int i = 0, j = 0; i < inputBytes.length; i++, j++) {
                // j wraps to 0 at the end of the key, so input byte number key.length is XORed
                // with key[0] again.
                if (j >= key.length) j = 0;
                inputBytes[i] = (byte) (inputBytes[i] ^ key[j]);
            }

            StringBuilder hexString = new StringBuilder();
            byte[] mdbytes = messageDigest.digest(inputBytes);
            // SHA-1 yields 20 bytes, printed as 10 groups of four hex digits joined by dashes, 49
            // characters in all.
            for (int i = 0; i < mdbytes.length; i++) {
                if (i > 0 && i % 2 == 0) hexString.append("-");
                hexString.append(String.format("%02x", mdbytes[i]));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // An empty code here makes isValid and isModuleValid return false.
            return "";
        }
    }

    /**
     * Returns the lic file in a given directory. Returns only the first lic file
     * found, if there is any.
     */
    public static File getLicFile(File dir) {
        // listFiles is not sorted, so when several files match, which one is returned depends on
        // the listing order; the name test ignores case.
        if (!dir.isDirectory()) return null;
        if (dir.listFiles() == null) return null;
        for (File f : dir.listFiles()) {
            if (f.getName().toLowerCase().startsWith("license") && f.getName().toLowerCase().endsWith(".txt")) {
                return f;
            }
        }
        return null;
    }

    /**
     * Returns the license as plain text
     */
    @Override
    public String toString() {

        // Invalid licenses print as an empty string instead of their partial fields.
        if (licensecode == null || licensecode.equals("")) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Uses CRLF line ends and no blank line before "Modules:", which read accepts just as well
        // because blank lines are skipped.
        sb.append(licensee).append("\r\n");
        sb.append(version + " " + type).append("\r\n");
        sb.append(datefmt.format(created) + "\r\n");
        sb.append(licensecode).append("\r\n");

        sb.append("Modules:\r\n");
        for (GrouperLicenseModule module : modules) {
            sb.append(module).append("\r\n");
        }

        return sb.toString();
    }

}
