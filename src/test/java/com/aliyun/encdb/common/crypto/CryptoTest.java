/*
 * Checks HKDF against a fixed vector. It also checks that an envelope sealed under an RSA suite
 * and under an SM2 suite opens with the matching private key, and which cipher-suite names
 * CipherSuite accepts.
 */
package com.aliyun.encdb.common.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aliyun.encdb.TestSupport;
import com.aliyun.encdb.common.cipher.Envelope;
import com.aliyun.encdb.common.common.TeeType;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class CryptoTest {
    @Test
    void hkdfMatchesRfc5869TestCase1() {
        // The first argument, 42, equals the length in bytes of the expected output, which is 84
        // hex digits.
        byte[] okm = HKDF.deriveWithSHA256(42, Hex.decode("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"),
                Hex.decode("000102030405060708090a0b0c"), Hex.decode("f0f1f2f3f4f5f6f7f8f9"));
        assertArrayEquals(Hex.decode("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865"), okm);
    }

    @Test
    void sealedEnvelopeOpensWithThePrivateKey() throws Exception {
        assertOpens("RSA_WITH_AES_128_GCM_SHA256", TestSupport.RSA_KEYS);
        assertOpens("SM2_WITH_SM4_128_CBC_SM3", TestSupport.SM2_KEYS);
    }

    private static void assertOpens(String suite, KeyPair keys) throws Exception {
        Envelope envelope = new Envelope("{\"mek\":\"secret\"}".getBytes(StandardCharsets.UTF_8));
        envelope.setCiperSuite(new CipherSuite(TeeType.MOCK, suite));
        // seal takes the PEM form of the public key; TestSupport.openEnvelope decrypts with the
        // private key of the same pair and reads the JSON payload.
        assertEquals("secret", TestSupport.openEnvelope(envelope.seal(TestSupport.pem(keys)), keys).getString("mek"));
    }

    @Test
    void cipherSuiteNamesOfAnotherFormThrow() {
        // An SM2 suite with ECB is accepted and maps its hash to SM3. A name with ECDH, with a
        // 256-bit AES key, with MD5, without WITH, or a null name throws IllegalArgumentException.
        assertEquals(HashAlgo.SM3, new CipherSuite(TeeType.MOCK, "SM2_WITH_SM4_128_ECB_SM3").getHashAlgo());
        for (String name : new String[] {"ECDH_WITH_AES_128_GCM_SHA256", "RSA_WITH_AES_256_GCM_SHA256",
                "RSA_WITH_AES_128_GCM_MD5", "RSA_AES_128_GCM_SHA256", null}) {
            assertThrows(IllegalArgumentException.class, () -> new CipherSuite(TeeType.MOCK, name), name);
        }
    }
}
