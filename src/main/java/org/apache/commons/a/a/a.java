package org.apache.commons.a.a;

import java.io.Serializable;
import java.io.Writer;

/**
 * Writer that collects output in memory. close and flush do nothing, so it can still be written
 * and read after close.
 */
public class a extends Writer implements Serializable {

    private final StringBuilder aQz;

    public a() {
        this.aQz = new StringBuilder();
    }

    public a(final int capacity) {
        this.aQz = new StringBuilder(capacity);
    }

    @Override
    public Writer append(final char value) {
        this.aQz.append(value);
        return this;
    }

    @Override
    public Writer append(final CharSequence value) {
        // Unlike write, a null value here is not skipped: StringBuilder appends the text "null".
        this.aQz.append(value);
        return this;
    }

    @Override
    public Writer append(final CharSequence value, final int start,
                          final int end) {
        this.aQz.append(value, start, end);
        return this;
    }

    /**
     * This method does nothing.
     */
    @Override
    public void close() {
    }

    /**
     * This method does nothing.
     */
    @Override
    public void flush() {
    }

    @Override
    public void write(final String value) {
        // A null string is ignored instead of throwing.
        if (value != null) {
            this.aQz.append(value);
        }
    }

    @Override
    public void write(final char[] value, final int offset, final int length) {
        // A null array is ignored. An out-of-range offset or length still throws from
        // StringBuilder.
        if (value != null) {
            this.aQz.append(value, offset, length);
        }
    }

    @Override
    public String toString() {
        // Returns everything written so far and can be called repeatedly.
        return this.aQz.toString();
    }

}
