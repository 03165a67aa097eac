/*
 * Runs a line-based TCP service that groups case data on request, one client connection at a time.
 * run() first builds a Grouper through update(), then binds a server socket and reads commands.
 * Each command line is followed by a block of '+'-prefixed data lines and ends with an empty line;
 * readData and clearInput consume the whole block before the command is dispatched. The settings
 * bereich, defversion and outputformat carry over between connections, and changing bereich or
 * defversion rebuilds the grouper. Every reply is a status line, optional '+' lines, then an empty
 * line; HERUNTERFAHREN ends the loop and the grouper is closed in finally.
 */
package splg.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ServerSocketFactory;

import splg.batchgrouper.FalldatenReader;
import splg.data.falldaten.Falldaten;
import splg.data.fallzuteilung.Bereich;
import splg.data.fileformat.FileFormat;
import splg.grouper.Grouper;
import splg.logoutput.DevNullOutput;
import splg.output.grouper.GrouperOutput;

/**
 * Service variant of complete SPLGGrouper with simple socket interface
 */
public class SPLGGrouperService {
    private String hostname = "localhost";
    private int port = 8989;
    /**
     * Passed as the backlog to createServerSocket, where a value of zero or less lets the socket
     * implementation pick its default queue length.
     */
    private int backlog = 0;
    /**
     * Base directory holding the Akut, Reha and Psy definition folders; if --libdir is not given
     * it stays null, and new File(null, "Akut") resolves to a path relative to the working
     * directory.
     */
    private File libdir;
    private Bereich bereich = Bereich.Akutsomatik;
    /**
     * Defaults to one less than the current calendar year, as a string; it names a subdirectory
     * under getDefdir(), and parseData parses its first four characters as a number.
     */
    private String defversion = Integer.toString(Calendar.getInstance().get(Calendar.YEAR) - 1); //NOSONAR
    /**
     * Holds one of JSON, XML or TEXT; GRUPPIEREN treats any value other than XML or JSON as TEXT
     * and sends output.toString().
     */
    private String outputformat = "JSON";
    private boolean silent = false;

    /**
     * Stays null until update() runs; run() calls update() before the try block, so the finally
     * block finds it set.
     */
    private Grouper grouper = null;

    public static void main(String[] args) throws Exception {
        new SPLGGrouperService(args).run();
    }

    /**
     * Only parses the arguments; the grouper is loaded and the port bound later, in run().
     */
    public SPLGGrouperService(String[] args) {
        checkArgs(args);
    }

