/*
 * Reads big-endian values in sequence from a byte array through a DataInputStream. Each read turns
 * an IOException, such as reading past the end, into 0 or an empty string, so a truncated array
 * yields zeros instead of an exception.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** Reads records from a byte[] in DataInputStream order; the first short is the record count. */
public final class RecordReader {
    private final DataInputStream in;
    private final int count;

    RecordReader(byte[] data) {
        in = new DataInputStream(new ByteArrayInputStream(data));
        // The count is read in the constructor, so every later read starts at byte 2.
        count = readShort();
    }

    final int count() {
        return count;
    }

    final short readShort() {
        try {
            return in.readShort();
        } catch (IOException e) {
            return 0;
        }
    }

    final byte readByte() {
        try {
            return in.readByte();
        } catch (IOException e) {
            return 0;
        }
    }

    final String readString() {
        try {
            return in.readUTF();
        } catch (IOException e) {
            return "";
        }
    }

    final long readLong() {
        try {
            return in.readLong();
        } catch (IOException e) {
            return 0;
        }
    }
}
