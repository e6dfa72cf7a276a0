/*
 * Unchecked exception with a message and an optional cause, shaped like EncdbException.
 */
package com.aliyun.encdb.common.exception;

public class EncdbRuntimeException extends RuntimeException {
    public EncdbRuntimeException(String message) {
        super(message);
    }

    public EncdbRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
