/*
 * Kinds of trusted execution backend that a server's tee_type can name.
 */
package com.aliyun.encdb.common.common;

public enum TeeType {
    IntelSGX,
    IntelSGX2,
    FPGA_SMX,
    HSM_MEK,
    MOCK,
    NO_TEE
}
