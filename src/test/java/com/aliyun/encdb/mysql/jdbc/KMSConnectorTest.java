/*
 * Runs the server in stubs/KmsServer.java as a child process and checks two things. The driver
 * must take the MEK from that server when the URL names KMS_REGION_ID and KMS_SECRET_NAME.
 * KMSConnector.getMekFromKMS must sign version and token so that the server accepts them, and must
 * report refusals by their code. startKms writes the server's properties file and points the
 * KMS_ENDPOINT system property at a free port; that property stays set for the rest of the JVM. It
 * then waits until the port answers.
 */
package com.aliyun.encdb.mysql.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.encdb.TestSupport;
import com.aliyun.encdb.common.common.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class KMSConnectorTest {
    static final String MEK_V1 = "0123456789abcdef0123456789abcdef";
    static final String MEK_V2 = "fedcba9876543210fedcba9876543210";

    /**
     * Starts stubs/KmsServer.java on a free port and points KMS_ENDPOINT at it.
     */
    static Process startKms() throws Exception {
        File conf = File.createTempFile("kms", ".properties");
        conf.deleteOnExit();
        try (FileWriter writer = new FileWriter(conf)) {
            // ak-sts must carry a token containing a space and a slash, and the secret has
            // versions v~1 and v2, with v2 current. The server percent-encodes with ~ left as is,
            // so the client must encode the same way for the signature to match.
            writer.write("key.ak-test=sk-test\nkey.ak-sts=sk-sts\ntoken.ak-sts=sts token/1\n"
                    + "secret.encdb-mek=v2\nsecret.encdb-mek.v~1=" + MEK_V1 + "\nsecret.encdb-mek.v2=" + MEK_V2 + "\n");
        }
        int port;
        // Binding port 0 makes the system pick a free port, which is released at once so the child
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the single-file source with the JVM from the tests' own java.home, taking the path
        // from the working directory.
        Process kms = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/KmsServer.java",
                String.valueOf(port), conf.getPath()).inheritIO().start();
        System.setProperty("KMS_ENDPOINT", "http://127.0.0.1:" + port + "/");
        // Makes up to 300 tries 100 ms apart, about 30 seconds; the first socket that connects
        // means the server is listening.
        for (int i = 0; i < 300; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return kms;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        kms.destroy();
        throw new IllegalStateException("KMS stand-in did not start");
    }

    @Test
    void connectReadsTheMekFromKmsOnce() throws Exception {
        Process kms = startKms();
        String url = EncDriverTest.URL + "?KMS_REGION_ID=cn-test&KMS_SECRET_NAME=encdb-mek";
        Properties props = EncDriverTest.props("ALIBABA_CLOUD_ACCESS_KEY_ID", "ak-test", "ALIBABA_CLOUD_ACCESS_KEY_SECRET", "sk-test");
        try (Connection server = TestSupport.mysqlWithStub()) {
            // A wrong secret fails the server's signature check, and the driver reports that
            // failure as this SQLException.
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url,
                    EncDriverTest.props("ALIBABA_CLOUD_ACCESS_KEY_ID", "ak-test", "ALIBABA_CLOUD_ACCESS_KEY_SECRET", "wrong")));
            assertEquals("Failed to read MEK from KMS", e.getMessage());
            // No version is requested, so the current v2 comes back. A clone is passed because
            // connecting can remove settings from the Properties it receives.
            assertDecrypts(DriverManager.getConnection(url, (Properties) props.clone()), MEK_V2);
            kms.destroy();
            // waitFor makes sure the server has exited before the next connect.
            kms.waitFor();
            // the driver's cache answers for the same settings
            assertDecrypts(DriverManager.getConnection(url, props), MEK_V2);
        } finally {
            // Runs again so the process also ends when an earlier assertion failed; on a process
            // that has already ended it does nothing.
            kms.destroy();
        }
    }

    private static void assertDecrypts(Connection conn, String mek) throws Exception {
        try (Connection enc = conn) {
            // SELECT ? echoes the bound cipher, so decryption happens in the result set with the
            // MEK read from KMS.
            PreparedStatement select = enc.prepareStatement("SELECT ?");
            select.setBytes(1, TestSupport.storedCipher(Constants.EncAlgo.AES_128_GCM, false, Hex.decode(mek), "from kms"));
            ResultSet rs = select.executeQuery();
            rs.next();
            assertEquals("from kms", rs.getString(1));
        }
    }

    @Test
    void kmsRequestCarriesVersionAndToken() throws Exception {
        // A null region is refused before any request is made.
        assertThrows(IllegalArgumentException.class,
                () -> KMSConnector.getMekFromKMS(null, "ak-test", "sk-test", null, "encdb-mek", null));
        // With no MEK from any source, the connect also fails with the KMS message.
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(EncDriverTest.URL, EncDriverTest.props()));
        assertEquals("Failed to read MEK from KMS", e.getMessage());
        Process kms = startKms();
        try {
            assertEquals(MEK_V1, KMSConnector.getMekFromKMS("sts token/1", "ak-sts", "sk-sts", "cn-test", "encdb-mek", "v~1"));
            // A wrong token gives InvalidSecurityToken, an unknown version gives
            // Forbidden.ResourceNotFound, and an unknown key gives InvalidAccessKeyId.NotFound.
            assertRefused("InvalidSecurityToken", "other", "ak-sts", "sk-sts", "v1");
            assertRefused("Forbidden.ResourceNotFound", null, "ak-test", "sk-test", "v3");
            assertRefused("InvalidAccessKeyId.NotFound", null, "ak-none", "sk-test", null);
        } finally {
            kms.destroy();
        }
    }

    private static void assertRefused(String code, String token, String keyId, String keySecret, String version) {
        IOException e = assertThrows(IOException.class,
                () -> KMSConnector.getMekFromKMS(token, keyId, keySecret, "cn-test", "encdb-mek", version));
        // getMekFromKMS must carry the server's error code in the IOException message.
        assertTrue(e.getMessage().contains(code), e.getMessage());
    }
}
