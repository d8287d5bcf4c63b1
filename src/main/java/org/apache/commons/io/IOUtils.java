/*
 * Stream-to-text helpers. toString wraps the stream in a reader for the charset, copies every char
 * into an in-memory writer and returns its text. The path runs toString, then copy(InputStream,
 * Writer, Charset), then copy(Reader, Writer), then copyLarge with a 4096-char buffer, which does
 * the reading. No method here closes a stream it is given. The line separator is worked out once,
 * when the class loads.
 */
package org.apache.commons.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.output.StringBuilderWriter;

public class IOUtils {

    /**
     * The system file separator character.
     */
    public static final char DIR_SEPARATOR = File.separatorChar;

    /**
     * The system line separator string.
     */
    public static final String LINE_SEPARATOR;

    static {
        // Four chars is enough for any line separator, such as "\r\n".
        final StringBuilderWriter buf = new StringBuilderWriter(4);
        final PrintWriter out = new PrintWriter(buf);
        // Takes the separator from PrintWriter.println instead of hard-coding it. PrintWriter adds
        // no buffer over a Writer, so the text is already in buf before close.
        out.println();
        LINE_SEPARATOR = buf.toString();
        // Closing only closes the in-memory writer, which does nothing. LINE_SEPARATOR already
        // holds the text.
        out.close();
    }

    /**
     * Get the contents of an <code>InputStream</code> as a String using the default character encoding of the platform.
     * <p/>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedInputStream</code>.
     * <p/>
     *
     * @param input the <code>InputStream</code> to read from
     * @return the requested String
     * @throws NullPointerException if the input is null
     * @throws IOException          if an I/O error occurs
     */
    public static String toString(final InputStream input) throws IOException {
        // The platform default can differ between devices, so the same bytes may decode
        // differently. Pass an explicit charset when the encoding is known.
        return toString(input, Charset.defaultCharset());
    }

    /**
     * Reads until end of stream and returns everything as one String. The input stream is left
     * open for the caller to close.
     */
    public static String toString(final InputStream input,
                                     final Charset encoding) throws IOException {
        // The writer grows as needed, so the whole stream ends up in memory at once.
        final StringBuilderWriter writer = new StringBuilderWriter();
        copy(input, writer, encoding);
        return writer.toString();
    }

    public static void copy(final InputStream input, final Writer output,
                             final Charset encoding) throws IOException {
        final Charset charset = Charsets.toCharset(encoding);
        // Neither this reader nor the input is closed here. Closing belongs to whoever opened the
        // stream.
        final InputStreamReader in = new InputStreamReader(input, charset);
        // The int count is dropped. Callers that need it call copy(Reader, Writer) themselves.
        copy(in, output);
    }

    /**
     * Copy chars from a <code>Reader</code> to a <code>Writer</code>.
     * <p/>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedReader</code>.
     * <p/>
     * Large streams (over 2GB) will return a chars copied value of <code>-1</code> after the copy has completed since the correct number of chars cannot be returned as an int. For large streams use the {@link #copyLarge(Reader, Writer)} method.
     *
     * @param input  the <code>Reader</code> to read from
     * @param output the <code>Writer</code> to write to
     * @return the number of characters copied, or -1 if greater than 2147483647
     * @throws NullPointerException if the input or output is null
     * @throws IOException          if an I/O error occurs
     */
    public static int copy(final Reader input, final Writer output)
            throws IOException {
        // Counts as a long so streams over 2^31-1 chars still complete. For example, 3,000,000,000
        // copied chars return -1 instead of a wrapped negative count.
        final long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static long copyLarge(final Reader input, final Writer output)
            throws IOException {
        // A fresh 4096-char buffer per call, so concurrent copies share no state.
        return copyLarge(input, output, new char[4096]);
    }

    /**
     * The caller's buffer lets repeated copies reuse one array, and its length sets how many chars
     * each read asks for. It must hold at least one char, because a read into an empty array
     * returns 0, not -1, and the loop would never end.
     */
    public static long copyLarge(final Reader input, final Writer output,
                                  final char[] buffer) throws IOException {
        long count = 0;
        int n;
        // read may fill only part of the buffer. Only -1 ends the loop.
        while (-1 != (n = input.read(buffer))) {
            // Writes just the n chars read, never stale data left from an earlier pass.
            output.write(buffer, 0, n);
            // Example: reads of 4096, 4096 and 1808 chars give a count of 10000.
            count += n;
        }
        return count;
    }
}
