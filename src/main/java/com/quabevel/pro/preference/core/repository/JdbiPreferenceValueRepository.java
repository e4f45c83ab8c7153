/*
 * Implements the value repository with JDBI SQL objects over a preference_value table with
 * preference_id, user_id and value_text columns. findAll maps one user's rows to an id-to-text
 * map. save replaces a row by deleting and then inserting inside one transaction.
 */
package com.quabevel.pro.preference.core.repository;

import java.util.Map;

import org.jdbi.v3.sqlobject.config.KeyColumn;
import org.jdbi.v3.sqlobject.config.ValueColumn;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.transaction.Transaction;

public interface JdbiPreferenceValueRepository extends PreferenceValueRepository {

    @Override
    @SqlQuery("SELECT preference_id, value_text FROM preference_value WHERE user_id = :userId")
    @KeyColumn("preference_id")
    @ValueColumn("value_text")
    Map<String, String> findAll(String userId);

    /**
     * Delete and insert in one transaction, so the same SQL works on H2 and PostgreSQL.
     */
    @Override
    @Transaction
    default void save(String preferenceId, String userId, String value) {
        // Deleting first means the insert never meets an existing row for the same preference and
        // user. If the insert fails, the transaction rolls back and the old value stays.
        delete(preferenceId, userId);
        insert(preferenceId, userId, value);
    }

    @SqlUpdate("INSERT INTO preference_value (preference_id, user_id, value_text) VALUES (:preferenceId, :userId, :value)")
    void insert(String preferenceId, String userId, String value);

    @Override
    @SqlUpdate("DELETE FROM preference_value WHERE preference_id = :preferenceId AND user_id = :userId")
    void delete(String preferenceId, String userId);
}
