/*
 * Checks that ServerInfo.requestServerInfo reads the TEE type, version, cipher suite and public
 * key from a database that TestSupport prepares, for both the MySQL and PG key-management types.
 * It also checks that getServerNonce gives a fresh value on each call. The shared assertion
 * compares the result with the public_key column of encdb_server and with the JSON that toString
 * produces. The remaining tests rewrite the server row with TestSupport.setServer to cover NO_TEE,
 * an unknown TEE type and a reply without server_info.
 */
package com.aliyun.encdb.common.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.encdb.TestSupport;
import com.aliyun.encdb.common.crypto.HashAlgo;
import com.aliyun.encdb.common.exception.EncdbException;
import com.aliyun.encdb.common.exception.EncdbRuntimeException;
import com.aliyun.encdb.common.json.JSON;
import com.aliyun.encdb.common.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class ServerInfoTest {
    @Test
    void mysqlServerInfoGivesTheServersValues() throws Exception {
        try (Connection conn = TestSupport.mysqlWithStub()) {
            assertStandInValues(conn, ServerInfo.requestServerInfo(conn, Constants.KeyMgmtType.MySQL));
        }
    }

    @Test
    void pgServerInfoAndNonce() throws Exception {
        try (Connection conn = TestSupport.pgWithStub()) {
            assertStandInValues(conn, ServerInfo.requestServerInfo(conn, Constants.KeyMgmtType.PG));
            String nonce = ServerInfo.getServerNonce(conn);
            // A nonce is 32 lower-case hex digits, which is 16 bytes, and two calls on one
            // connection must give different values.
            assertTrue(nonce.matches("[0-9a-f]{32}"), nonce);
            assertNotEquals(nonce, ServerInfo.getServerNonce(conn));
        }
    }

    private static void assertStandInValues(Connection conn, ServerInfo info) throws Exception {
        // The expected key is read from the row itself rather than written as a literal, so the
        // test follows whatever key TestSupport stored; only the first row is read.
        ResultSet rs = conn.createStatement().executeQuery("SELECT public_key FROM encdb_server");
        rs.next();
        String publicKey = rs.getString(1);
        assertEquals(TeeType.MOCK, info.getTeeType());
        assertEquals("1.1.13", info.getVersion());
        assertEquals(HashAlgo.SHA256, info.getCipherSuite().getHashAlgo());
        assertEquals(publicKey, info.getPublicKey());
        // The hash must be the lower-case hex of SHA-256 over the key text's UTF-8 bytes, not over
        // decoded key bytes.
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(publicKey.getBytes(StandardCharsets.UTF_8))),
                info.getPublicKeyHash());
        // toString must give parseable JSON that holds teeType as the enum name and the cipher
        // suite as a nested object whose symmetricAlgo names the AES algorithm.
        JSONObject json = JSON.parseObject(info.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("MOCK", json.getString("teeType"));
        assertEquals(publicKey, json.getString("publicKey"));
        assertEquals("AES_128_GCM", json.getJSONObject("cipherSuite").getString("symmetricAlgo"));
    }

    @Test
    void noTeeLeavesTheKeyUnset() throws Exception {
        try (Connection conn = TestSupport.mysqlWithStub()) {
            TestSupport.setServer(conn, "NO_TEE", "RSA_WITH_AES_128_GCM_SHA256", TestSupport.RSA_KEYS);
            ServerInfo info = ServerInfo.requestServerInfo(conn, Constants.KeyMgmtType.MySQL);
            assertEquals(TeeType.NO_TEE, info.getTeeType());
            // Under NO_TEE the key, its hash and mrenclave all stay null, even though RSA keys
            // were passed to setServer.
            assertNull(info.getPublicKey());
            assertNull(info.getPublicKeyHash());
            assertNull(info.getMrenclave());
        }
    }

    @Test
    void unknownTeeTypeOrNoServerInfoFails() throws Exception {
        try (Connection conn = TestSupport.mysqlWithStub()) {
            TestSupport.setServer(conn, "bogus", "RSA_WITH_AES_128_GCM_SHA256", TestSupport.RSA_KEYS);
            EncdbRuntimeException e = assertThrows(EncdbRuntimeException.class,
                    () -> ServerInfo.requestServerInfo(conn, Constants.KeyMgmtType.MySQL));
            // On the MySQL path the error arrives wrapped in EncdbRuntimeException, so the message
            // is read from its cause.
            assertEquals("backend Tee type unknown=>bogus", e.getCause().getMessage());

            // a server whose reply holds no server_info
            conn.createStatement().execute("CREATE DATABASE IF NOT EXISTS encdb_noinfo; USE encdb_noinfo;"
                    + " CREATE OR REPLACE FUNCTION encdb_send_recv(req LONGBLOB) RETURNS LONGBLOB RETURN '{\"status\": 0}'");
            // After USE, the connection's current database is encdb_noinfo, whose encdb_send_recv
            // answers only with a status of 0; the test relies on requestServerInfo reaching that
            // function and then failing with the message below.
            e = assertThrows(EncdbRuntimeException.class, () -> ServerInfo.requestServerInfo(conn, Constants.KeyMgmtType.MySQL));
            assertEquals("get server info failed", e.getCause().getMessage());
        }
        try (Connection conn = TestSupport.pgWithStub()) {
            TestSupport.setServer(conn, "bogus", "RSA_WITH_AES_128_GCM_SHA256", TestSupport.RSA_KEYS);
            // On the PG path the same bad TEE type surfaces as the checked EncdbException, and
            // only its type is asserted.
            assertThrows(EncdbException.class, () -> ServerInfo.requestServerInfo(conn, Constants.KeyMgmtType.PG));
        }
    }
}
