INSERT INTO group_ (id, name, description, external) VALUES (:id, :name, :description, :external)
ON CONFLICT (id) DO UPDATE SET name = EXCLUDED.name, description = EXCLUDED.description, external = EXCLUDED.external
