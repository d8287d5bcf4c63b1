/*
 * In-memory Writer backed by one StringBuilder. Every write and append adds to the builder, and
 * toString returns the whole text. IOUtils uses it as the target of its copies and to capture the
 * line separator. Nothing here takes a lock, so one writer belongs to one thread.
 */
package org.apache.commons.io.output;

import java.io.Serializable;
import java.io.Writer;

/**
 * Writer that collects output in memory. close and flush do nothing, so it can still be written
 * and read after close.
 */
public class StringBuilderWriter extends Writer implements Serializable {

    private final StringBuilder builder;

    public StringBuilderWriter() {
        this.builder = new StringBuilder();
    }

    /**
     * The capacity is only the starting size. The builder still grows past it, so 4 is a hint, not
     * a limit.
     */
    public StringBuilderWriter(final int capacity) {
        this.builder = new StringBuilder(capacity);
    }

    /**
     * The append methods return this, so calls chain: append('a').append("bc") leaves "abc".
     */
    @Override
    public Writer append(final char value) {
        this.builder.append(value);
        return this;
    }

    @Override
    public Writer append(final CharSequence value) {
        // Unlike write, a null value here is not skipped: StringBuilder appends the text "null".
        this.builder.append(value);
        return this;
    }

    @Override
    public Writer append(final CharSequence value, final int start,
                          final int end) {
        // start and end are positions in value, with end excluded: append("hello", 1, 3) adds
        // "el".
        this.builder.append(value, start, end);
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
            this.builder.append(value);
        }
    }

    @Override
    public void write(final char[] value, final int offset, final int length) {
        // A null array is ignored. An out-of-range offset or length still throws from
        // StringBuilder.
        if (value != null) {
            this.builder.append(value, offset, length);
        }
    }

    @Override
    public String toString() {
        // Returns everything written so far and can be called repeatedly.
        return this.builder.toString();
    }

}
