package com.aliyun.encdb.common.crypto;

import com.aliyun.encdb.common.common.Constants;
import com.aliyun.encdb.common.common.TeeType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server's cipher suite, named "<asymmetric>_WITH_<symmetric>_<hash>", for example
 * RSA_WITH_AES_128_GCM_SHA256 or SM2_WITH_SM4_128_CBC_SM3.
 */
public class CipherSuite {
    private static final Pattern SUITE_NAME = Pattern.compile("(RSA|SM2)_WITH_(\\w+)_(SHA256|SM3)");

    private final TeeType teeType;
    private final String asymmetricAlgo;
    private final Constants.EncAlgo symmetricAlgo;
    private final HashAlgo hashAlgo;

    /**
     * A name of any other form, or with an unknown symmetric algorithm, throws
     * IllegalArgumentException.
     */
    public CipherSuite(TeeType teeType, String name) {
        Matcher matcher = SUITE_NAME.matcher(name == null ? "" : name);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("unknown cipher suite " + name);
        }
        this.teeType = teeType;
        asymmetricAlgo = matcher.group(1);
        symmetricAlgo = Constants.EncAlgo.valueOf(matcher.group(2));
        hashAlgo = HashAlgo.valueOf(matcher.group(3));
    }

    /**
     * "RSA" or "SM2".
     */
    public String getAsymmetricAlgo() {
        return asymmetricAlgo;
    }

    public Constants.EncAlgo getSymmetricAlgo() {
        return symmetricAlgo;
    }

    public HashAlgo getHashAlgo() {
        return hashAlgo;
    }
}
