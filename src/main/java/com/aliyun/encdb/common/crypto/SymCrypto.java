package com.aliyun.encdb.common.crypto;

import com.aliyun.encdb.common.common.Constants;

import org.bouncycastle.crypto.CryptoException;

public class SymCrypto {
    /**
     * AES-128-CBC with PKCS#7 padding, so the output is one block longer than a block-aligned
     * input.
     */
    public static byte[] aesCBCEncrypt(byte[] key, byte[] data, byte[] iv) throws CryptoException {
        return Symmetric.encrypt(Constants.EncAlgo.AES_128_CBC, key, iv, data);
    }
}
