/*
 * Stand-in for Google Play services' com.google.android.gms.wearable.DataMap: the keyed values of
 * a data item (the String, boolean and Asset values the apps use). toByteArray/fromByteArray are
 * its form on the link; an Asset travels there as its digest.
 */
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataMap {

    private static final byte TYPE_STRING = 'S';
    private static final byte TYPE_BOOLEAN = 'B';
    private static final byte TYPE_ASSET = 'A';

    final Map<String, Object> mMap = new LinkedHashMap<>();

    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    public String getString(String key) {
        Object value = mMap.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    public boolean getBoolean(String key) {
        Object value = mMap.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public void putAsset(String key, Asset value) {
        mMap.put(key, value);
    }

    public Asset getAsset(String key) {
        Object value = mMap.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    /**
     * This byte layout belongs to the stub alone and differs from the real DataMap's encoding, so
     * neither can read bytes written by the other.
     */
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int count = 0;
            for (Object value : mMap.values()) {
                if (value != null) {
                    count++;
                }
            }
            out.writeInt(count);
            for (Map.Entry<String, Object> entry : mMap.entrySet()) {
                Object value = entry.getValue();
                if (value == null) {
                    continue;
                }
                out.writeUTF(entry.getKey());
                if (value instanceof String) {
                    byte[] text = ((String) value).getBytes("UTF-8");
                    out.writeByte(TYPE_STRING);
                    out.writeInt(text.length);
                    out.write(text);
                } else if (value instanceof Boolean) {
                    out.writeByte(TYPE_BOOLEAN);
                    out.writeBoolean((Boolean) value);
                } else {
                    out.writeByte(TYPE_ASSET);
                    out.writeUTF(((Asset) value).getDigest());
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataMap fromByteArray(byte[] bytes) {
        DataMap map = new DataMap();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            for (int i = in.readInt(); i > 0; i--) {
                String key = in.readUTF();
                byte type = in.readByte();
                if (type == TYPE_STRING) {
                    byte[] text = new byte[in.readInt()];
                    in.readFully(text);
                    map.mMap.put(key, new String(text, "UTF-8"));
                } else if (type == TYPE_BOOLEAN) {
                    map.mMap.put(key, in.readBoolean());
                } else if (type == TYPE_ASSET) {
                    map.mMap.put(key, Asset.createFromRef(in.readUTF()));
                } else {
                    throw new IOException("unknown value type " + type);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to parse datamap from dataItem", e);
        }
        return map;
    }
}
