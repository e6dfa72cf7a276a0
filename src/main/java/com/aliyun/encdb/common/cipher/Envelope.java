/*
 * Encrypts a byte payload for the server's public key in two layers and returns it as JSON. The
 * constructor fixes the payload. setCiperSuite picks the algorithms and must be called before
 * seal, which reads both the symmetric and the asymmetric part of the suite. seal draws a new key
 * and IV on each call, so sealing the same payload twice gives different output. The server's key
 * wraps only the 16-byte key, not the data.
 */
package com.aliyun.encdb.common.cipher;

import com.aliyun.encdb.common.common.Constants;
import com.aliyun.encdb.common.common.Utils;
import com.aliyun.encdb.common.crypto.CipherSuite;
import com.aliyun.encdb.common.crypto.Symmetric;
import com.aliyun.encdb.common.json.JSONObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PublicKeyFactory;

/**
 * Seals data for the server: a fresh 16-byte key encrypts the data with the cipher suite's
 * symmetric algorithm, and the server's public key encrypts that key (RSA-OAEP with SHA-256, or
 * SM2 in C1C3C2 mode).
 */
public class Envelope {
    /**
     * Shared by every instance for keys, IVs and the SM2 engine's randomness.
     */
    private static final SecureRandom random = new SecureRandom();

    private final byte[] data;
    private CipherSuite cipherSuite;

    public Envelope(byte[] data) {
        this.data = data;
    }

    public void setCiperSuite(CipherSuite cipherSuite) {
        this.cipherSuite = cipherSuite;
    }

    /**
     * Returns the JSON text {"key", "iv", "data"}, each base64. The PEM holds an X.509
     * SubjectPublicKeyInfo.
     */
    public String seal(String publicKeyPem) throws IOException, CryptoException {
        Constants.EncAlgo algo = cipherSuite.getSymmetricAlgo();
        // 16 bytes for either family, since SM4's key size is the same as AES-128's.
        byte[] key = new byte[Symmetric.Params.AES_128_KEY_SIZE.getVal()];
        byte[] iv = new byte[Symmetric.ivLength(algo)];
        random.nextBytes(key);
        random.nextBytes(iv);
        byte[] encData = Symmetric.encrypt(algo, key, iv, data);

        // Strips the BEGIN and END lines, and the MIME decoder skips the line breaks left in the
        // body, leaving the DER bytes.
        byte[] der = Base64.getMimeDecoder().decode(publicKeyPem.replaceAll("-----[A-Z ]+-----", ""));
        byte[] encKey;
        // Any suite whose asymmetric part is not SM2 takes the RSA path.
        if (cipherSuite.getAsymmetricAlgo().equals("SM2")) {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(der), random));
            encKey = engine.processBlock(key, 0, key.length);
        } else {
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
                encKey = rsa.doFinal(key);
            } catch (GeneralSecurityException e) {
                // Folds the JCE's checked errors into CryptoException, the type seal declares.
                throw new CryptoException("RSA seal failed: " + e.getMessage(), e);
            }
        }

        JSONObject envelope = new JSONObject();
        envelope.put("key", Utils.bytesTobase64(encKey));
        envelope.put("iv", Utils.bytesTobase64(iv));
        envelope.put("data", Utils.bytesTobase64(encData));
        return envelope.toJSONString();
    }
}
