/*
 * Encrypts 64-bit longs and doubles into 16-byte ciphertexts whose order can be compared without
 * the key, following the CLWW order-revealing scheme. Each plaintext bit, from the most
 * significant down, becomes a 2-bit symbol equal to that bit plus two pseudo-random bits, mod 4.
 * Those pseudo-random bits depend only on the bits before it and are drawn from AES-CBC output
 * over 6-bit groups of the value. encryptLong and encryptDouble first remap values so that signed
 * order matches unsigned bit order. decrypt undoes the PRF step by step, and compare finds the
 * first differing symbol.
 */
package com.aliyun.encdb.common.crypto;

import org.bouncycastle.crypto.CryptoException;

/**
 * Order-revealing encryption (CLWW scheme) for 64-bit values, with an AES-CBC based pseudo-random function.
 */
public class ClwwOreCrypto {
    // key length is 32 in this scheme(consists of aes key and aes iv), plaintext and cipher are used with 8-bytes and 16-bytes long.
    public static final int KEY_LENGTH = 32;
    public static final int CIPHER_LENGTH = 16;
    public static final int PLAINTEXT_LENGTH = 8;

    private static final int N_BLOCK_BYTES = 16;

    /**
     * Bits per group: one group's tree has 2^6 - 1 = 63 nodes at 2 PRF bits each, using 126 of the
     * 128 bits in one AES block.
     */
    private static final int BLOCK_BITS = 6;

    /**
     * Rounds up: (64 + 5) / 6 = 11 groups, the last one holding only the lowest 4 bits.
     */
    private static final int TOTAL_NUM_BLOCK = (PLAINTEXT_LENGTH * 8 + BLOCK_BITS - 1) / BLOCK_BITS;

    private static final long BLOCK_VALUE_MASK = (1L << BLOCK_BITS) - 1;


    /**
     * Returns group blockIdx counted from the top, aligned so that its first bit is bit 5; group 0
     * is the empty prefix and is always 0. For example, group 1 is value >> 58 (bits 63..58),
     * while group 11 has shiftBits = -2 and yields the low 4 bits shifted up by 2, leaving its two
     * unused low bits zero. The mask also drops sign bits brought in by the arithmetic shift.
     */
    private static int valueOfBlock(long value, int blockIdx) {
        long result = 0;
        if (blockIdx != 0) {
            int shiftBits = 64 - blockIdx * BLOCK_BITS;
            if (shiftBits < 0) {
                result = value << -shiftBits & BLOCK_VALUE_MASK;
            } else {
                result = value >> shiftBits & BLOCK_VALUE_MASK;
            }
        }
        return (int)result;
    }

    /**
     * Picks the 2 PRF bits for position blockOffset within a group, given the group bits already
     * seen. The 16 bytes at randomOffset are read as a binary tree stored level by level: level
     * blockOffset starts at node 2^blockOffset - 1, the prefix selects the node, and each node
     * owns 2 bits. Example: blockOffset 1 with prefix bit 1 gives node 2, bit index 4, which is
     * the middle 2 bits of the first byte. The deepest node, 31 + 31 = 62, ends at bit 125.
     */
    private static int prfBlock(int blockValue, int blockOffset, byte[] randomBytes, int randomOffset) {
        int prefixBits = blockValue >> (BLOCK_BITS - blockOffset);
        int prfBlockBitIdx = ((1 << blockOffset) - 1 + prefixBits) << 1;
        int prfByteIdx = randomOffset + prfBlockBitIdx / 8;
        int prfByteOffset = prfBlockBitIdx % 8;

        // big endian
        return  randomBytes[prfByteIdx] >> (8 - 2 - prfByteOffset) & 0x03;
    }

    private static byte[] encrypt(long value, byte[] key, byte[] iv) throws CryptoException {
        if (key.length != KEY_LENGTH / 2 || iv.length != KEY_LENGTH / 2) {
            throw new CryptoException("CLWW ORE encryption key/iv should have length " + KEY_LENGTH / 2);
        }

        // PRF input: one N_BLOCK_BYTES-long AES block per value block, filled with that block's value
        byte[] aesInput = new byte[TOTAL_NUM_BLOCK * N_BLOCK_BYTES];
        int pos = 0;
        for (int blockIdx = 0; blockIdx < TOTAL_NUM_BLOCK; ++blockIdx) {
            int blockValue = valueOfBlock(value, blockIdx);
            for (int blockOffset = 0; blockOffset < N_BLOCK_BYTES; ++blockOffset) {
                aesInput[pos++] = (byte) blockValue;
            }
        }

        // CBC chaining makes output segment j depend on the IV and on input segments 0..j. Those
        // segments hold exactly the value bits before bit 6j, so values sharing a prefix get the
        // same PRF bits for the bits that follow it.
        byte[] prfRandomBytes = SymCrypto.aesCBCEncrypt(key, aesInput, iv);

        byte[] ciphertext = new byte[CIPHER_LENGTH];
        // Bit i is counted from the most significant bit, and its symbol lands in byte i/4 at
        // shift 6 - (2i % 8); e.g. i = 5 goes to byte 1 at shift 4.
        for (int i = 0; i < 8 *  PLAINTEXT_LENGTH; ++i) {
            int byteIdx = i * 2 / 8;
            int byteOffset = i * 2 % 8;

            if (byteOffset == 0) {
                ciphertext[byteIdx] = 0;
            }

            // offset of the PRF output bytes used to encrypt the i-th bit
            int blockIdx = i / BLOCK_BITS;
            int blockOffset = i % BLOCK_BITS;
            int randomOffset = blockIdx * N_BLOCK_BYTES;

            // The + 1 is needed because valueOfBlock numbers real groups from 1, with group 0
            // being the empty prefix.
            int blockValue = valueOfBlock(value, blockIdx + 1);
            int prfBits = prfBlock(blockValue, blockOffset, prfRandomBytes, randomOffset);

            int valueBit = (int) ((value >> (8 * PLAINTEXT_LENGTH - 1 - i)) & 0x01L);
            // Adding the PRF bits mod 4 means that two values with equal prefixes get symbols that
            // differ by exactly their bit difference at the first bit where the values differ.
            ciphertext[byteIdx] |= ((prfBits + valueBit) & 0x03) << (8 - 2 - byteOffset);
        }

        return ciphertext;
    }

