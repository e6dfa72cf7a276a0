// Stand-in for the KMS, which can't be had here. It serves the GetSecretValue API on 127.0.0.1
// for the driver's tests: java stubs/KmsServer.java PORT FILE. FILE is a properties file:
//   key.<AccessKeyId>=<AccessKeySecret>         an access key and its secret
//   token.<AccessKeyId>=<SecurityToken>         an STS token that the key's requests must carry
//   secret.<SecretName>=<VersionId>             a secret's current version
//   secret.<SecretName>.<VersionId>=<SecretData>
// It checks the request's signature (version 1.0, HMAC-SHA1) with the key's secret, and answers
// an unknown key, a bad signature, an unknown token, or an unknown secret or version with a 4xx
// status and {"Code", "Message"}.
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KmsServer {
    static class KmsError extends Exception {
        final int status;
        final String code;

        KmsError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream(args[1])) {
            conf.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            String body;
            try {
                body = getSecretValue(conf, exchange.getRequestURI().getRawQuery());
            } catch (KmsError e) {
                status = e.status;
                body = json("Code", e.code, "Message", e.getMessage());
            } catch (Exception e) {
                status = 400;
                body = json("Code", "InvalidParameter", "Message", String.valueOf(e));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("KMS stand-in listening on 127.0.0.1:" + args[0]);
    }

    static String getSecretValue(Properties conf, String rawQuery) throws Exception {
        Map<String, String> params = new TreeMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        // This stub serves only GetSecretValue, while the KMS service accepts many other actions.
        if (!"GetSecretValue".equals(params.get("Action"))) {
            throw new KmsError(400, "InvalidAction.NotFound", "only GetSecretValue is served");
        }
        String keyId = params.get("AccessKeyId");
        String keySecret = conf.getProperty("key." + keyId);
        if (keyId == null || keySecret == null) {
            throw new KmsError(404, "InvalidAccessKeyId.NotFound", "Specified access key is not found.");
        }

        // Timestamp and SignatureNonce are never checked in this stub, unlike the service, which
        // rejects stale timestamps and repeated nonces.
        String signature = params.remove("Signature");
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            canonical.append(canonical.length() == 0 ? "" : "&").append(percentEncode(param.getKey())).append('=')
                    .append(percentEncode(param.getValue()));
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((keySecret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(
                mac.doFinal(("GET&%2F&" + percentEncode(canonical.toString())).getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(signature)) {
            throw new KmsError(400, "SignatureDoesNotMatch", "Specified signature is not matched with our calculation.");
        }
        if (!Objects.equals(conf.getProperty("token." + keyId), params.get("SecurityToken"))) {
            throw new KmsError(403, "InvalidSecurityToken", "The security token is unknown for this access key.");
        }

        String name = params.get("SecretName");
        String version = params.containsKey("VersionId") ? params.get("VersionId")
                : conf.getProperty("secret." + name);
        String data = conf.getProperty("secret." + name + "." + version);
        if (data == null) {
            throw new KmsError(404, "Forbidden.ResourceNotFound", "The secret or its version is not found.");
        }
        // This reply holds only these three fields and no RequestId, which the service's replies
        // carry.
        return json("SecretName", name, "VersionId", version, "SecretData", data);
    }

    static String percentEncode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static String json(String... keysAndValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            out.append(i == 0 ? "\"" : ", \"").append(keysAndValues[i]).append("\": \"")
                    .append(keysAndValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return out.append('}').toString();
    }
}
