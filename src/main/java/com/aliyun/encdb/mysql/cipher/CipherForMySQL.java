package com.aliyun.encdb.mysql.cipher;

import com.aliyun.encdb.common.common.Constants;
import com.aliyun.encdb.common.crypto.Symmetric;
import com.aliyun.encdb.common.exception.EncdbCheckedException;

import java.util.Arrays;

import org.bouncycastle.crypto.CryptoException;

/**
 * One stored cipher: byte 0 the enc type (a Constants.EncAlgo ordinal), bytes 1 to 16 the nonce,
 * then the IV (12 bytes for GCM, 16 for CBC, none for ECB), then the ciphertext (GCM with its tag
 * at the end, CBC and ECB padded).
 */
public class CipherForMySQL {
    private static final int NONCE_LENGTH = 16;
    private static final int BLOCK_SIZE = 16;

    private final Constants.EncAlgo encAlgo;
    private final byte[] nonce;
    private final byte[] iv;
    private final byte[] ciphertext;

    private CipherForMySQL(Constants.EncAlgo encAlgo, byte[] nonce, byte[] iv, byte[] ciphertext) {
        this.encAlgo = encAlgo;
        this.nonce = nonce;
        this.iv = iv;
        this.ciphertext = ciphertext;
    }

    public static CipherForMySQL buildCipher(byte[] val) throws EncdbCheckedException {
        if (val == null || val.length < 1 + NONCE_LENGTH) {
            throw new EncdbCheckedException("not a cipher: too short");
        }
        Constants.EncAlgo[] algos = Constants.EncAlgo.values();
        if (val[0] < 0 || val[0] >= algos.length) {
            throw new EncdbCheckedException("not a cipher: unknown enc type " + val[0]);
        }
        Constants.EncAlgo algo = algos[val[0]];
        int ivEnd = 1 + NONCE_LENGTH + Symmetric.ivLength(algo);
        int bodyLength = val.length - ivEnd;
        // GCM carries at least its tag; CBC and ECB whole padded blocks.
        boolean gcm = algo.name().endsWith("GCM");
        if (gcm ? bodyLength < BLOCK_SIZE : bodyLength <= 0 || bodyLength % BLOCK_SIZE != 0) {
            throw new EncdbCheckedException("not a cipher: wrong length for " + algo);
        }
        return new CipherForMySQL(algo, Arrays.copyOfRange(val, 1, 1 + NONCE_LENGTH),
                Arrays.copyOfRange(val, 1 + NONCE_LENGTH, ivEnd), Arrays.copyOfRange(val, ivEnd, val.length));
    }

    public int getEncType() {
        return encAlgo.ordinal();
    }

    public byte[] getNonce() {
        return nonce;
    }

    public boolean checkNonce(byte[] other) {
        return Arrays.equals(nonce, other);
    }

    public byte[] decrypt(byte[] dek) throws CryptoException {
        return Symmetric.decrypt(encAlgo, dek, iv, ciphertext);
    }
}
