/*
 * Runs a command and returns its standard output as UTF-8 text, parses numeric text with a
 * fallback value, and rounds byte counts up to a nominal size.
 */
package app.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShellUtil {
    public static String execShell(String command) {
        try {
            // Runtime.exec splits the string on whitespace and uses no shell, so pipes or
            // redirection are not interpreted; any failure returns null.
            Process process = Runtime.getRuntime().exec(command);
            InputStream inputStream = process.getInputStream();
            // All output is read before waitFor, so a full output pipe cannot block the process.
            String output = readStream(inputStream);
            inputStream.close();
            process.waitFor();
            return output;
        } catch (Exception e) {
            return null;
        }
    }

    public static double parseDoubleOr(String text, double fallback) {
        if (text == null || text.isEmpty()) {
            return fallback;
        }
        try {
            return Double.parseDouble(text.replace("\n", ""));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (true) {
            int n = in.read(buf);
            if (n == -1) {
                return out.toString("UTF-8");
            }
            out.write(buf, 0, n);
        }
    }

    /** Smallest value of the form 2^k * 1000^m (k from 0 to 9) that is at least the given size. */
    public static long roundUpToUnit(long size) {
        long factor = 1L;
        long unit = 1L;
        while (true) {
            long candidate = factor * unit;
            // Example: for 120000000000 the loop passes 1 to 512, the 1000 and 1000000 rows, and
            // 1000000000 to 64000000000, then returns 128000000000. A size of 1 or less returns 1.
            if (candidate >= size) {
                return candidate;
            }
            factor <<= 1;
            if (factor > 512L) {
                unit *= 1000L;
                factor = 1L;
            }
        }
    }
}
