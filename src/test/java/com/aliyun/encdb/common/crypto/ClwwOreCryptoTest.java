/*
 * Checks ClwwOreCrypto's order-revealing encryption of longs and doubles. Each value must decrypt
 * back to itself, and compare on two ciphers made with the same key must give the sign of
 * comparing the plain values, for every pair of samples. Keys are passed either as a 16-byte key
 * plus a 16-byte IV or as one 32-byte array, and both forms must round-trip. The last test lists
 * inputs that must throw CryptoException.
 */
package com.aliyun.encdb.common.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.bouncycastle.crypto.CryptoException;
import org.junit.jupiter.api.Test;

class ClwwOreCryptoTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private static final byte[] IV = "fedcba9876543210".getBytes();
    /**
     * KEY_IV is KEY followed by IV in a single array.
     */
    private static final byte[] KEY_IV = "0123456789abcdeffedcba9876543210".getBytes();

    @Test
    void longsComeBackAndKeepTheirOrder() throws Exception {
        // The samples straddle zero, cross the 63/64 and 2^40 boundaries and include both
        // extremes, so a slip in the sign bit or a high byte changes some comparison.
        long[] values = {Long.MIN_VALUE, -1L << 40, -7, -1, 0, 1, 63, 64, 1L << 40, Long.MAX_VALUE};
        for (int i = 0; i < values.length; i++) {
            byte[] cipher = ClwwOreCrypto.encryptLong(values[i], KEY, IV);
            assertEquals(16, cipher.length);
            assertEquals(values[i], ClwwOreCrypto.decryptLong(cipher, KEY, IV));
            assertEquals(values[i], ClwwOreCrypto.decryptLong(ClwwOreCrypto.encryptLong(values[i], KEY_IV), KEY_IV));
            for (int j = 0; j < values.length; j++) {
                // compare is expected to return exactly -1, 0 or 1, hence signum; when j equals i,
                // two separate encryptions of one value must compare as 0.
                assertEquals(Integer.signum(Long.compare(values[i], values[j])),
                        ClwwOreCrypto.compare(cipher, ClwwOreCrypto.encryptLong(values[j], KEY, IV)), values[i] + " ~ " + values[j]);
            }
        }
    }

    @Test
    void doublesComeBackAndKeepTheirOrder() throws Exception {
        // Double.MIN_VALUE and its negation are the smallest subnormals, the nearest values to
        // zero on each side.
        double[] values = {-Double.MAX_VALUE, -1e10, -1.5, -Double.MIN_VALUE, 0.0, Double.MIN_VALUE, 0.1, 2.5, Double.MAX_VALUE};
        for (int i = 0; i < values.length; i++) {
            byte[] cipher = ClwwOreCrypto.encryptDouble(values[i], KEY_IV);
            assertEquals(values[i], ClwwOreCrypto.decryptDouble(cipher, KEY_IV));
            assertEquals(values[i], ClwwOreCrypto.decryptDouble(ClwwOreCrypto.encryptDouble(values[i], KEY, IV), KEY, IV));
            for (int j = 0; j < values.length; j++) {
                assertEquals(Integer.signum(Double.compare(values[i], values[j])),
                        ClwwOreCrypto.compare(cipher, ClwwOreCrypto.encryptDouble(values[j], KEY_IV)), values[i] + " ~ " + values[j]);
            }
        }
        byte[] negativeZero = ClwwOreCrypto.encryptDouble(-0.0, KEY, IV);
        assertEquals(0, ClwwOreCrypto.compare(negativeZero, ClwwOreCrypto.encryptDouble(0.0, KEY, IV)));
        // JUnit compares doubles by bit pattern, so decryption must return +0.0 here, not -0.0.
        assertEquals(0.0, ClwwOreCrypto.decryptDouble(negativeZero, KEY, IV));
    }

    @Test
    void anotherKeyGivesAnotherCipher() throws Exception {
        byte[] otherKey = Arrays.copyOf(KEY, 16);
        // Flipping the lowest bit of the first key byte must change the cipher of 99.
        otherKey[0] ^= 1;
        assertFalse(Arrays.equals(ClwwOreCrypto.encryptLong(99, KEY, IV), ClwwOreCrypto.encryptLong(99, otherKey, IV)));
    }

    @Test
    void rejectsWhatItCannotEncrypt() {
        assertThrows(CryptoException.class, () -> ClwwOreCrypto.encryptDouble(Double.NaN, KEY, IV));
        assertThrows(CryptoException.class, () -> ClwwOreCrypto.encryptDouble(Double.NEGATIVE_INFINITY, KEY_IV));
        // A 15-byte key, a 17-byte IV, a 31-byte combined array, a 15-byte cipher and two ciphers
        // of unequal length are all refused.
        assertThrows(CryptoException.class, () -> ClwwOreCrypto.encryptLong(1, Arrays.copyOf(KEY, 15), IV));
        assertThrows(CryptoException.class, () -> ClwwOreCrypto.encryptLong(1, KEY, Arrays.copyOf(IV, 17)));
        assertThrows(CryptoException.class, () -> ClwwOreCrypto.decryptLong(new byte[16], Arrays.copyOf(KEY_IV, 31)));
        assertThrows(CryptoException.class, () -> ClwwOreCrypto.decryptDouble(new byte[15], KEY, IV));
        assertThrows(CryptoException.class, () -> ClwwOreCrypto.compare(new byte[16], new byte[17]));
    }
}
