/*
 * Feeds strings and numbers into one MD5 digest and returns it as 32 uppercase hex characters.
 * Each typed add method turns its value into bytes (UTF-8 text, big-endian numbers) and passes
 * them to add, so equal values added in the same order give the same string.
 */
package eu.obdalia.lib.checksum;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Create a hashcode out of different values
 */
public class HashCodeBuilder {
    private MessageDigest md;

    public HashCodeBuilder() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Should not happen
            throw new RuntimeException("Fatal: Missing needed MessageDigest stuff.", e);
        }
    }

    public void add(byte[] value) {
        md.update(value);
    }

    public void addString(final String value) {
        // A null string adds no bytes, so it hashes the same as leaving it out.
        if (value != null) {
            add(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void addInt(final int value) {
        add(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(value).array());
    }

    public void addLong(final long value) {
        add(ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(value).array());
    }

    public void addDouble(final double value) {
        add(ByteBuffer.allocate(Double.SIZE / Byte.SIZE).putDouble(value).array());
    }

    public String getHashString() {
        // digest() also resets the digest, so a later call hashes only values added after this
        // one.
        final byte[] rawHashCode = md.digest();
        StringBuffer sb = new StringBuffer();
        for (final byte b : rawHashCode)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
