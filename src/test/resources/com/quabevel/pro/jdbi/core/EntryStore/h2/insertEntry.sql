MERGE INTO entry (id, tags, secret) KEY (id) VALUES (:id, :tags, :secret)