    /**
     * Rebuilds the PRF one CBC block at a time, because each block's input needs the group bits
     * just decrypted.
     */
    private static long decrypt(byte[] ciphertext, byte[] key, byte[] iv) throws CryptoException {
        if (ciphertext.length != CIPHER_LENGTH) {
            throw new CryptoException("CLWW ORE ciphertext should have length " + CIPHER_LENGTH);
        }
        if (key.length != KEY_LENGTH / 2 || iv.length != KEY_LENGTH / 2) {
            throw new CryptoException("CLWW ORE decryption key/iv should have length " + KEY_LENGTH / 2);
        }

        long value = 0;
        int blockValue = 0;
        byte[] randomBytes = iv;
        byte[] block = new byte[N_BLOCK_BYTES];
        for (int i = 0; i < 8 *  PLAINTEXT_LENGTH; ++i) {
            int byteIdx = i * 2 / 8;
            int byteOffset = i * 2 % 8;
            int blockOffset = i % BLOCK_BITS;

            if (blockOffset == 0) {
                // Encrypting one block with the previous output as IV reproduces encrypt's next
                // CBC output segment. For the first group, randomBytes still holds the caller's IV
                // and blockValue is 0, matching encrypt's zero-filled segment 0.
                iv = randomBytes;
                for (int j = 0; j < block.length; ++j) {
                    block[j] = (byte) blockValue;
                }
                randomBytes = new byte[ N_BLOCK_BYTES];
                System.arraycopy(SymCrypto.aesCBCEncrypt(key, block, iv), 0, randomBytes, 0, N_BLOCK_BYTES);
                blockValue = 0;
            }

            int cipherBit = ciphertext[byteIdx] >> (8 - 2 - byteOffset) & 0x03;
            int prfBits = prfBlock(blockValue, blockOffset, randomBytes, 0);
            // Adding 4 keeps the difference non-negative before the mod-4 mask.
            long valueBit = ((cipherBit + 4) - prfBits) & 0x03;
            value |= valueBit << (8 * PLAINTEXT_LENGTH - 1 - i);
            // Bits are placed top-aligned, the same layout valueOfBlock produces, so prfBlock
            // reads the same prefixes it did during encryption.
            blockValue |= valueBit << (BLOCK_BITS - 1 - blockOffset);
        }

        return value;
    }

    /**
     * XOR with the sign bit maps signed order onto unsigned order: -1 (all ones) becomes
     * 0x7FFF..., and 0 becomes 0x8000..., so -1 still sorts below 0.
     */
    public static byte[] encryptLong(long value, byte[] key, byte[] iv) throws CryptoException {
        long HIGHEST_BIT = 0x8000_0000_0000_0000L;
        value = value ^ HIGHEST_BIT;
        return encrypt(value, key, iv);
    }

    /**
     * keyIv is split into 16 bytes of AES key followed by 16 bytes of IV; the other keyIv
     * overloads split it the same way.
     */
    public static byte[] encryptLong(long value, byte[] keyIv) throws CryptoException {
        if (keyIv.length != KEY_LENGTH) {
            throw new CryptoException("CLWW ORE key-iv should have length " + KEY_LENGTH);
        }

        final int PART_LENGTH = KEY_LENGTH / 2;
        byte[] keyPart = new byte[PART_LENGTH];
        byte[] ivPart = new byte[PART_LENGTH];

        System.arraycopy(keyIv, 0, keyPart, 0, PART_LENGTH);
        System.arraycopy(keyIv, PART_LENGTH, ivPart, 0, PART_LENGTH);

        return encryptLong(value, keyPart, ivPart);
    }

