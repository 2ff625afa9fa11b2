/*
 * Parses a whole message in the constructor into a map from field number to its values in arrival
 * order; the getters only read that map. The position cursor is used during parsing alone, and any
 * wire type other than varint or length-delimited stops parsing with IllegalArgumentException.
 */
package se.obvonia.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a message in the protocol-buffer wire format. Varint fields are kept as numbers and
 * length-delimited fields as bytes, read as text or as nested messages; a repeated field keeps
 * every value in order, and a single read gives the last one.
 */
public class ProtocolBufferInput {

    private final HashMap<Integer, List<Object>> fields = new HashMap<>();
    private int position;

    public ProtocolBufferInput(byte[] data) {
        while (position < data.length) {
            long key = readVarint(data);
            // The key's low three bits are the wire type and the rest the field number: key 0x12
            // is field 2 with wire type 2.
            int field = (int) (key >>> 3);
            Object value;
            switch ((int) key & 7) {
                case 0:
                    value = readVarint(data);
                    break;
                case 2:
                    int length = (int) readVarint(data);
                    // position += length is evaluated as the end argument, so the slice is taken
                    // and the cursor moves past it in one step.
                    value = Arrays.copyOfRange(data, position, position += length);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported wire type in field " + field);
            }
            List<Object> values = fields.get(field);
            if (values == null) {
                values = new ArrayList<>();
                fields.put(field, values);
            }
            values.add(value);
        }
    }

    public String getString(int field) {
        Object value = last(field);
        // Null when the field is absent or its last value is a varint.
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : null;
    }

    public long getLong(int field, long defaultValue) {
        Object value = last(field);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public List<ProtocolBufferInput> getMessages(int field) {
        List<ProtocolBufferInput> messages = new ArrayList<>();
        List<Object> values = fields.get(field);
        if (values != null) {
            for (Object value : values) {
                // Every value under this field must be bytes; the cast fails on a varint.
                messages.add(new ProtocolBufferInput((byte[]) value));
            }
        }
        return messages;
    }

    private Object last(int field) {
        List<Object> values = fields.get(field);
        return values == null ? null : values.get(values.size() - 1);
    }

    private long readVarint(byte[] data) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = data[position++];
            // Seven payload bits per byte, least significant group first, the high bit meaning
            // more follow: 0xE8 0x07 gives 0x68 + 7 × 128 = 1000.
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }
}
