/*
 * Fetches the encryption backend's description over a JDBC connection and holds it. Each static
 * request method builds a small JSON request with a numeric request_type. It sends the request
 * through a message channel wrapped around the connection, which is SqlMsgIO, or MySQLMsgIO for
 * non-PG key management, and parses the JSON reply. For type 0 the reply goes to the private
 * constructor, which checks it and copies its fields. The two public maps pair SDK versions with
 * server versions and are filled by the static block.
 */
package com.aliyun.encdb.common.common;

import com.aliyun.encdb.common.crypto.CipherSuite;
import com.aliyun.encdb.common.exception.EncdbException;
import com.aliyun.encdb.common.exception.EncdbRuntimeException;
import com.aliyun.encdb.common.json.JSON;
import com.aliyun.encdb.common.json.JSONObject;
import com.aliyun.encdb.mysql.msgio.MySQLMsgIO;
import com.aliyun.encdb.pg.msgio.SqlMsgIO;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerInfo {

    private static Logger logger = LoggerFactory.getLogger(ServerInfo.class);

    CipherSuite cipherSuite;
    String mrenclave;
    /**
     * Stays 0 when the reply has no mekid entry.
     */
    long mekId;
    String version;
    TeeType teeType;
    /**
     * Along with publicKey and mrenclave, stays null when the backend reports NO_TEE.
     */
    String publicKeyHash;
    String publicKey;

    /**
     * Keyed by SDK version; the value is the lowest server version listed as compatible with that
     * SDK, e.g. SDK 1.2.5 maps to 1.1.7.
     */
    public static HashMap<String ,String> sdkMinCompatibleServerVer = new HashMap<>();
    /**
     * Keyed by SDK version; the value is the server version listed as suitable, with entries only
     * from SDK 1.2.8 onward, e.g. 1.2.9 maps to 1.1.12.
     */
    public static HashMap<String ,String> sdkSuitableCompatibleServerVer = new HashMap<>();
    static {
        sdkMinCompatibleServerVer.put("1.2.4","1.1.6");
        sdkMinCompatibleServerVer.put("1.2.5","1.1.7");
        sdkMinCompatibleServerVer.put("1.2.6","1.1.7");
        sdkMinCompatibleServerVer.put("1.2.8","1.1.11");
        sdkMinCompatibleServerVer.put("1.2.9","1.1.11");
        sdkMinCompatibleServerVer.put("1.2.10","1.1.11");
        sdkMinCompatibleServerVer.put("1.2.11","1.1.11");
        sdkMinCompatibleServerVer.put("1.2.12","1.1.11");
        sdkMinCompatibleServerVer.put("1.2.13","1.1.11");
        sdkMinCompatibleServerVer.put("1.2.14","1.1.11");

        sdkSuitableCompatibleServerVer.put("1.2.8","1.1.11");
        sdkSuitableCompatibleServerVer.put("1.2.9","1.1.12");
        sdkSuitableCompatibleServerVer.put("1.2.10","1.1.12");
        sdkSuitableCompatibleServerVer.put("1.2.11","1.1.13");
        sdkSuitableCompatibleServerVer.put("1.2.12","1.1.13");
        sdkSuitableCompatibleServerVer.put("1.2.13","1.1.13");
        sdkSuitableCompatibleServerVer.put("1.2.14","1.1.13");
    }


    /**
     * Sends request type 0 together with this SDK's version over a SqlMsgIO channel and builds a
     * ServerInfo from the reply. Any failure, including a reply the constructor rejects, is
     * printed and rethrown as an EncdbException whose message carries the request JSON.
     */
    public static ServerInfo requestServerInfo(Connection conn) {

        JSONObject request = new JSONObject();
        request.put("request_type", 0);
        request.put("version", Utils.getSDKVersion());

        try {
            SqlMsgIO msgIO = new SqlMsgIO(conn);
            byte[] recvBytes = msgIO.send_recv(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            JSONObject serverInfo = JSON.parseObject(recvBytes);
            return new ServerInfo(serverInfo);
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("get server info failed \n" + request.toJSONString());
        }
    }

    public static ServerInfo requestServerInfo(Connection conn, Constants.KeyMgmtType managementType)  {

        // PG key management goes through the SqlMsgIO overload, which also sends the SDK version;
        // every other type uses MySQLMsgIO and sends only the request type.
        if (managementType == Constants.KeyMgmtType.PG) {
            return requestServerInfo(conn);
        }

        JSONObject request = new JSONObject();
        request.put("request_type", 0);

        try {
            MySQLMsgIO msgIO = new MySQLMsgIO(conn);
            byte[] recvBytes = msgIO.send_recv(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            JSONObject serverInfo = JSON.parseObject(recvBytes);
            return new ServerInfo(serverInfo);
        } catch (Exception e) {
            // The failure is logged with its cause and rethrown as an unchecked
            // EncdbRuntimeException that keeps the cause.
            logger.error("get server info failed", e);
            throw new EncdbRuntimeException("fatal error: get server info failed", e);
        }
    }

    /**
     * Sends request type 1 over SqlMsgIO and returns the reply's nonce string; failures become an
     * EncdbException carrying the request JSON and the cause.
     */
    public static String getServerNonce(Connection conn) {

        JSONObject request = new JSONObject();
        request.put("request_type", 1);

        try {
            SqlMsgIO msgIO = new SqlMsgIO(conn);
            byte[] recvBytes = msgIO.send_recv(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            JSONObject result = JSON.parseObject(recvBytes);
            return result.getString("nonce");
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("get server nonce failed \n" + request.toJSONString(), e);
        }
    }

    /**
     * Expects an outer object with a required server_info object and an optional mekid. A missing
     * server_info, or a tee_type that does not resolve to a TeeType, throws IllegalStateException.
     */
    private ServerInfo(JSONObject serverInfo) throws Exception {

        if (!serverInfo.containsKey("server_info")) {
            throw new IllegalStateException("get server info failed");
        }

        if(serverInfo.containsKey("mekid")){
            mekId = serverInfo.getLong("mekid");
        }

        JSONObject serverInfoDetail = serverInfo.getJSONObject("server_info");
        version = serverInfoDetail.getString("version");
        
        // A null result is rejected just below, so every constructed instance has a non-null
        // teeType.
        teeType = OrdinalEnum.searchEnum(TeeType.class, serverInfoDetail.getString("tee_type"));
        if (teeType == null) {
            throw new IllegalStateException("backend Tee type unknown=>"+serverInfoDetail.getString("tee_type"));
        }
        // Takes the resolved teeType as an argument, so the TEE type has to be looked up and
        // checked before this step.
        cipherSuite = new CipherSuite(teeType, serverInfoDetail.getString("cipher_suite"));
        // Only TEE-backed servers have their key and enclave details read; for NO_TEE these fields
        // stay null.
        if(teeType!=TeeType.NO_TEE)
        {
            publicKey = serverInfoDetail.getString("public_key");
            publicKeyHash = serverInfoDetail.getString("public_key_hash");
            mrenclave = serverInfoDetail.getString("mrenclave");
        }
    }

    public CipherSuite getCipherSuite() {
        return cipherSuite;
    }

    public String getMrenclave() {
        return mrenclave;
    }

    public long getMekId() {
        return mekId;
    }

    public String getVersion() {
        return version;
    }

    public TeeType getTeeType() {
        return teeType;
    }

    public String getPublicKeyHash() {
        return publicKeyHash;
    }

    public String getPublicKey() {
        return publicKey;
    }

    @Override
    public String toString() {
        return JSON.toJSON(this).toString();
    }
}
