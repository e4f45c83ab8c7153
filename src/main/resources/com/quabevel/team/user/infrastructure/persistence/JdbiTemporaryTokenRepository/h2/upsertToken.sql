MERGE INTO temporary_token (id, token_type, user_id, created_at, expire_at, token_status) KEY (id)
VALUES (:id, :tokenType, :userId, :createdAt, :expireAt, :tokenStatus)
