/*
 * One doFinal carries out both encrypt and decrypt for each EncAlgo, reading the cipher and the
 * mode from the constant's name, so a new constant must follow the FAMILY_128_MODE pattern.
 * ivLength tells callers how many IV bytes to generate, or to slice out of a stored cipher, before
 * they call encrypt or decrypt. Failures of either kind surface as CryptoException.
 */
package com.aliyun.encdb.common.crypto;

import com.aliyun.encdb.common.common.Constants;

import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The symmetric algorithms of Constants.EncAlgo: AES from the JDK, SM4 from BouncyCastle. GCM
 * takes a 12-byte IV and appends its 16-byte tag, CBC takes a 16-byte IV, ECB none; CBC and ECB
 * pad with PKCS#7.
 */
public class Symmetric {
    private static final Provider BC = new BouncyCastleProvider();
    /**
     * Full 16-byte tag, matching the tag length the test helpers use to open an envelope.
     */
    private static final int GCM_TAG_BITS = 128;

    public enum Params {
        AES_128_KEY_SIZE(16),
        SM4_128_KEY_SIZE(16);

        private final int val;

        Params(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }

    /**
     * The IV length in bytes that the algorithm's mode takes.
     */
    public static int ivLength(Constants.EncAlgo algo) {
        // Keyed on the mode alone, so AES and SM4 in the same mode share an IV length.
        switch (mode(algo)) {
            case "GCM":
                return 12;
            case "CBC":
                return 16;
            default:
                return 0;
        }
    }

    public static byte[] encrypt(Constants.EncAlgo algo, byte[] key, byte[] iv, byte[] data) throws CryptoException {
        return doFinal(Cipher.ENCRYPT_MODE, algo, key, iv, data);
    }

    public static byte[] decrypt(Constants.EncAlgo algo, byte[] key, byte[] iv, byte[] data) throws CryptoException {
        return doFinal(Cipher.DECRYPT_MODE, algo, key, iv, data);
    }

    private static String mode(Constants.EncAlgo algo) {
        // Text after the last underscore: AES_128_GCM gives GCM.
        return algo.name().substring(algo.name().lastIndexOf('_') + 1);
    }

    private static byte[] doFinal(int opmode, Constants.EncAlgo algo, byte[] key, byte[] iv, byte[] data)
        throws CryptoException {
        // The first three letters, AES or SM4, serve as both the JCE algorithm name and the key
        // algorithm.
        String cipherName = algo.name().substring(0, 3);
        String mode = mode(algo);
        // Example: SM4_128_CBC becomes SM4/CBC/PKCS5Padding, and the JCE's PKCS5 name pads 16-byte
        // blocks as PKCS#7.
        String transformation = cipherName + "/" + mode + (mode.equals("GCM") ? "/NoPadding" : "/PKCS5Padding");
        try {
            Cipher cipher = cipherName.equals("SM4") ? Cipher.getInstance(transformation, BC)
                    : Cipher.getInstance(transformation);
            SecretKeySpec keySpec = new SecretKeySpec(key, cipherName);
            if (mode.equals("GCM")) {
                cipher.init(opmode, keySpec, new GCMParameterSpec(GCM_TAG_BITS, iv));
            } else if (mode.equals("CBC")) {
                cipher.init(opmode, keySpec, new IvParameterSpec(iv));
            } else {
                // ECB takes no IV, so any iv passed in is ignored.
                cipher.init(opmode, keySpec);
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException(algo + " failed: " + e.getMessage(), e);
        }
    }
}
