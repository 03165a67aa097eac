/*
 * Writes log lines to one static file shared by the whole process, and every method returns
 * without writing until setLogfile has been called. Each call opens the file, writes and closes it
 * again, so nothing stays open between calls. Write failures are printed to standard error and not
 * thrown to the caller.
 */
package splg.logoutput.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class Log {
    private static File logfile = null;
    private static String encoding = null;

    public static void setLogfile(File logfile) {
        // The encoding defaults to ISO-8859-1.
        setLogfile(logfile, "ISO-8859-1");
    }

    public static void setLogfile(File logfile, String encoding) {
        Log.logfile = logfile;
        Log.encoding = encoding;
    }

    public static void truncate() {
        if (logfile == null) return;

        try {
            // Missing parent directories are created first, since FileOutputStream fails when they
            // are absent.
            if (!logfile.getAbsoluteFile().getParentFile().exists()) logfile.getAbsoluteFile().getParentFile().mkdirs();
            // Opening with append false empties the file, and nothing is written before it is
            // closed.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logfile, false), encoding));
            out.close();
        } catch (IOException e) {
            System.err.println("Cannot write to logfile " + logfile);
            e.printStackTrace(System.err);
        }
    }

    public static void log(String line) {
        log(line, null);
    }

    public static void log(String line, Throwable t) {
        if (logfile == null) return;

        try {
            if (!logfile.getAbsoluteFile().getParentFile().exists()) logfile.getAbsoluteFile().getParentFile().mkdirs();
            try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logfile, true), encoding))) {
                out.println(line);
                // A non-null Throwable adds its stack trace after the line.
                if (t != null) t.printStackTrace(out);
            }
        } catch (IOException e) {
            System.err.println("Cannot write to logfile " + logfile);
            e.printStackTrace(System.err);
        }
    }

    public static void log_(String line) {
        if (logfile == null) return;

        try {
            if (!logfile.getAbsoluteFile().getParentFile().exists()) logfile.getAbsoluteFile().getParentFile().mkdirs();
            try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logfile, true), encoding))) {
                // print adds no line end, so the next log or log_ call continues the same line.
                out.print(line);
            }
        } catch (IOException e) {
            System.err.println("Cannot write to logfile " + logfile);
            e.printStackTrace(System.err);
        }
    }
}
