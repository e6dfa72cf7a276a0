-- Stand-in for the server side's trusted encryption engine on MariaDB/MySQL, which can't be had
-- here. It answers server info (request_type 0) and nonces (1) from the table encdb_server, and
-- stores every other request whole in encdb_requests, answering {"status": 0}. It neither opens
-- envelopes nor encrypts. The public key below is a stand-in's; its private key is not kept.
-- Load it over JDBC with allowMultiQueries=true; loading it again resets both tables.
DROP TABLE IF EXISTS encdb_server;
CREATE TABLE encdb_server (tee_type VARCHAR(32), cipher_suite VARCHAR(64), public_key TEXT);
INSERT INTO encdb_server VALUES ('MOCK', 'RSA_WITH_AES_128_GCM_SHA256', '-----BEGIN PUBLIC KEY-----
MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA6uWtgRWDb9wFHiuA6qEX
y9PCr7DsHO7UMc2IldggpN201DGv4qLarJ6lfSIt5ffl7iBkr8L34FMs4H81lyzp
xv4IHphVkO+3I/fk7q9f5o7c5SXYeQhP50OcNn+WPBChMDxoVotMS5ySUc0pbLRA
ZVgi2qVWvsab+V6vRBzCljh8rVWyEEHm0nnCJ9LLk9nayf3uIUfH05ZtgHwwXSEl
VEXjINf5VElMlu9l39rVjqGsu/e4pFKeM4KPU5YsibtudEEeidpwl4KmLPqfbglQ
Uzt+uThz+ANAoBGwPCnBepyExVXEiiUIXo8KpunMPl0CLW/np9tZ9lo5wUEWvBF5
5wIDAQAB
-----END PUBLIC KEY-----
');
DROP TABLE IF EXISTS encdb_requests;
CREATE TABLE encdb_requests (id INT AUTO_INCREMENT PRIMARY KEY, request LONGBLOB);
DROP FUNCTION IF EXISTS encdb_send_recv;
CREATE FUNCTION encdb_send_recv(req LONGBLOB) RETURNS LONGBLOB NOT DETERMINISTIC MODIFIES SQL DATA
BEGIN
    DECLARE request_type INT DEFAULT JSON_VALUE(CONVERT(req USING utf8mb4), '$.request_type');
    IF request_type = 0 THEN
        RETURN (SELECT JSON_OBJECT('server_info', JSON_OBJECT('version', '1.1.13', 'tee_type', tee_type,
            'cipher_suite', cipher_suite, 'public_key', public_key, 'public_key_hash', SHA2(public_key, 256),
            'mrenclave', SHA2(tee_type, 256))) FROM encdb_server);
    ELSEIF request_type = 1 THEN
        RETURN JSON_OBJECT('nonce', LOWER(HEX(RANDOM_BYTES(16))));
    END IF;
    INSERT INTO encdb_requests (request) VALUES (req);
    RETURN '{"status": 0}';
END;
