/*
 * Writes rows of comma-separated fields to a file opened for appending, quoting strings that need
 * it. Each write call adds one field, preceded by a comma unless it is the first since the last
 * writeNewline. Callers end each row with writeNewline and must call flush or close, because the
 * writer does not flush by itself.
 */
package com.emc.vipr.hdfs.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Class used to write CSV files.
 */
public final class CSVWriter {

    private static final String QUOTE = "\"";
    private static final String DQUOTE = "\"\"";

    private final String _filename;
    private final PrintWriter _writer;
    /**
     * True when the next field starts a row, so no comma goes before it; it starts true and
     * writeNewline sets it again.
     */
    private boolean _newline;

    /**
     * Create the CSV writer.
     */
    public CSVWriter(String filename) throws IOException {
        Validate.isNotNullOrEmpty(filename, "filename");
        File file = new File(filename);
        // Append mode keeps the existing contents, so reopening the same file adds rows after the
        // earlier ones.
        FileWriter filewriter = new FileWriter(file, true);
        // Autoflush is off, so output can stay buffered until flush or close.
        _writer = new PrintWriter(filewriter, false);
        _filename = filename;
        _newline = true;
    }

    /**
     * Flush writes to disk.
     */
    public final void flush() {
        _writer.flush();
    }

    /**
     * Close writer.
     */
    public final void close() {
        _writer.close();
    }

    /**
     * Get file name associated with writer.
     */
    public final String filename() {
        return _filename;
    }

    /**
     * Write string.
     */
    public final void write(String value) {
        writeCommaIfNeeded();
        // A field containing a quote, comma or line feed is wrapped in quotes with each inner
        // quote doubled; e.g. the value 5" x is written as "5"" x".
        if (value.contains(QUOTE) || value.contains(",") || value.contains("\n")) {
            _writer.print(QUOTE + value.replace(QUOTE, DQUOTE) + QUOTE);
        } else {
            _writer.print(value);
        }
    }

    /**
     * Write string array.
     */
    public final void write(String[] values) {
        for (String value : values) {
            write(value);
        }
    }

    /**
     * Write long.
     */
    public final void write(long value) {
        writeCommaIfNeeded();
        _writer.print(value);
    }

    /**
     * Write long array.
     */
    public final void write(long[] values) {
        for (long value : values) {
            write(value);
        }
    }

    /**
     * Write double.
     */
    public final void write(double value) {
        writeCommaIfNeeded();
        _writer.print(value);
    }

    /**
     * Write double array.
     */
    public final void write(double[] values) {
        for (double value : values) {
            write(value);
        }
    }

    /**
     * Add newline.
     */
    public final void writeNewline() {
        // println writes the platform line separator, ending the row.
        _writer.println();
        _newline = true;
    }

    /**
     * Puts a comma before every field except the first in a row; e.g. write("a"), write(2L),
     * writeNewline() produces a,2 and then a newline.
     */
    private final void writeCommaIfNeeded() {
        if (!_newline) _writer.print(',');
        _newline = false;
    }
}
