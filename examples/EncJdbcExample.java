// The README's example: stores a value encrypted for a MEK in MariaDB, with the server stand-in of
// stubs/ loaded, and reads it back in plaintext through a jdbc:mysql:encdb: connection.
// Run from the project's root: mvn -q compile exec:exec
import com.aliyun.encdb.common.common.Constants;
import com.aliyun.encdb.common.crypto.HKDF;
import com.aliyun.encdb.common.crypto.Symmetric;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.bouncycastle.util.encoders.Hex;

public class EncJdbcExample {
    static final String MEK = "00112233445566778899aabbccddeeff";

    public static void main(String[] args) throws Exception {
        try (Connection plain = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?user=root&allowMultiQueries=true")) {
            plain.createStatement().execute(new String(Files.readAllBytes(Paths.get("stubs/mysql-server.sql")), StandardCharsets.UTF_8));
            plain.createStatement().execute("DROP TABLE IF EXISTS example_staff;"
                    + " CREATE TABLE example_staff (name VARCHAR(40), salary VARBINARY(100))");
            PreparedStatement insert = plain.prepareStatement("INSERT INTO example_staff VALUES (?, ?)");
            insert.setString(1, "Alice");
            insert.setBytes(2, encrypt("8500"));
            insert.executeUpdate();
        }

        try (Connection conn = DriverManager.getConnection("jdbc:mysql:encdb://127.0.0.1:3306/test?user=root&MEK=" + MEK)) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT name, salary FROM example_staff");
            while (rs.next()) {
                System.out.println(rs.getString("name") + " earns " + rs.getString("salary"));
            }
        }
    }

    /**
     * The server's part: AES-128-GCM under a data key derived from the MEK and a fresh nonce (the
     * stand-in's suite hashes with SHA-256), stored as enc type, nonce, IV and ciphertext.
     */
    static byte[] encrypt(String plaintext) throws Exception {
        Constants.EncAlgo algo = Constants.EncAlgo.AES_128_GCM;
        byte[] nonce = new byte[16];
        byte[] iv = new byte[Symmetric.ivLength(algo)];
        new SecureRandom().nextBytes(nonce);
        new SecureRandom().nextBytes(iv);
        byte[] dek = HKDF.deriveWithSHA256(Symmetric.Params.AES_128_KEY_SIZE.getVal(), Hex.decode(MEK), nonce, null);
        byte[] ciphertext = Symmetric.encrypt(algo, dek, iv, plaintext.getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(1 + nonce.length + iv.length + ciphertext.length).put((byte) algo.ordinal())
                .put(nonce).put(iv).put(ciphertext).array();
    }
}
