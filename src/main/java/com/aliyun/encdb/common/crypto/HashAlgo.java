/*
 * The hash at the end of a cipher suite name, parsed by CipherSuite.
 */
package com.aliyun.encdb.common.crypto;

public enum HashAlgo {
    SHA256,
    SM3
}
