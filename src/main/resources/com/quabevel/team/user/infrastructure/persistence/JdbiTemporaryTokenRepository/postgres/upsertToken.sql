INSERT INTO temporary_token (id, token_type, user_id, created_at, expire_at, token_status)
VALUES (:id, :tokenType, :userId, :createdAt, :expireAt, :tokenStatus)
ON CONFLICT (id) DO UPDATE SET token_status = EXCLUDED.token_status
