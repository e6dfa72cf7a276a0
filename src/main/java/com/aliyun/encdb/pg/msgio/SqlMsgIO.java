package com.aliyun.encdb.pg.msgio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The message channel to the server's encryption engine: one request, one reply, through the SQL
 * function encdb_send_recv.
 */
public class SqlMsgIO {
    private final Connection conn;

    public SqlMsgIO(Connection conn) {
        this.conn = conn;
    }

    public byte[] send_recv(byte[] request) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("SELECT encdb_send_recv(?)")) {
            stmt.setBytes(1, request);
            try (ResultSet rs = stmt.executeQuery()) {
                rs.next();
                return rs.getBytes(1);
            }
        }
    }
}