    public static byte[] encryptDouble(double value, byte[] key, byte[] iv) throws CryptoException {
        long longBits = Double.doubleToRawLongBits(value);
        long HIGHEST_BIT = 0x8000_0000_0000_0000L;
        long NAN_BITS = 0x7ff0000000000000L;
        // An all-ones exponent marks NaN or infinity, and these are refused.
        if ((longBits & NAN_BITS) == NAN_BITS) {
            throw new CryptoException("CLWW ORE does not support encrypting nan/infinite values");
        }

        // Positive doubles get the sign bit set so they sort above every negative, and negatives
        // have all bits inverted so a larger magnitude sorts lower. Example: 1.0 = 0x3FF0...
        // becomes 0xBFF0..., while -1.0 = 0xBFF0... becomes 0x400F_FFFF_FFFF_FFFF. -0.0 stays
        // 0x8000..., the same code +0.0 gets, so both zeros encrypt alike.
        if ((longBits & HIGHEST_BIT) == 0) {
            longBits = longBits ^ HIGHEST_BIT;
        } else {
            if (longBits != HIGHEST_BIT) {
                longBits = longBits ^ 0xffff_ffff_ffff_ffffL;
            }
        }
        return encrypt(longBits, key, iv);
    }

    public static byte[] encryptDouble(double value, byte[] keyIv) throws CryptoException {
        if (keyIv.length != KEY_LENGTH) {
            throw new CryptoException("CLWW ORE key-iv should have length " + KEY_LENGTH);
        }

        final int PART_LENGTH = KEY_LENGTH / 2;
        byte[] keyPart = new byte[PART_LENGTH];
        byte[] ivPart = new byte[PART_LENGTH];

        System.arraycopy(keyIv, 0, keyPart, 0, PART_LENGTH);
        System.arraycopy(keyIv, PART_LENGTH, ivPart, 0, PART_LENGTH);

        return encryptDouble(value, keyPart, ivPart);
    }

    public static long decryptLong(byte[] ciphertext, byte[] key, byte[] iv) throws CryptoException {
        long HIGHEST_BIT = 0x8000_0000_0000_0000L;
        long result = decrypt(ciphertext, key, iv);
        // Undoes the sign-bit flip applied by encryptLong.
        return result ^ HIGHEST_BIT;
    }

    public static long decryptLong(byte[] ciphertext, byte[] keyIv) throws CryptoException {
        if (keyIv.length != KEY_LENGTH) {
            throw new CryptoException("CLWW ORE key-iv should have length " + KEY_LENGTH);
        }

        final int PART_LENGTH = KEY_LENGTH / 2;
        byte[] keyPart = new byte[PART_LENGTH];
        byte[] ivPart = new byte[PART_LENGTH];

        System.arraycopy(keyIv, 0, keyPart, 0, PART_LENGTH);
        System.arraycopy(keyIv, PART_LENGTH, ivPart, 0, PART_LENGTH);

        return decryptLong(ciphertext, keyPart, ivPart);
    }

    public static double decryptDouble(byte[] ciphertext, byte[] key, byte[] iv) throws CryptoException {
        long HIGHEST_BIT = 0x8000_0000_0000_0000L;
        long result = decrypt(ciphertext, key, iv);
        // A set top bit marks an encoded non-negative number; otherwise every bit was inverted. An
        // encrypted -0.0 therefore decrypts to +0.0.
        if ((result & HIGHEST_BIT) != 0) {
            result = result ^ HIGHEST_BIT;
        } else {
            result = result ^ 0xffff_ffff_ffff_ffffL;
        }

        return Double.longBitsToDouble(result);
    }

    public static double decryptDouble(byte[] ciphertext, byte[] keyIv) throws CryptoException {
        if (keyIv.length != KEY_LENGTH) {
            throw new CryptoException("CLWW ORE key-iv should have length " + KEY_LENGTH);
        }

        final int PART_LENGTH = KEY_LENGTH / 2;
        byte[] keyPart = new byte[PART_LENGTH];
        byte[] ivPart = new byte[PART_LENGTH];

        System.arraycopy(keyIv, 0, keyPart, 0, PART_LENGTH);
        System.arraycopy(keyIv, PART_LENGTH, ivPart, 0, PART_LENGTH);

        return decryptDouble(ciphertext, keyPart, ivPart);
    }

    /**
     * Only meaningful for ciphertexts made with the same key and IV. The first differing 2-bit
     * symbol decides, because the PRF bits at that position agree. If left = right + 1 mod 4, the
     * left bit is 1 and the right bit is 0, so the left value is larger. Identical symbols
     * throughout give 0.
     */
    public static int compare(byte[] lval, byte[] rval) throws CryptoException {
        if (lval.length != CIPHER_LENGTH || rval.length != CIPHER_LENGTH) {
            throw new CryptoException("CLWW ORE ciphertext should have length " + CIPHER_LENGTH);
        }
        for (int i = 0; i < 8 *  PLAINTEXT_LENGTH; ++i) {
            int byteIdx = i * 2 / 8;
            int byteOffset = i * 2 % 8;

            int lbits = lval[byteIdx] >> (8 - 2 - byteOffset) & 0x03;
            int rbits = rval[byteIdx] >> (8 - 2 - byteOffset) & 0x03;
            if (lbits == rbits) {
                continue;
            } else if (lbits == ((rbits + 1) & 0x03)) {
                return 1;
            } else {
                return -1;
            }
        }
        return 0;
    }
}
