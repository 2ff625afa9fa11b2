/*
 * Appends fields to one growing byte buffer that toByteArray returns; a nested message is copied
 * as it stands when written, so later writes to it are not included.
 */
package se.obvonia.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a message in the protocol-buffer wire format: numbers as varints, text and nested
 * messages length-delimited.
 */
public class ProtocolBufferOutput {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void write(int field, long value) {
        // Wire type 0 leaves the key's low bits zero: write(1, 1000) emits 0x08 0xE8 0x07.
        writeVarint((long) field << 3);
        writeVarint(value);
    }

    public void write(int field, String value) {
        writeBytes(field, value.getBytes(StandardCharsets.UTF_8));
    }

    public void write(int field, ProtocolBufferOutput message) {
        writeBytes(field, message.toByteArray());
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    private void writeBytes(int field, byte[] value) {
        // write(2, "ab") gives 0x12 0x02 0x61 0x62.
        writeVarint((long) field << 3 | 2);
        writeVarint(value.length);
        bytes.write(value, 0, value.length);
    }

    private void writeVarint(long value) {
        // The unsigned shift makes a negative value end after ten bytes rather than loop forever.
        while ((value & ~0x7FL) != 0) {
            bytes.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        bytes.write((int) value);
    }
}
