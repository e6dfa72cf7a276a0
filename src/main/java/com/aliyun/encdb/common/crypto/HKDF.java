/*
 * Derives keys of any requested length by HKDF over SHA-256 or SM3, both through one
 * BouncyCastle-backed routine. The stored-cipher code passes the MEK as the key and a per-value
 * nonce as the salt.
 */
package com.aliyun.encdb.common.crypto;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

/**
 * HKDF (RFC 5869): extract with the salt, then expand with the info to length bytes.
 */
public class HKDF {
    public static byte[] deriveWithSHA256(int length, byte[] key, byte[] salt, byte[] info) {
        return derive(new SHA256Digest(), length, key, salt, info);
    }

    public static byte[] deriveWithSM3(int length, byte[] key, byte[] salt, byte[] info) {
        return derive(new SM3Digest(), length, key, salt, info);
    }

    private static byte[] derive(Digest digest, int length, byte[] key, byte[] salt, byte[] info) {
        HKDFBytesGenerator generator = new HKDFBytesGenerator(digest);
        generator.init(new HKDFParameters(key, salt, info));
        // HKDF caps output at 255 digest lengths, which is 8160 bytes for these 32-byte digests;
        // the callers here ask for 16.
        byte[] out = new byte[length];
        generator.generateBytes(out, 0, length);
        return out;
    }
}
