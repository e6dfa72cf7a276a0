/*
 * A JDBC driver, registered when the class loads, that accepts URLs starting with
 * jdbc:mysql:encdb:, rewrites them to plain jdbc:mysql: URLs for the MySQL driver it extends, and
 * wraps the resulting connection. connect gathers the MEK, the algorithm name and KMS settings
 * from the connection properties, then from a config file, then from URL query parameters, with
 * earlier sources winning. These keys are removed from both the properties and the URL before the
 * MySQL driver sees them. With no MEK given, the key is fetched through KMSConnector and cached
 * per credential set in a shared map; giving both an MEK and any KMS setting is rejected. The MEK
 * goes to a Cryptor bound to the new connection, and both are wrapped in an EncMysqlConnection.
 */
package com.aliyun.encdb.mysql.jdbc;

import com.aliyun.encdb.common.common.Constants;
import com.aliyun.encdb.common.exception.EncdbCheckedException;
import com.aliyun.encdb.mysql.crypto.Cryptor;
import com.mysql.cj.jdbc.Driver;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncDriver extends Driver implements java.sql.Driver {
    private static final String jdbcUrlPrefix = "jdbc:mysql:encdb:";
    /**
     * Connection property naming the config file; when absent, the default name below is used.
     */
    private static final String ENCJDBC_CONF = "encJdbcConfigFile";
    private static final String DEFAULT_ENCJDBC_CONF_FILE = "encjdbc.conf";

    private static final String MEK = "MEK";
    private static final String ENC_ALGO = "ENC_ALGO";

    /**
     * These names are the keys looked up in the properties, the config file and the URL, in that
     * order.
     */
    private static final String ALIYUN_AK = "ALIBABA_CLOUD_ACCESS_KEY_ID";
    private static final String ALIYUN_SK = "ALIBABA_CLOUD_ACCESS_KEY_SECRET";

    private static final String ALIYUN_STS_TOKEN = "ALIBABA_CLOUD_STS_TOKEN";

    private static final String KMS_SECRET_NAME = "KMS_SECRET_NAME";
    private static final String KMS_SECRET_VERSION = "KMS_SECRET_VERSION";
    private static final String KMS_REGION_ID = "KMS_REGION_ID";

    /**
     * Read from project.properties at class load and used only in the connect log line; they stay
     * null if that load fails.
     */
    private static String artifactId;
    private static String version;

    private static final Logger logger = LoggerFactory.getLogger(EncDriver.class);

    /**
     * Keyed by the six KMS settings joined with spaces; only non-null results are stored, and
     * access is guarded by locking the map itself.
     */
    private static final HashMap<String, String> kmsMekMap = new HashMap<>();

    static {
        // Register self with DriverManager;
        try {
            Properties props = new Properties();
            try (InputStream stream = EncDriver.class.getClassLoader().getResourceAsStream("project.properties")) {
                props.load(stream);
            }
            artifactId = props.getProperty("artifactId");
            version = props.getProperty("version");
        } catch (Exception e) { /* ignore */ }
        try {
            DriverManager.registerDriver(new EncDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Can't register driver!");
        }
    }

    public EncDriver() throws SQLException { }

    /**
     * Matches enum names case-insensitively, so "aes" and "AES" pick the same value. Null gives
     * null, which leaves the algorithm out of the MEK request; an unknown name throws
     * IllegalArgumentException, which connect treats as a runtime failure.
     */
    private Constants.EncAlgo getEncAlg(String enc_algo) {
        if (enc_algo != null) {
            return Arrays.stream(Constants.EncAlgo.values()).filter(e -> e.name().equalsIgnoreCase(enc_algo)).findAny()
                    .orElseThrow(() -> new IllegalArgumentException("invalid algo name"));
        } else {
            return null;
        }
    }

    public static Properties parseURL(String url) {
        Properties urlProps = new Properties();
        String urlArgs = "";
        int qPos = url.indexOf('?');
        if (qPos != -1) {
            urlArgs = url.substring(qPos + 1);
        }
        String[] args = urlArgs.split("&");
        for (String token : args) {
            if (token.isEmpty()) {
                continue;
            }

            // check for key=value format
            int pos = token.indexOf('=');
            if (pos == -1) {
                urlProps.setProperty(token, "");
            } else {
                urlProps.setProperty(token.substring(0, pos), token.substring(pos + 1));
            }
        }
        return urlProps;
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        if (url == null) {
            throw new SQLException("url is null");
        }

        // Returning false rather than throwing lets DriverManager offer the URL to other
        // registered drivers.
        if (!url.startsWith(jdbcUrlPrefix)) {
            return false;
        }

        String mysqlUrl = "jdbc:mysql:" + url.substring(jdbcUrlPrefix.length());
        return super.acceptsURL(mysqlUrl);
    }

    /**
     * String concatenation turns null arguments into "null", so unset settings still form a stable
     * cache key.
     */
    private static String combineStringsWithSpace(String s1, String s2, String s3, String s4, String s5, String s6) {
        return s1 + " " + s2 + " " + s3 + " " + s4 + " " + s5 + " " + s6;
    }

    private static String combineStringsWithSpace(String s1, String s2) {
        return s1 + " " + s2;
    }

    private String getMekFromKMS(final String sts_token, final String ak, final String sk, final String region,
            final String secretName, final String secretVersion) throws Exception {
        final String key = combineStringsWithSpace(sts_token, ak, sk, region, secretName, secretVersion);
        String mek;

        // The lock is held across the remote KMS call, so concurrent connects wait for one
        // another. A null result is not cached and is fetched again on the next connect.
        synchronized (kmsMekMap) {
            if (kmsMekMap.containsKey(key)) {
                mek = kmsMekMap.get(key);
            } else {
                mek = KMSConnector.getMekFromKMS(sts_token, ak, sk, region, secretName, secretVersion);
                if (mek != null) {
                    kmsMekMap.put(key, mek);
                }
            }
        }

        return mek;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        logger.info(artifactId + " version " + version);
        if (url == null) {
            throw new SQLException("url is null");
        }

        if (!url.startsWith(jdbcUrlPrefix)) {
            // Returns null for a foreign URL, as the JDBC contract requires, so other drivers can
            // be tried.
            return null;
        }

        String mysqlUrl = "jdbc:mysql:" + url.substring(jdbcUrlPrefix.length());
        String mek = null;
        String enc_algo = null;
        String aliyun_ak = null;
        String aliyun_sk = null;
        String aliyun_sts_token = null;
        String aliyun_kms_region = null;
        String aliyun_kms_secret = null;
        String aliyun_kms_secret_version = null;

        // first look for file path from info
        // then check property from props info
        // then check property from configuration file
        // lastly check property from url string

        // check whether mek present in command line property
        mek = info.getProperty(MEK);
        // Each driver-only key is removed from the caller's Properties object, which changes that
        // object; the MySQL driver later receives info without them.
        info.remove(MEK);
        enc_algo = info.getProperty(ENC_ALGO);
        info.remove(ENC_ALGO);

        aliyun_sts_token = info.getProperty(ALIYUN_STS_TOKEN);
        info.remove(ALIYUN_STS_TOKEN);

        aliyun_ak = info.getProperty(ALIYUN_AK);
        info.remove(ALIYUN_AK);

        aliyun_sk = info.getProperty(ALIYUN_SK);
        info.remove(ALIYUN_SK);

        aliyun_kms_region = info.getProperty(KMS_REGION_ID);
        info.remove(KMS_REGION_ID);

        aliyun_kms_secret = info.getProperty(KMS_SECRET_NAME);
        info.remove(KMS_SECRET_NAME);

        aliyun_kms_secret_version = info.getProperty(KMS_SECRET_VERSION);
        info.remove(KMS_SECRET_VERSION);

        // check whether specific configration file declared
        String confFileName = info.getProperty(ENCJDBC_CONF);
        confFileName = confFileName == null ? DEFAULT_ENCJDBC_CONF_FILE : confFileName;

        // check whether mek present in configration file
        Properties fileProps = new Properties();
        try {
            // The classpath is searched first; only if the resource is missing is the name opened
            // as a file path relative to the working directory.
            InputStream fis = this.getClass().getClassLoader().getResourceAsStream(confFileName);
            if (fis == null) {
                fis = new FileInputStream(confFileName);
            }
            try {
                fileProps.load(fis);
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException fnf) {
            logger.error("file {} not found", confFileName);
        } catch (IOException ie) {
            logger.error("file {} io error", confFileName, ie);
            throw new SQLException(ie.getMessage());
        }

        // File values fill only settings still null after the connection properties.
        if (fileProps.containsKey(MEK) && mek == null) {
            mek = fileProps.getProperty(MEK);
        }

        if (fileProps.containsKey(ENC_ALGO) && enc_algo == null) {
            enc_algo = fileProps.getProperty(ENC_ALGO);
        }

        if (fileProps.containsKey(ALIYUN_STS_TOKEN) && aliyun_sts_token == null) {
            aliyun_sts_token = fileProps.getProperty(ALIYUN_STS_TOKEN);
        }
        if (fileProps.containsKey(ALIYUN_AK) && aliyun_ak == null) {
            aliyun_ak = fileProps.getProperty(ALIYUN_AK);
        }
        if (fileProps.containsKey(ALIYUN_SK) && aliyun_sk == null) {
            aliyun_sk = fileProps.getProperty(ALIYUN_SK);
        }
        if (fileProps.containsKey(KMS_REGION_ID) && aliyun_kms_region == null) {
            aliyun_kms_region = fileProps.getProperty(KMS_REGION_ID);
        }
        if (fileProps.containsKey(KMS_SECRET_NAME) && aliyun_kms_secret == null) {
            aliyun_kms_secret = fileProps.getProperty(KMS_SECRET_NAME);
        }
        if (fileProps.containsKey(KMS_SECRET_VERSION) && aliyun_kms_secret_version == null) {
            aliyun_kms_secret_version = fileProps.getProperty(KMS_SECRET_VERSION);
        }

        Properties urlProps = parseURL(mysqlUrl);
        // The URL is rebuilt only when its query held parameters, and URL values fill only
        // settings still null.
        if (!urlProps.isEmpty()) {
            if (urlProps.containsKey(MEK) && mek == null) {
                mek = urlProps.getProperty(MEK);
            }

            if (urlProps.containsKey(ENC_ALGO) && enc_algo == null) {
                enc_algo = urlProps.getProperty(ENC_ALGO);
            }

            if (urlProps.containsKey(ALIYUN_STS_TOKEN) && aliyun_sts_token == null) {
                aliyun_sts_token = urlProps.getProperty(ALIYUN_STS_TOKEN);
            }
            if (urlProps.containsKey(ALIYUN_AK) && aliyun_ak == null) {
                aliyun_ak = urlProps.getProperty(ALIYUN_AK);
            }

            if (urlProps.containsKey(ALIYUN_SK) && aliyun_sk == null) {
                aliyun_sk = urlProps.getProperty(ALIYUN_SK);
            }

            if (urlProps.containsKey(KMS_REGION_ID) && aliyun_kms_region == null) {
                aliyun_kms_region = urlProps.getProperty(KMS_REGION_ID);
            }
            if (urlProps.containsKey(KMS_SECRET_NAME) && aliyun_kms_secret == null) {
                aliyun_kms_secret = urlProps.getProperty(KMS_SECRET_NAME);
            }
            if (urlProps.containsKey(KMS_SECRET_VERSION) && aliyun_kms_secret_version == null) {
                aliyun_kms_secret_version = urlProps.getProperty(KMS_SECRET_VERSION);
            }

            // Driver-only keys are dropped so the rebuilt URL passes only MySQL parameters on.
            urlProps.remove(MEK);
            urlProps.remove(ENC_ALGO);
            urlProps.remove(ALIYUN_STS_TOKEN);
            urlProps.remove(ALIYUN_AK);
            urlProps.remove(ALIYUN_SK);
            urlProps.remove(KMS_REGION_ID);
            urlProps.remove(KMS_SECRET_NAME);
            urlProps.remove(KMS_SECRET_VERSION);

            boolean first = true;
            StringBuilder mysqlUrlBuilder = new StringBuilder(mysqlUrl.substring(0, mysqlUrl.indexOf("?")));
            // Parameters come out in the Properties hash order, not their original order, and a
            // token that had no '=' comes back as "key=".
            for (Object keyObject : urlProps.keySet()) {
                String key = (String) keyObject;
                String value = urlProps.getProperty(key);
                if (value == null)
                    continue;

                if (first) {
                    first = false;
                    mysqlUrlBuilder.append("?").append(key).append("=").append(value);
                } else {
                    mysqlUrlBuilder.append("&").append(key).append("=").append(value);
                }
            }

            mysqlUrl = mysqlUrlBuilder.toString();
        }

        // With no MEK from any source, every KMS setting may still be null; they are passed on as
        // they are.
        if (mek == null) {
            try {
                mek = getMekFromKMS(aliyun_sts_token, aliyun_ak, aliyun_sk, aliyun_kms_region, aliyun_kms_secret,
                        aliyun_kms_secret_version);
            } catch (Exception e) {
                logger.error("Failed to read MEK from KMS", e);
                throw new SQLException("Failed to read MEK from KMS");
            }
        } else if ((aliyun_sts_token != null) || (aliyun_ak != null) || (aliyun_sk != null) || (aliyun_kms_region != null) || (aliyun_kms_secret != null) || (aliyun_kms_secret_version != null)) {
            throw new SQLException("Wrong configuration. If you have set MEK directly, do not set variables for Aliyun KMS.");
        }

        // Connects with the cleaned URL and properties, then builds the Cryptor, which queries the
        // server through this new connection.
        Connection mysqlConn = super.connect(mysqlUrl, info);
        Cryptor cryptor = new Cryptor(mysqlConn);

        try {
            // A failed server-side provisioning is only logged, and the connection is still
            // returned. An invalid MEK or algorithm name closes the MySQL connection and is rethrown.
            cryptor.setMek(mek, getEncAlg(enc_algo));
        } catch (EncdbCheckedException e) {
            logger.warn("MEK set failed", e);
        } catch (RuntimeException e) {
            mysqlConn.close();
            throw e;
        }

        // The wrapper gets the Cryptor bound to this connection and its own result-set manager.
        return new EncMysqlConnection(cryptor, mysqlConn, new EncResultSetManagerImpl());
    }

}
