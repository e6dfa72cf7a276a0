/*
 * Builds one signed GET request for a KMS secret, sends it and returns the secret's text. On a
 * non-200 status it throws IOException with the service's code and message. The parameters go into
 * a sorted map and are joined into a canonical query, which is signed; the signature is appended
 * last, before the request goes out.
 */
package com.aliyun.encdb.mysql.jdbc;

import com.aliyun.encdb.common.json.JSON;
import com.aliyun.encdb.common.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the MEK from a KMS secret through the KMS GetSecretValue API, signed with the access key
 * (signature version 1.0, HMAC-SHA1). The JVM system property KMS_ENDPOINT, where set, replaces
 * the region's endpoint.
 */
public class KMSConnector {
    private static final String KMS_ENDPOINT = "KMS_ENDPOINT";

    public static String getMekFromKMS(String stsToken, String accessKeyId, String accessKeySecret, String regionId,
            String secretName, String secretVersion) throws Exception {
        // The STS token and the secret version are optional and are left out of the request when
        // null.
        if (accessKeyId == null || accessKeySecret == null || regionId == null || secretName == null) {
            throw new IllegalArgumentException("KMS access key id, secret, region and secret name must all be set");
        }

        // TreeMap keeps the keys sorted, which the canonical query string covered by the signature
        // requires.
        Map<String, String> params = new TreeMap<>();
        params.put("Action", "GetSecretValue");
        params.put("Version", "2016-01-20");
        params.put("Format", "JSON");
        params.put("AccessKeyId", accessKeyId);
        params.put("SignatureMethod", "HMAC-SHA1");
        params.put("SignatureVersion", "1.0");
        // A random nonce and the current UTC timestamp make each signed request unique.
        params.put("SignatureNonce", UUID.randomUUID().toString());
        SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        params.put("Timestamp", timestamp.format(new Date()));
        params.put("SecretName", secretName);
        if (secretVersion != null) {
            params.put("VersionId", secretVersion);
        }
        if (stsToken != null) {
            params.put("SecurityToken", stsToken);
        }

        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(percentEncode(param.getKey())).append('=')
                    .append(percentEncode(param.getValue()));
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        // The HMAC key is the secret followed by an ampersand.
        mac.init(new SecretKeySpec((accessKeySecret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // String to sign: the method, the encoded path slash, then the whole canonical query
        // percent-encoded once more.
        byte[] signature = mac.doFinal(("GET&%2F&" + percentEncode(query.toString())).getBytes(StandardCharsets.UTF_8));
        // Added after signing, so the signature is not part of the text it signs.
        query.append("&Signature=").append(percentEncode(Base64.getEncoder().encodeToString(signature)));

        // Without the property, the host is built from the region id.
        String endpoint = System.getProperty(KMS_ENDPOINT, "https://kms." + regionId + ".aliyuncs.com/");
        HttpURLConnection http = (HttpURLConnection) new URL(endpoint + "?" + query).openConnection();
        int status = http.getResponseCode();
        // A failed status carries its JSON body on the error stream, which is read so its Code and
        // Message can be reported.
        JSONObject reply = JSON.parseObject(readAll(status == 200 ? http.getInputStream() : http.getErrorStream()));
        if (status != 200) {
            throw new IOException("KMS GetSecretValue failed (" + status + "): " + reply.getString("Code") + " "
                    + reply.getString("Message"));
        }
        // Null when the reply has no SecretData field.
        return reply.getString("SecretData");
    }

    private static String percentEncode(String value) throws UnsupportedEncodingException {
        // Turns form encoding into RFC 3986 encoding: a space becomes %20, * becomes %2A, and ~
        // stays literal.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Closes the stream after reading it to the end.
        in.close();
        return out.toByteArray();
    }
}