    /**
     * Calls update() before binding, so a failure to load the grouper throws before any port is
     * opened.
     */
    public void run() throws Exception {
        // update grouper
        update();

        // Binds only to the address resolved from hostname; with the default value the socket
        // listens on the loopback address.
        try (ServerSocket server = ServerSocketFactory.getDefault().createServerSocket(port, backlog, InetAddress.getByName(hostname))) {
            log("SPLG-Grouper running on port: " + port);

            boolean shutdown = false;

            // Connections are served in sequence, so a second client waits in the accept queue
            // until the current one disconnects.
            while (!shutdown) {
                boolean connectionOpen = true;
                try (Socket sock = server.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8));

                    // The first line is the command; readLine returns null once the client closes
                    // its side, which ends the inner loop and returns to accept().
                    String line = reader.readLine();
                    while (line != null) {
                        log(line);

                        // The data block is read before the switch, so every command consumes its
                        // '+' lines and empty terminator, even BEENDEN and HERUNTERFAHREN, which
                        // ignore them.
                        List<String> data = readData(reader);

                        switch (line.toUpperCase()) {
                            case "BEREICH":
                                if (data.isEmpty()) {
                                    respond(writer, "BEREICH FAILED - no data passed");
                                } else {
                                    // Values are compared in lower case, so "Reha", "REHA" and
                                    // "rehabilitation" all select the same Bereich.
                                    switch (data.get(0).toLowerCase()) {
                                        case "akutsomatik":
                                        case "akut":
                                            bereich = Bereich.Akutsomatik;
                                            // update() closes the old grouper and loads one from
                                            // the new bereich's folder, using the defversion that
                                            // is already set.
                                            update();
                                            respond(writer, "BEREICH OK - " + bereich);
                                            break;
                                        case "rehabilitation":
                                        case "reha":
                                            bereich = Bereich.Rehabilitation;
                                            update();
                                            respond(writer, "BEREICH OK - " + bereich);
                                            break;
                                        case "psychiatrie":
                                        case "psy":
                                            bereich = Bereich.Psychiatrie;
                                            update();
                                            respond(writer, "BEREICH OK - " + bereich);
                                            break;
                                        default:
                                            respond(writer, "BEREICH FAILED - invalid bereich " + data.get(0));
                                            break;
                                    }
                                }
                                break;
                            case "DEFVERSION":
                                if (data.isEmpty()) {
                                    respond(writer, "DEFVERSION FAILED - no data passed");
                                } else {
                                    // A version is accepted only if an entry with exactly that
                                    // name exists in the current bereich's folder, which is listed
                                    // again on each request.
                                    if (getDefversions().contains(data.get(0))) {
                                        defversion = data.get(0);
                                        update();
                                        respond(writer, "DEFVERSION OK - " + defversion);
                                    } else {
                                        respond(writer, "DEFVERSION FAILED - unknown defversion " + data.get(0));
                                    }
                                }
                                break;
                            case "OUTPUTFORMAT":
                                if (data.isEmpty()) {
                                    respond(writer, "OUTPUTFORMAT FAILED - no data passed");
                                } else {
                                    // Changing the format leaves the grouper as it is and affects
                                    // only the GRUPPIEREN replies that follow.
                                    switch (data.get(0).toLowerCase()) {
                                        case "json":
                                            outputformat = "JSON";
                                            respond(writer, "OUTPUTFORMAT OK - " + outputformat);
                                            break;
                                        case "xml":
                                            outputformat = "XML";
                                            respond(writer, "OUTPUTFORMAT OK - " + outputformat);
                                            break;
                                        case "text":
                                            outputformat = "TEXT";
                                            respond(writer, "OUTPUTFORMAT OK - " + outputformat);
                                            break;
                                        default:
                                            respond(writer, "OUTPUTFORMAT FAILED - unknown format " + data.get(0));
                                            break;
                                    }
                                }
                                break;
                            case "GRUPPIEREN":
                                if (data.isEmpty()) {
                                    respond(writer, "GRUPPIEREN FAILED - no data passed");
                                } else {
                                    try {
                                        Falldaten falldaten = parseData(data);
                                        // parseData returns null when the reader delivered no case
                                        // from the data block.
                                        if (falldaten == null) {
                                            respond(writer, "GRUPPIEREN FAILED - unknown data format");
                                        } else {
                                            GrouperOutput output = grouper.group(falldaten);
                                            writer.println("GRUPPIEREN OK");
                                            if (outputformat.equals("XML")) {
                                                // XML and JSON are split on CRLF so that each line
                                                // gets its own '+' prefix, the same framing the
                                                // request data uses.
                                                for (String outputLine : output.toXML().split("\r\n")) {
                                                    writer.println("+" + outputLine);
                                                }
                                            } else if (outputformat.equals("JSON")) {
                                                for (String outputLine : output.toJSON().split("\r\n")) {
                                                    writer.println("+" + outputLine);
                                                }
                                            } else {
                                                writer.println("+" + output.toString());
                                            }
                                            writer.println("");
                                            writer.flush();
                                        }
                                    } catch (Exception ex) {
                                        respond(writer, "GRUPPIEREN FAILED - " + ex);
                                        if (!silent)
                                            ex.printStackTrace();
                                    }
                                }
                                break;
                            case "BEENDEN":
                                respond(writer, "BEENDEN OK");
                                // The socket is closed here; the try-with-resources close that
                                // follows has no effect on a socket that is already closed.
                                sock.close();
                                connectionOpen = false;
                                break;
                            case "HERUNTERFAHREN":
                                respond(writer, "HERUNTERFAHREN OK");
                                sock.close();
                                log("Terminate service");
                                shutdown = true;
                                break;
                            default:
                                respond(writer, "FAILURE - unknown command " + line);
                                break;
                        }

                        // Checked before the next readLine, because the socket is already closed
                        // and reading from it would throw.
                        if (!connectionOpen || shutdown)
                            break;

                        line = reader.readLine();
                    }
                } catch (IOException e) {
                    if (!silent)
                        e.printStackTrace();
                }
            }
        } finally {
            this.grouper.close();
        }
    }

    /**
     * File.list returns null if the folder is missing or cannot be read, which gives an empty set;
     * plain files are listed as well as directories, and the TreeSet sorts them and drops
     * duplicates.
     */
    private Set<String> getDefversions() {
        Set<String> versions = new TreeSet<>();
        if (getDefdir().list() != null)
            versions.addAll(Arrays.asList(getDefdir().list()));
        return versions;
    }

    /**
     * The empty line after the message marks the end of the reply.
     */
    private void respond(PrintWriter writer, String message) {
        log(message);
        writer.println(message);
        writer.println("");
        writer.flush();
    }

    /**
     * Example: the input "+A", "+B", "" gives [A, B] and consumes the empty line; for "+A", "X",
     * "Y", "", the lines X and Y are discarded by clearInput.
     */
    private List<String> readData(BufferedReader reader) throws IOException {
        List<String> data = new ArrayList<>();
        String line = reader.readLine();
        while (line != null && line.startsWith("+")) {
            data.add(line.substring(1));
            line = reader.readLine();
        }
        clearInput(line, reader);
        return data;
    }

    /**
     * Starts from the line readData stopped at; an empty line stops at once, and null means the
     * stream has ended.
     */
    private void clearInput(String line, BufferedReader reader) throws IOException {
        while (line != null && !line.isEmpty()) {
            line = reader.readLine();
        }
    }

    private Falldaten parseData(List<String> data) {
        // The format is detected from the first data line only.
        FileFormat fileFormat = FileFormat.detect(data.get(0));

        StringBuilder content = new StringBuilder();
        for (String line : data) {
            // The lines are joined back into one text with CRLF endings, so FalldatenReader reads
            // them like file content.
            content.append(line).append("\r\n");
        }

        // A one-element array serves as a mutable holder because the lambda may only capture
        // effectively final locals; only the first case delivered is kept.
        Falldaten[] falldaten = new Falldaten[1];
        // Takes the year from the first four characters of defversion; a shorter string throws
        // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        new FalldatenReader(Integer.parseInt(defversion.substring(0, 4)),
                new StringReader(content.toString()), fileFormat, bereich, new DevNullOutput(),
                fd -> {
                    if (falldaten[0] == null)
                        falldaten[0] = fd;
                });
        return falldaten[0];
    }

    private void update() throws Exception {
        // The previous grouper is closed before the replacement is created.
        if (grouper != null)
            grouper.close();

        grouper = Grouper.create(bereich, new File(getDefdir(), defversion), "");
    }

    private File getDefdir() {
        // Maps each Bereich to its folder name; Akutsomatik and any unlisted value both resolve to
        // Akut.
        switch (bereich) {
            case Rehabilitation:
                return new File(libdir, "Reha");
            case Psychiatrie:
                return new File(libdir, "Psy");
            case Akutsomatik:
            default:
                return new File(libdir, "Akut");
        }
    }

    private void log(String line) {
        if (silent)
            return;

        System.out.println(line);
    }

    /**
     * Option names match case-insensitively, unknown arguments are ignored, and later options
     * override earlier ones. An option that takes a value and comes last is not advanced, so its
     * own name becomes the value; for example, a trailing --port makes parseInt("--port") throw
     * NumberFormatException.
     */
    private void checkArgs(String[] args) {
        int i = 0;
        while (i < args.length) {
            String param = args[i];

            if (param.equalsIgnoreCase("--libdir")) {
                if (i < args.length - 1)
                    i++;
                libdir = new File(args[i]);
            } else if (param.equalsIgnoreCase("--defversion")) {
                if (i < args.length - 1)
                    i++;
                defversion = args[i];
            } else if (param.equalsIgnoreCase("--hostname")) {
                if (i < args.length - 1)
                    i++;
                hostname = args[i];
            } else if (param.equalsIgnoreCase("--port")) {
                if (i < args.length - 1)
                    i++;
                port = Integer.parseInt(args[i]);
            } else if (param.equalsIgnoreCase("--backlog")) {
                if (i < args.length - 1)
                    i++;
                backlog = Integer.parseInt(args[i]);
            } else if (param.equalsIgnoreCase("--silent")) {
                // Suppresses both log output and the stack traces printed by run().
                silent = true;
            } else if (param.equalsIgnoreCase("--akut")) {
                bereich = Bereich.Akutsomatik;
            } else if (param.equalsIgnoreCase("--reha")) {
                bereich = Bereich.Rehabilitation;
            } else if (param.equalsIgnoreCase("--psy")) {
                bereich = Bereich.Psychiatrie;
            }

            i++;
        }
    }
}
