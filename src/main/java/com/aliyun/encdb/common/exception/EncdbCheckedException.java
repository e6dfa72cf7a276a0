/*
 * Checked exception; buildCipher throws it for bytes that are not a stored cipher.
 */
package com.aliyun.encdb.common.exception;

public class EncdbCheckedException extends Exception {
    public EncdbCheckedException(String message) {
        super(message);
    }

    public EncdbCheckedException(String message, Throwable cause) {
        super(message, cause);
    }
}
