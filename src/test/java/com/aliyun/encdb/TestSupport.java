/*
 * Test helpers that play the server's side. Connections come back with a stub SQL script already
 * run. setServer then rewrites the stub's suite and public key so that Envelope.seal encrypts to a
 * pair the tests hold, and openEnvelope reverses what seal did. storedCipher builds column values
 * in the layout CipherForMySQL parses, for reading back through the driver.
 */
package com.aliyun.encdb;

import com.aliyun.encdb.common.common.Constants;
import com.aliyun.encdb.common.crypto.HKDF;
import com.aliyun.encdb.common.crypto.Symmetric;
import com.aliyun.encdb.common.json.JSON;
import com.aliyun.encdb.common.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The databases with the server stand-ins of stubs/ loaded, key pairs for the server's part, and
 * what the server does with an envelope and a stored cipher.
 */
public class TestSupport {
    /**
     * allowMultiQueries lets the multi-statement stub script run in one execute call.
     */
    public static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/test?user=root&allowMultiQueries=true";
    /**
     * Generated once when the class loads; openEnvelope tells the two pairs apart by identity.
     */
    public static final KeyPair RSA_KEYS = keyPair("RSA", null);
    public static final KeyPair SM2_KEYS = keyPair("EC", new ECGenParameterSpec("sm2p256v1"));

    private static final SecureRandom random = new SecureRandom();

    public static Connection mysqlWithStub() throws Exception {
        return withStub(DriverManager.getConnection(MYSQL_URL), "stubs/mysql-server.sql");
    }

    public static Connection pgWithStub() throws Exception {
        return withStub(DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test?user=postgres"),
                "stubs/pg-server.sql");
    }

    private static Connection withStub(Connection conn, String script) throws Exception {
        // The connection is returned open, and the caller owns closing it.
        conn.createStatement().execute(new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8));
        return conn;
    }

    /**
     * Points the stand-in at another suite and the public key of the pair the tests hold.
     */
    public static void setServer(Connection conn, String teeType, String cipherSuite, KeyPair keys) throws Exception {
        // There is no WHERE clause, so every row of encdb_server gets the new settings.
        PreparedStatement update = conn.prepareStatement("UPDATE encdb_server SET tee_type = ?, cipher_suite = ?, public_key = ?");
        update.setString(1, teeType);
        update.setString(2, cipherSuite);
        update.setString(3, pem(keys));
        update.executeUpdate();
    }

    public static String pem(KeyPair keys) {
        // MIME base64 breaks lines at 76 characters, which the MIME decoder in Envelope.seal skips
        // after the header lines are stripped.
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    public static JSONObject lastRequest(Connection conn) throws Exception {
        // The highest id is the newest request; the method returns null when the table is empty.
        ResultSet rs = conn.createStatement().executeQuery("SELECT request FROM encdb_requests ORDER BY id DESC LIMIT 1");
        return rs.next() ? JSON.parseObject(rs.getBytes(1)) : null;
    }

    /**
     * Opens a request's envelope as the server would, for an RSA suite with AES-128-GCM or an SM2
     * suite with SM4-128-CBC, and returns the JSON it holds.
     */
    public static JSONObject openEnvelope(String envelopeJson, KeyPair keys) throws Exception {
        JSONObject envelope = JSON.parseObject(envelopeJson.getBytes(StandardCharsets.UTF_8));
        byte[] encKey = Base64.getDecoder().decode(envelope.getString("key"));
        byte[] iv = Base64.getDecoder().decode(envelope.getString("iv"));
        byte[] key;
        Cipher data;
        // Identity check: any pair other than SM2_KEYS takes the RSA path.
        if (keys == SM2_KEYS) {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, PrivateKeyFactory.createKey(keys.getPrivate().getEncoded()));
            key = engine.processBlock(encKey, 0, encKey.length);
            // Mirrors seal for an SM2 suite with SM4-128-CBC: SM2 in C1C3C2 mode, then padded CBC.
            data = Cipher.getInstance("SM4/CBC/PKCS5Padding", new BouncyCastleProvider());
            data.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
        } else {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            key = rsa.doFinal(encKey);
            data = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit tag, as Symmetric uses for GCM, so the last 16 bytes of data are the tag.
            data.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        }
        return JSON.parseObject(data.doFinal(Base64.getDecoder().decode(envelope.getString("data"))));
    }

    /**
     * A stored cipher as the server makes it: the DEK is HKDF(MEK, salt = a fresh nonce), SM3
     * under an SM3 suite and SHA-256 otherwise.
     */
    public static byte[] storedCipher(Constants.EncAlgo algo, boolean sm3, byte[] mek, String plaintext)
        throws Exception {
        byte[] nonce = new byte[16];
        byte[] iv = new byte[Symmetric.ivLength(algo)];
        random.nextBytes(nonce);
        random.nextBytes(iv);
        // A 16-byte DEK with the value's own nonce as salt and no info, so only the MEK and the
        // stored nonce are needed to rebuild it.
        byte[] dek = sm3 ? HKDF.deriveWithSM3(16, mek, nonce, null) : HKDF.deriveWithSHA256(16, mek, nonce, null);
        byte[] body = Symmetric.encrypt(algo, dek, iv, plaintext.getBytes(StandardCharsets.UTF_8));
        // The byte layout CipherForMySQL.buildCipher expects: AES_128_GCM with plaintext 8500
        // gives 1 + 16 + 12 + (4 + 16) = 49 bytes.
        return ByteBuffer.allocate(1 + nonce.length + iv.length + body.length).put((byte) algo.ordinal()).put(nonce)
                .put(iv).put(body).array();
    }

    private static KeyPair keyPair(String algorithm, ECGenParameterSpec curve) {
        try {
            // BouncyCastle supplies the sm2p256v1 curve that the SM2 pair needs.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, new BouncyCastleProvider());
            if (curve != null) {
                generator.initialize(curve);
            } else {
                generator.initialize(2048);
            }
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Unchecked, because these pairs are built in static field initializers, which cannot
            // throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
