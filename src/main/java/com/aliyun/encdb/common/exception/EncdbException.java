/*
 * Unchecked exception carrying a message and an optional cause.
 */
package com.aliyun.encdb.common.exception;

public class EncdbException extends RuntimeException {
    public EncdbException(String message) {
        super(message);
    }

    public EncdbException(String message, Throwable cause) {
        super(message, cause);
    }
}
