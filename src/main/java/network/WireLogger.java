/*
 * Logs raw connection bytes at debug level, marking input with "<< " and output with ">> ". Every
 * input and output method wraps its bytes in a ByteArrayInputStream and passes them to dumpStream,
 * which writes one quoted line per LF. isEnabled reports whether the log accepts debug messages.
 */
package network;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;

import org.apache.http.util.Args;

public class WireLogger {
    private final Log log;
    private final String prefix;

    public WireLogger(Log log) {
        this(log, "");
    }

    public WireLogger(Log log, String prefix) {
        this.log = log;
        this.prefix = prefix;
    }

    /**
     * CR becomes [\r], and LF becomes [\n] and ends the line. Bytes below 32 or above 127 become
     * hex, so a tab shows as [0x9]. With an empty prefix, input "OK\r\n" is logged as ` <<
     * "OK[\r][\n]"`.
     */
    private void dumpStream(String prefix, InputStream instream) throws IOException {
        StringBuilder lbuf = new StringBuilder();
        int c;
        while ((c = instream.read()) != -1) {
            if (c == 13) {
                lbuf.append("[\\r]");
            } else if (c == 10) {
                lbuf.append("[\\n]\"");
                lbuf.insert(0, "\"");
                lbuf.insert(0, prefix);
                log.debug(this.prefix + " " + lbuf.toString());
                lbuf.setLength(0);
            } else {
                if ((c < 32) || (c > 127)) {
                    lbuf.append("[0x");
                    lbuf.append(Integer.toHexString(c));
                    lbuf.append("]");
                } else {
                    lbuf.append((char) c);
                }
            }
        }
        // Flushes the bytes after the last LF, so data without a trailing newline is still logged.
        if (lbuf.length() > 0) {
            lbuf.append('"');
            lbuf.insert(0, '"');
            lbuf.insert(0, prefix);
            log.debug(this.prefix + " " + lbuf.toString());
        }
    }

    public boolean isEnabled() {
        return log.isDebugEnabled();
    }

    public void inputByte(int b) throws IOException {
        // The cast keeps the low 8 bits, and ByteArrayInputStream.read returns them as 0-255, so
        // inputByte(200) is logged as [0xc8].
        input(new byte[]{(byte) b});
    }

    public void input(byte[] b) throws IOException {
        Args.notNull(b, "Input");
        dumpStream("<< ", new ByteArrayInputStream(b));
    }

    public void inputRange(byte[] b, int off, int len) throws IOException {
        Args.notNull(b, "Input");
        dumpStream("<< ", new ByteArrayInputStream(b, off, len));
    }

    public void outputByte(int b) throws IOException {
        output(new byte[]{(byte) b});
    }

    public void output(byte[] b) throws IOException {
        Args.notNull(b, "Output");
        dumpStream(">> ", new ByteArrayInputStream(b));
    }

    public void outputRange(byte[] b, int off, int len) throws IOException {
        Args.notNull(b, "Output");
        dumpStream(">> ", new ByteArrayInputStream(b, off, len));
    }
}
