/*
 * Keeps the single user directory in user_directory through Jdbi SQL objects. Rows are mapped to
 * UserDirectory beans, and encrypted bytes are bound and read with the registered factories.
 */
package com.quabevel.team.user.infrastructure.ldap;

import com.quabevel.pro.jdbi.core.encryption.EncryptedBytesArgumentFactory;
import com.quabevel.pro.jdbi.core.encryption.EncryptedBytesColumnMapperFactory;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;
import com.quabevel.team.user.core.domain.model.directory.UserDirectoryRepository;

import java.util.Optional;

import org.jdbi.v3.sqlobject.config.RegisterArgumentFactory;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.config.RegisterColumnMapperFactory;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.transaction.Transaction;

/** There is one directory; saving replaces it. */
@RegisterBeanMapper(UserDirectory.class)
@RegisterArgumentFactory(EncryptedBytesArgumentFactory.class)
@RegisterColumnMapperFactory(EncryptedBytesColumnMapperFactory.class)
public interface JdbiUserDirectoryRepository extends UserDirectoryRepository {

    /**
     * There is no ORDER BY, so if several rows exist the database picks one; saving keeps the
     * table at one row.
     */
    @Override
    @SqlQuery("SELECT * FROM user_directory LIMIT 1")
    Optional<UserDirectory> getUserDirectory();

    /**
     * Delete and insert run in one transaction, so a failed insert rolls back and the previous
     * directory stays.
     */
    @Override
    @Transaction
    default void saveUserDirectory(UserDirectory directory) {
        delete();
        insert(directory);
    }

    @SqlUpdate("DELETE FROM user_directory")
    void delete();

    /**
     * Values come from the bean's id, name, enabled and settings properties.
     */
    @SqlUpdate("INSERT INTO user_directory (id, name, enabled, settings) VALUES (:id, :name, :enabled, :settings)")
    void insert(@BindBean UserDirectory directory);
}
