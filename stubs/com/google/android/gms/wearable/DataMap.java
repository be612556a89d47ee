// Stand-in for Google Play services' Wearable data layer (in-process, for running under Robolectric).
// Typed values by key (the types the callers put: int and String); toByteArray/fromByteArray
// use a plain tagged binary encoding.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DataMap {
    private static final int T_INT = 1, T_STRING = 2;

    // Sorted, so equal maps encode to equal bytes.
    private final TreeMap<String, Object> mMap = new TreeMap<>();

    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /** A missing key or a value of another type gives the default, as on the device. */
    public int getInt(String key, int defaultValue) {
        Object value = mMap.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = mMap.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) mMap.get(key);
    }

    public boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    public Set<String> keySet() {
        return mMap.keySet();
    }

    public Object remove(String key) {
        return mMap.remove(key);
    }

    public void putAll(DataMap other) {
        mMap.putAll(other.mMap);
    }

    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    public int size() {
        return mMap.size();
    }

    /**
     * These bytes follow this stub's own layout (a count, then per key its name, a type byte and
     * the value), which only fromByteArray here reads; the library's DataMap uses another
     * encoding, so the two don't interchange.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(mMap.size());
            for (Map.Entry<String, Object> entry : mMap.entrySet()) {
                out.writeUTF(entry.getKey());
                if (entry.getValue() instanceof Integer) {
                    out.writeByte(T_INT);
                    out.writeInt((Integer) entry.getValue());
                } else {
                    // Strings may pass writeUTF's 64 KB limit, so they go as UTF-8 bytes with a length.
                    // A null String is written with length -1.
                    String value = (String) entry.getValue();
                    byte[] s = value == null ? new byte[0] : value.getBytes("UTF-8");
                    out.writeByte(T_STRING);
                    out.writeInt(value == null ? -1 : s.length);
                    out.write(s);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        DataMap map = new DataMap();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                int type = in.readByte();
                if (type == T_INT) {
                    map.mMap.put(key, in.readInt());
                } else if (type == T_STRING) {
                    int length = in.readInt();
                    byte[] s = new byte[Math.max(length, 0)];
                    in.readFully(s);
                    map.mMap.put(key, length < 0 ? null : new String(s, "UTF-8"));
                } else {
                    throw new IOException("unknown value type " + type);
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Not a DataMap", e);
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataMap && mMap.equals(((DataMap) o).mMap);
    }

    @Override
    public int hashCode() {
        return mMap.hashCode();
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
