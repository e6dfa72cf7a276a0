package com.aliyun.encdb.mysql.msgio;

import com.aliyun.encdb.pg.msgio.SqlMsgIO;

import java.sql.Connection;

/**
 * The message channel on a MySQL connection; the call is the same as SqlMsgIO's.
 */
public class MySQLMsgIO extends SqlMsgIO {
    public MySQLMsgIO(Connection conn) {
        super(conn);
    }
}
