MERGE INTO group_ (id, name, description, external) KEY (id) VALUES (:id, :name, :description, :external)
