-- Stand-in for the server side's trusted encryption engine on PostgreSQL, which can't be had
-- here. It answers server info (request_type 0) and nonces (1) from the table encdb_server, and
-- stores every other request whole in encdb_requests, answering {"status": 0}. It neither opens
-- envelopes nor encrypts. The public key below is a stand-in's; its private key is not kept.
-- Load it with psql or over JDBC; loading it again resets both tables.
DROP TABLE IF EXISTS encdb_server;
CREATE TABLE encdb_server (tee_type text, cipher_suite text, public_key text);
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
CREATE TABLE encdb_requests (id serial PRIMARY KEY, request bytea);
CREATE OR REPLACE FUNCTION encdb_send_recv(req bytea) RETURNS bytea AS $$
DECLARE
    request_type int := (convert_from(req, 'UTF8')::json ->> 'request_type')::int;
BEGIN
    IF request_type = 0 THEN
        RETURN (SELECT convert_to(json_build_object('server_info', json_build_object('version', '1.1.13',
            'tee_type', tee_type, 'cipher_suite', cipher_suite, 'public_key', public_key,
            'public_key_hash', encode(sha256(convert_to(public_key, 'UTF8')), 'hex'),
            'mrenclave', encode(sha256(convert_to(tee_type, 'UTF8')), 'hex')))::text, 'UTF8') FROM encdb_server);
    ELSIF request_type = 1 THEN
        RETURN convert_to(json_build_object('nonce', replace(gen_random_uuid()::text, '-', ''))::text, 'UTF8');
    END IF;
    INSERT INTO encdb_requests (request) VALUES (req);
    RETURN convert_to('{"status": 0}', 'UTF8');
END
$$ LANGUAGE plpgsql;
