package com.aliyun.encdb.common.common;

public class Constants {
    public enum KeyMgmtType {
        MySQL,
        PG
    }

    /**
     * The names a user gives in ENC_ALGO. The ordinal is the enc-type byte of a stored cipher.
     */
    public enum EncAlgo {
        AES_128_GCM,
        AES_128_CBC,
        AES_128_ECB,
        SM4_128_GCM,
        SM4_128_CBC,
        SM4_128_ECB
    }
}
