/*
 * Holds a 16-byte master key (MEK) for one MySQL connection, sends it and encryption rules to the
 * server, and decrypts ciphertext values locally. The connection-based constructor asks the server
 * for its info and cipher suite and reads the current user name. setMek or updateMek must run
 * before decrypt, which derives a data key (DEK) from the MEK and each value's nonce with HKDF and
 * caches it. Key material leaves the client only inside an envelope sealed with the server's
 * public key, sent with the user name. Duplicates copy the key caches but have no connection, so
 * their server-bound methods only change local state or return.
 */
package com.aliyun.encdb.mysql.crypto;

import com.aliyun.encdb.common.cipher.Envelope;
import com.aliyun.encdb.common.common.Constants;
import com.aliyun.encdb.common.common.ServerInfo;
import com.aliyun.encdb.common.common.Utils;
import com.aliyun.encdb.common.crypto.CipherSuite;
import com.aliyun.encdb.common.crypto.HKDF;
import com.aliyun.encdb.common.crypto.HashAlgo;
import com.aliyun.encdb.common.crypto.Symmetric;
import com.aliyun.encdb.common.exception.EncdbCheckedException;
import com.aliyun.encdb.common.exception.EncdbRuntimeException;
import com.aliyun.encdb.common.json.JSONObject;
import com.aliyun.encdb.mysql.cipher.CipherForMySQL;
import com.google.gson.JsonObject;
import com.aliyun.encdb.mysql.msgio.MySQLMsgIO;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cryptor {
    private static final Logger logger = LoggerFactory.getLogger(Cryptor.class);

    /**
     * cachedDek is only valid for cachedNonce and cachedMek. decrypt replaces the two together, and
     * a new MEK clears cachedDek.
     */
    private byte[] cachedMek = null;
    private byte[] cachedNonce = null;
    private byte[] cachedDek = null;

    /**
     * Supplies the cipher suite, the public key used to seal envelopes and that key's hash sent in
     * each request.
     */
    private final ServerInfo serverInfo;
    private final CipherSuite cipherSuite;

    private final String username;

    private final Connection dbConnection;
    private final MySQLMsgIO msgio;

    /**
     * True only for copies made by getDuplicate; those skip every message to the server.
     */
    private final boolean isDuplicate;

    /**
     * Copies the three key caches into new arrays so the copy's cache changes apart from the
     * source; msgio and dbConnection stay null, which is why each server-bound method returns
     * early when isDuplicate is set.
     */
    protected Cryptor(Cryptor cryptor) {
        cachedMek = cryptor.cachedMek == null ? null : Arrays.copyOf(cryptor.cachedMek, cryptor.cachedMek.length);
        cachedNonce = cryptor.cachedNonce == null ? null : Arrays.copyOf(cryptor.cachedNonce,cryptor.cachedNonce.length);
        cachedDek = cryptor.cachedDek == null ? null : Arrays.copyOf(cryptor.cachedDek, cryptor.cachedDek.length);
        cipherSuite = cryptor.cipherSuite;
        username = cryptor.username;
        serverInfo = cryptor.serverInfo;
        msgio = null;
        dbConnection = null;
        isDuplicate = true;
    }

    public Cryptor getDuplicate() {
        return new Cryptor(this);
    }

    public Cryptor(Connection conn) {
        serverInfo = ServerInfo.requestServerInfo(conn, Constants.KeyMgmtType.MySQL);
        cipherSuite = serverInfo.getCipherSuite();
        dbConnection = conn;
        msgio = new MySQLMsgIO(conn);
        // dbConnection must already be assigned here, because getCurrentUsername queries through
        // it.
        username = getCurrentUsername();
        isDuplicate = false;

    }

    /**
     * Needs a MEK set first. It reuses the cached DEK while consecutive values carry the same
     * nonce, and otherwise derives a fresh one.
     */
    public byte[] decrypt(byte[] val) throws EncdbCheckedException {
        if (cachedMek == null)
            throw new EncdbCheckedException("MEK not set");

        CipherForMySQL c = CipherForMySQL.buildCipher(val);
        if (cachedDek == null || !c.checkNonce(cachedNonce)) {
            cachedNonce = c.getNonce();
            // The cipher suite's hash picks the derivation and key length: SM3 derives an SM4-128
            // sized key, SHA256 an AES-128 sized key, and any other hash fails before decryption.
            if (cipherSuite.getHashAlgo() == HashAlgo.SM3) {
                cachedDek = HKDF.deriveWithSM3(Symmetric.Params.SM4_128_KEY_SIZE.getVal(), cachedMek, cachedNonce, null);
            } else if (cipherSuite.getHashAlgo() == HashAlgo.SHA256) {
                cachedDek = HKDF.deriveWithSHA256(Symmetric.Params.AES_128_KEY_SIZE.getVal(), cachedMek, cachedNonce,
                                                  null);
            } else {
                throw new InvalidParameterException("Invalid Hash Alg");
            }
        }
        try {
            return c.decrypt(cachedDek);
        } catch (Exception e) {
            logger.debug("decrypt failed", e);
            throw new EncdbCheckedException("decrypt failed");
        }
    }

    /**
     * Parses the value only to read its encryption type, so it works without a MEK.
     */
    public int getType(byte[] val) throws EncdbCheckedException {
        CipherForMySQL c = CipherForMySQL.buildCipher(val);
        return c.getEncType();
    }

    /**
     * The hex string must decode to exactly 16 bytes, i.e. 32 hex digits.
     */
    public void setMek(String mek, Constants.EncAlgo algo) throws EncdbCheckedException {
        byte[] mekBytes = Hex.decode(mek);
        if (mekBytes == null || mekBytes.length != 16)
            throw new EncdbRuntimeException("Invalid MEK");
        setMek(mekBytes, algo);
    }

    public void setMek(byte[] mek, Constants.EncAlgo algo) throws EncdbCheckedException {
        if (mek == null || mek.length != 16)
            throw new EncdbRuntimeException("Invalid MEK");

        // The local key is replaced and the DEK cleared before provisioning, so decrypt uses the
        // new MEK even if the send below fails.
        cachedMek = mek;
        cachedDek = null;

        if (isDuplicate)
            return;

        try {
            JSONObject req = getEnvelopSealedMekObj(mek, null, algo);
            req.put("username", username);
            msgio.send_recv(req.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new EncdbCheckedException("failed to provision mek", e);
        }
    }

    public void updateMek(String oldMek, String newMek, Constants.EncAlgo algo) throws EncdbCheckedException {
        byte[] oldMekBytes = Hex.decode(oldMek);
        byte[] newMekBytes = Hex.decode(newMek);

        if (oldMekBytes == null || oldMekBytes.length != 16)
            throw new EncdbRuntimeException("Invalid old MEK");

        if (newMekBytes == null || newMekBytes.length != 16)
            throw new EncdbRuntimeException("Invalid new MEK");

        updateMek(oldMekBytes, newMekBytes, algo);
    }

    public void updateMek(byte[] oldMek, byte[] newMek, Constants.EncAlgo algo) throws EncdbCheckedException {
        if (oldMek == null || oldMek.length != 16)
            throw new EncdbRuntimeException("Invalid oldMek");

        if (newMek == null || newMek.length != 16)
            throw new EncdbRuntimeException("Invalid newMek");

        // As in setMek, the new key is cached locally before the server is told, and the old DEK
        // is dropped because it was derived from the old MEK.
        cachedMek = newMek;
        cachedDek = null;

        if (isDuplicate)
            return;

        try {
            JSONObject req = getEnvelopSealedMekObj(newMek, oldMek, algo);
            req.put("username", username);
            msgio.send_recv(req.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new EncdbCheckedException("failed to update mek", e);
        }
    }

    /**
     * Builds a JSON object with the Base64 keys, leaving out null ones, seals its UTF-8 bytes
     * under the server public key with this cipher suite, and returns the sealed bytes as Base64.
     */
    private String getEnvelopeString(byte[] mek, byte[] oldMek)
        throws IOException, CryptoException, DataFormatException {

        JSONObject envObj = new JSONObject();
        if (mek != null)
            envObj.put("mek", Utils.bytesTobase64(mek));
        if (oldMek != null)
            envObj.put("old_mek", Utils.bytesTobase64(oldMek));

        byte[] rawData = envObj.toJSONString().getBytes(StandardCharsets.UTF_8);
        Envelope env = new Envelope(rawData);
        env.setCiperSuite(cipherSuite);
        return Utils.bytesTobase64(env.seal(serverInfo.getPublicKey()).getBytes());
    }

    /**
     * The request type is chosen by whether oldMek is present; the algorithm field is left out
     * when algo is null.
     */
    private JSONObject getEnvelopSealedMekObj(byte[] mek, byte[] oldMek, Constants.EncAlgo algo)
        throws CryptoException, DataFormatException, IOException {

        JSONObject req = new JSONObject();
        // 49: MEK update, 48: MEK provision
        if (oldMek != null)
            req.put("request_type", 49);
        else
            req.put("request_type", 48);
        if (algo != null)
            req.put("algorithm", algo);
        req.put("envelope", getEnvelopeString(mek, oldMek));
        req.put("public_key_hash", serverInfo.getPublicKeyHash());
        return req;
    }

    /**
     * A null rule is rejected even on a duplicate; the rule text is sent as Base64 of its UTF-8
     * bytes.
     */
    public void setEncRule(String rule) throws EncdbCheckedException {
        if (rule == null)
            throw new EncdbRuntimeException("wrong configuration, enc rule not set");

        if (isDuplicate)
            return;

        try {
            JsonObject reqObject = new JsonObject();
            // 160: import enc rule
            reqObject.addProperty("request_type", 160);
            reqObject.addProperty("enc_rule",
                                  Base64.getEncoder().encodeToString(rule.getBytes(StandardCharsets.UTF_8)));
            reqObject.addProperty("username", username);
            msgio.send_recv(reqObject.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new EncdbCheckedException("import enc rule failed", e);
        }
    }

    private String getCurrentUsername() {
        try {
            String sqlCmd = "select current_user()";
            try (Statement stmt = dbConnection.createStatement()) {
                ResultSet rs = stmt.executeQuery(sqlCmd);
                rs.next();
                String ret = rs.getString(1);
                // current_user() returns "user@host", so keeping the part before the first '@'
                // turns "app@%" into "app".
                return ret.split("@")[0];
            }
        } catch (SQLException e) {
            throw new EncdbRuntimeException("not able to get connection username", e);
        }
    }
}
