/*
 * Stand-in for Google Play services' com.google.android.gms.wearable.Asset: a blob sent with a
 * data item. It is known by its digest (SHA-1 of the bytes); an asset read from a received item
 * carries only the digest, and DataApi.getFdForAsset fetches its bytes from the link.
 */
package com.google.android.gms.wearable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Asset {

    private final byte[] mData;
    private final String mDigest;

    private Asset(byte[] data, String digest) {
        mData = data;
        mDigest = digest;
    }

    public static Asset createFromBytes(byte[] assetData) {
        if (assetData == null) {
            throw new IllegalArgumentException("Asset data cannot be null");
        }
        return new Asset(assetData, sha1(assetData));
    }

    public static Asset createFromRef(String digest) {
        return new Asset(null, digest);
    }

    /** The bytes of an asset made here; null for one read from a received item. */
    public byte[] getData() {
        return mData;
    }

    public String getDigest() {
        return mDigest;
    }

    static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
