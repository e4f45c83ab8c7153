/*
 * Jdbi supplies find and insert from their SQL, and the default getInstallationInfo combines them
 * in one transaction into a read that creates the installation row when the table is empty.
 */
package com.quabevel.pro.license.infrastructure.persistence;

import com.quabevel.pro.license.core.domain.model.InstallationInfo;
import com.quabevel.pro.license.core.domain.model.InstallationInfoRepository;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.transaction.Transaction;

public interface JdbiInstallationInfoRepository extends InstallationInfoRepository {

    /**
     * The first read creates the installation, so its grace period starts with the first start of the server.
     */
    @Override
    @Transaction
    default Optional<InstallationInfo> getInstallationInfo() {
        Optional<InstallationInfo> installationInfo = find();
        if (installationInfo.isEmpty()) {
            // A random UUID string as the id and the current instant as the creation time.
            insert(new InstallationInfo(UUID.randomUUID().toString(), Instant.now()));
            // Re-reads instead of returning the new object, so the caller gets exactly the row
            // find picks now and on every later read.
            installationInfo = find();
        }
        return installationInfo;
    }

    /** Should two first reads race, both keep reading the older row. */
    @SqlQuery("SELECT installation_id, created_at FROM installation_info ORDER BY created_at LIMIT 1")
    @RegisterConstructorMapper(InstallationInfo.class)
    Optional<InstallationInfo> find();

    /**
     * BindBean fills :installationId and :createdAt from the getters Lombok generates.
     */
    @SqlUpdate("INSERT INTO installation_info (installation_id, created_at) VALUES (:installationId, :createdAt)")
    void insert(@BindBean InstallationInfo installationInfo);
}
