/*
 * Hands out proxies. A statement proxy forwards every call unchanged, and when a call returns a
 * ResultSet it wraps that in a result-set proxy bound to a new cryptor duplicate. The result-set
 * proxy intercepts single-argument value getters on binary columns, tries to decrypt the bytes,
 * and converts the plaintext to the getter's return type. Everything else, including binary values
 * that are not a cipher, reaches the real result set.
 */
package com.aliyun.encdb.mysql.jdbc;

import com.aliyun.encdb.common.exception.EncdbCheckedException;
import com.aliyun.encdb.mysql.crypto.Cryptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Wraps statements so that their result sets decrypt the ciphers in binary columns. Each result
 * set decrypts with its own duplicate of the connection's cryptor.
 */
public class EncResultSetManagerImpl {
    /**
     * Two-argument forms such as getObject(int, Class) are not matched, because only one-argument
     * calls are intercepted.
     */
    private static final Set<String> DECRYPTING_GETTERS = new HashSet<>(Arrays.asList("getString", "getNString",
            "getObject", "getBytes", "getByte", "getShort", "getInt", "getLong", "getFloat", "getDouble",
            "getBigDecimal"));

    public <T extends Statement> T wrapStatement(Class<T> type, T statement, Cryptor cryptor) {
        return proxy(type, (self, method, args) -> {
            Object result = invoke(statement, method, args);
            // getDuplicate runs once for each returned result set, including ones from
            // getResultSet or getGeneratedKeys.
            return result instanceof ResultSet ? wrapResultSet((ResultSet) result, cryptor.getDuplicate()) : result;
        });
    }

    private ResultSet wrapResultSet(ResultSet rs, Cryptor cryptor) {
        return proxy(ResultSet.class, (self, method, args) -> {
            if (args != null && args.length == 1 && DECRYPTING_GETTERS.contains(method.getName())) {
                // A column label is turned into its index so that the column's SQL type can be
                // read.
                int column = args[0] instanceof String ? rs.findColumn((String) args[0]) : (Integer) args[0];
                // Text columns are never decrypted: in the example, the VARCHAR name passes
                // through while the VARBINARY salary is decrypted.
                byte[] plain = isBinary(rs.getMetaData().getColumnType(column)) ? decrypt(rs.getBytes(column), cryptor)
                        : null;
                if (plain != null) {
                    return convert(plain, method.getReturnType());
                }
            }
            return invoke(rs, method, args);
        });
    }

    private static boolean isBinary(int sqlType) {
        return sqlType == Types.BINARY || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY
                || sqlType == Types.BLOB;
    }

    /**
     * Null for a value that is not a cipher, which then passes through as it is.
     */
    private static byte[] decrypt(byte[] value, Cryptor cryptor) throws SQLException {
        try {
            // Called as a probe; its checked exception is taken to mean the bytes are not a
            // cipher.
            cryptor.getType(value);
        } catch (EncdbCheckedException notCipher) {
            return null;
        }
        try {
            return cryptor.decrypt(value);
        } catch (EncdbCheckedException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    private static Object convert(byte[] plain, Class<?> type) throws SQLException {
        String text = new String(plain, StandardCharsets.UTF_8);
        try {
            // The getter's return type picks the conversion: getInt on plaintext 8500 returns
            // Integer 8500, while getString, getNString and getObject get the text itself.
            if (type == byte[].class) {
                return plain;
            } else if (type == byte.class) {
                return Byte.valueOf(text);
            } else if (type == short.class) {
                return Short.valueOf(text);
            } else if (type == int.class) {
                return Integer.valueOf(text);
            } else if (type == long.class) {
                return Long.valueOf(text);
            } else if (type == float.class) {
                return Float.valueOf(text);
            } else if (type == double.class) {
                return Double.valueOf(text);
            } else if (type == BigDecimal.class) {
                return new BigDecimal(text);
            }
            return text;
        } catch (NumberFormatException e) {
            throw new SQLException("decrypted value is not a number: " + text, e);
        }
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrows the target's own exception, so the caller sees the driver's SQLException
            // rather than a reflection wrapper.
            throw e.getCause();
        }
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(EncResultSetManagerImpl.class.getClassLoader(), new Class<?>[] {type},
                handler));
    }
}
