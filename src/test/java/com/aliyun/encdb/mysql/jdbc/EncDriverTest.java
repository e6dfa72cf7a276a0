/*
 * Runs the encdb MySQL driver end to end against a database that TestSupport prepares before each
 * test with a MOCK TEE, an RSA suite and RSA keys. Connecting through the jdbc:mysql:encdb URL
 * sends the MEK to the server, which records the request. provisioned opens that request's
 * envelope with the test's private key, so a test can compare MEK, old MEK and algorithm as one
 * string. The tests cover where settings come from, that bad settings leave no server session
 * open, that result sets decrypt cipher columns, Cryptor's key and rule requests, and
 * CipherForMySQL's rejection of malformed ciphers.
 */
package com.aliyun.encdb.mysql.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.encdb.TestSupport;
import com.aliyun.encdb.common.common.Constants;
import com.aliyun.encdb.common.exception.EncdbCheckedException;
import com.aliyun.encdb.common.exception.EncdbRuntimeException;
import com.aliyun.encdb.common.json.JSONObject;
import com.aliyun.encdb.mysql.cipher.CipherForMySQL;
import com.aliyun.encdb.mysql.crypto.Cryptor;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EncDriverTest {
    static final String URL = "jdbc:mysql:encdb://127.0.0.1:3306/test";
    static final String MEK = "00112233445566778899aabbccddeeff";

    Connection server;

    @BeforeEach
    void loadServerStandIn() throws Exception {
        server = TestSupport.mysqlWithStub();
        TestSupport.setServer(server, "MOCK", "RSA_WITH_AES_128_GCM_SHA256", TestSupport.RSA_KEYS);
    }

    /**
     * Always sets user to root, then reads the arguments as key, value pairs, so props("MEK", m)
     * gives {user=root, MEK=m}; an odd count throws ArrayIndexOutOfBoundsException.
     */
    static Properties props(String... keysAndValues) {
        Properties props = new Properties();
        props.setProperty("user", "root");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return props;
    }

    /**
     * "MEK old_mek algorithm" of the server's last request, the keys in hex.
     */
    String provisioned(KeyPair keys) throws Exception {
        // The envelope travels Base64-encoded inside the request JSON. Decoded, it is text that
        // openEnvelope decrypts with the private half of keys, which must be the pair the server
        // was set up with.
        JSONObject request = TestSupport.lastRequest(server);
        JSONObject envelope = TestSupport.openEnvelope(
                new String(Base64.getDecoder().decode(request.getString("envelope")), StandardCharsets.UTF_8), keys);
        String oldMek = envelope.getString("old_mek");
        // The MEK inside the envelope is Base64 of the raw key bytes and is turned back to hex to
        // match the constants. A missing old_mek or algorithm is appended as the word null, so a
        // first connect without ENC_ALGO reads "MEK null null".
        return Hex.toHexString(Base64.getDecoder().decode(envelope.getString("mek"))) + " "
                + (oldMek == null ? null : Hex.toHexString(Base64.getDecoder().decode(oldMek))) + " " + request.getString("algorithm");
    }

    @Test
    void connectProvisionsTheMek() throws Exception {
        Properties props = props("MEK", MEK, "ENC_ALGO", "sm4_128_cbc");
        try (Connection conn = DriverManager.getConnection(URL, props)) {
            assertTrue(conn instanceof EncMysqlConnection);
            JSONObject request = TestSupport.lastRequest(server);
            // 48 is the request type a connect sends; updateMek and setEncRule below send 49 and
            // 160.
            assertEquals(48, request.getLong("request_type"));
            assertEquals("root", request.getString("username"));
            // public_key_hash must equal MySQL's SHA2 of the stored key, that is, the lower-case
            // hex of its SHA-256.
            ResultSet rs = server.createStatement().executeQuery("SELECT SHA2(public_key, 256) FROM encdb_server");
            rs.next();
            assertEquals(rs.getString(1), request.getString("public_key_hash"));
            // The lower-case ENC_ALGO value reaches the server upper-cased as SM4_128_CBC.
            assertEquals(MEK + " null SM4_128_CBC", provisioned(TestSupport.RSA_KEYS));
            // Connecting removes MEK and ENC_ALGO from the caller's Properties, leaving only user.
            assertEquals("{user=root}", props.toString());
        }
    }

    @Test
    void settingsComeFromPropertiesThenFileThenUrl() throws Exception {
        File conf = File.createTempFile("encjdbc", ".conf");
        conf.deleteOnExit();
        try (FileWriter writer = new FileWriter(conf)) {
            writer.write("MEK=22222222222222222222222222222222\nENC_ALGO=SM4_128_GCM\n");
        }
        String url = URL + "?useSSL=false&MEK=33333333333333333333333333333333&ENC_ALGO=AES_128_CBC";
        // With all three sources set, the Properties win, giving MEK and AES_128_ECB.
        DriverManager.getConnection(url, props("MEK", MEK, "ENC_ALGO", "AES_128_ECB", "encJdbcConfigFile", conf.getPath())).close();
        assertEquals(MEK + " null AES_128_ECB", provisioned(TestSupport.RSA_KEYS));
        // When the Properties name only the file, the file wins over the URL.
        DriverManager.getConnection(url, props("encJdbcConfigFile", conf.getPath())).close();
        assertEquals("22222222222222222222222222222222 null SM4_128_GCM", provisioned(TestSupport.RSA_KEYS));
        // With neither set, the URL's query values are used.
        try (Connection conn = DriverManager.getConnection(url, props())) {
            assertEquals("33333333333333333333333333333333 null AES_128_CBC", provisioned(TestSupport.RSA_KEYS));
            String mysqlUrl = conn.getMetaData().getURL();
            // The URL handed to MySQL drops the encdb part of the scheme and the MEK and ENC_ALGO
            // parameters, but keeps useSSL=false.
            assertTrue(mysqlUrl.startsWith("jdbc:mysql://127.0.0.1:3306/test?useSSL=false"), mysqlUrl);
            assertFalse(mysqlUrl.contains("MEK") || mysqlUrl.contains("ENC_ALGO"), mysqlUrl);
        }
    }

    /**
     * Takes the server-wide session count from the second column of SHOW STATUS. It counts every
     * client, so it is only compared with a baseline.
     */
    int threadsConnected() throws SQLException {
        ResultSet rs = server.createStatement().executeQuery("SHOW STATUS LIKE 'Threads_connected'");
        rs.next();
        return rs.getInt(2);
    }

    @Test
    void wrongSettingsFailWithoutKeepingTheConnection() throws Exception {
        // A MEK together with KMS_REGION_ID is refused before any key is sent.
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(URL, props("MEK", MEK, "KMS_REGION_ID", "cn-hangzhou")));
        assertTrue(e.getMessage().startsWith("Wrong configuration"), e.getMessage());
        // The baseline is taken here, so the two failures below must leave no extra session
        // behind.
        int before = threadsConnected();
        EncdbRuntimeException invalid = assertThrows(EncdbRuntimeException.class,
                () -> DriverManager.getConnection(URL, props("MEK", "0011")));
        assertFalse(invalid.getMessage().contains("0011"), invalid.getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> DriverManager.getConnection(URL, props("MEK", MEK, "ENC_ALGO", "AES_256_GCM")));
        // The server can still count a closed session for a short time, so the count is polled up
        // to 50 times at 100 ms, about 5 seconds, before the final check.
        for (int i = 0; i < 50 && threadsConnected() > before; i++) {
            Thread.sleep(100);
        }
        assertEquals(before, threadsConnected());
    }

    @Test
    void resultSetsDecryptBinaryCiphersAndPassPlainValues() throws Exception {
        server.createStatement().execute("DROP TABLE IF EXISTS encdb_values;"
                + " CREATE TABLE encdb_values (id INT, plain VARCHAR(20), secret VARBINARY(200), other BLOB)");
        PreparedStatement insert = server.prepareStatement("INSERT INTO encdb_values VALUES (?, ?, ?, ?)");
        byte[] mek = Hex.decode(MEK);
        for (Constants.EncAlgo algo : Constants.EncAlgo.values()) {
            insert.setInt(1, algo.ordinal());
            insert.setString(2, "plain" + algo.ordinal());
            // Writes one row per EncAlgo, keyed by its ordinal, holding the cipher of "12345" plus
            // the ordinal under the MEK.
            insert.setBytes(3, TestSupport.storedCipher(algo, false, mek, "12345" + algo.ordinal()));
            insert.setBytes(4, "not a cipher".getBytes(StandardCharsets.UTF_8));
            insert.executeUpdate();
        }
        try (Connection conn = DriverManager.getConnection(URL, props("MEK", MEK))) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT id, plain, secret, other FROM encdb_values ORDER BY id");
            for (Constants.EncAlgo algo : Constants.EncAlgo.values()) {
                assertTrue(rs.next());
                assertEquals(algo.ordinal(), rs.getInt("id"));
                assertEquals("plain" + algo.ordinal(), rs.getString(2));
                // For the row with ordinal 2 the cipher decrypts to "123452". That value reads as
                // the String, as the object, as UTF-8 bytes, as the int 123452, as a long and as a
                // BigDecimal.
                assertEquals("12345" + algo.ordinal(), rs.getString("secret"), algo.name());
                assertEquals("12345" + algo.ordinal(), rs.getObject(3));
                assertArrayEquals(("12345" + algo.ordinal()).getBytes(StandardCharsets.UTF_8), rs.getBytes(3));
                assertEquals(123450 + algo.ordinal(), rs.getInt(3));
                assertEquals(123450L + algo.ordinal(), rs.getLong("secret"));
                assertEquals(new BigDecimal("12345" + algo.ordinal()), rs.getBigDecimal(3));
                // A value that is no cipher comes back unchanged.
                assertArrayEquals("not a cipher".getBytes(StandardCharsets.UTF_8), rs.getBytes("other"));
            }
        }

        // an SM3 suite derives the data key with SM3; a damaged cipher fails as SQLException
        TestSupport.setServer(server, "MOCK", "SM2_WITH_SM4_128_CBC_SM3", TestSupport.SM2_KEYS);
        // Flipping the last bit keeps the value's length and type byte but breaks decryption, so
        // unlike the plain BLOB above, reading it must throw SQLException.
        byte[] damaged = TestSupport.storedCipher(Constants.EncAlgo.AES_128_GCM, true, mek, "x");
        damaged[damaged.length - 1] ^= 1;
        PreparedStatement update = server.prepareStatement("UPDATE encdb_values SET secret = ?, other = ? WHERE id = ?");
        update.setBytes(1, TestSupport.storedCipher(Constants.EncAlgo.SM4_128_ECB, true, mek, "sm3 value"));
        update.setBytes(2, damaged);
        update.setInt(3, 0);
        update.executeUpdate();
        try (Connection conn = DriverManager.getConnection(URL, props("MEK", MEK))) {
            // No ENC_ALGO was given, so the request carries no algorithm.
            assertEquals(MEK + " null null", provisioned(TestSupport.SM2_KEYS));
            PreparedStatement select = conn.prepareStatement("SELECT secret, other FROM encdb_values WHERE id = ?");
            select.setInt(1, 0);
            ResultSet rs = select.executeQuery();
            assertTrue(rs.next());
            assertEquals("sm3 value", rs.getString(1));
            assertThrows(SQLException.class, () -> rs.getString(2));
        }
    }

    @Test
    void cryptorUpdatesMekAndSendsEncRuleWhileDuplicatesSendNothing() throws Exception {
        Cryptor cryptor = new Cryptor(server);
        cryptor.setMek(MEK, null);
        String newMek = "ffeeddccbbaa99887766554433221100";
        // One request carries the new MEK, the old MEK and the algorithm.
        cryptor.updateMek(MEK, newMek, Constants.EncAlgo.AES_128_GCM);
        JSONObject request = TestSupport.lastRequest(server);
        assertEquals(49, request.getLong("request_type"));
        assertEquals(newMek + " " + MEK + " AES_128_GCM", provisioned(TestSupport.RSA_KEYS));

        cryptor.setEncRule("{\"rule\": 1}");
        request = TestSupport.lastRequest(server);
        assertEquals(160, request.getLong("request_type"));
        // The rule is sent Base64-encoded together with the username.
        assertEquals("{\"rule\": 1}", new String(Base64.getDecoder().decode(request.getString("enc_rule")), StandardCharsets.UTF_8));
        assertEquals("root", request.getString("username"));

        Cryptor duplicate = cryptor.getDuplicate();
        duplicate.setMek(newMek, null);
        duplicate.updateMek(newMek, newMek, null);
        duplicate.setEncRule("other");
        // The duplicate's setMek, updateMek and setEncRule send nothing: the last request is still
        // the 160 sent by the first Cryptor.
        assertEquals(160, TestSupport.lastRequest(server).getLong("request_type"));
        byte[] cipher = TestSupport.storedCipher(Constants.EncAlgo.AES_128_GCM, false, Hex.decode(newMek), "dup");
        // setMek on the duplicate still changes the key it decrypts with: newMek opens the cipher,
        // and after the switch back to MEK decryption throws EncdbCheckedException.
        assertEquals("dup", new String(duplicate.decrypt(cipher), StandardCharsets.UTF_8));
        duplicate.setMek(MEK, null);
        assertThrows(EncdbCheckedException.class, () -> duplicate.decrypt(cipher));
    }

    @Test
    void valuesThatAreNoCipherAreRejected() throws Exception {
        byte[] gcm = TestSupport.storedCipher(Constants.EncAlgo.AES_128_GCM, false, new byte[16], "");
        assertEquals(0, CipherForMySQL.buildCipher(gcm).getEncType());
        byte[] unknownType = gcm.clone();
        // The first byte holds the type, as the CBC and ECB cases below show by writing the
        // EncAlgo ordinal there; a type of 6 is refused.
        unknownType[0] = 6;
        // After the type byte come 47 bytes, one short of three 16-byte blocks.
        byte[] cbcNotPadded = new byte[1 + 16 + 16 + 15];
        cbcNotPadded[0] = (byte) Constants.EncAlgo.AES_128_CBC.ordinal();
        byte[] ecbEmpty = new byte[1 + 16];
        ecbEmpty[0] = (byte) Constants.EncAlgo.SM4_128_ECB.ordinal();
        // Also refused are null, 16 zero bytes, and a GCM cipher missing its last byte.
        for (byte[] value : new byte[][] {null, new byte[16], unknownType, Arrays.copyOf(gcm, gcm.length - 1), cbcNotPadded, ecbEmpty}) {
            assertThrows(EncdbCheckedException.class, () -> CipherForMySQL.buildCipher(value));
        }
    }
}
