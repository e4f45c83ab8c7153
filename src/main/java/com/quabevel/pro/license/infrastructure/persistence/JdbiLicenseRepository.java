/*
 * Maps the single-row license table with Jdbi SQL Object annotations; License's constructor builds
 * the result and its getters feed the insert.
 */
package com.quabevel.pro.license.infrastructure.persistence;

import com.quabevel.pro.license.core.domain.model.License;
import com.quabevel.pro.license.core.domain.model.LicenseRepository;

import java.util.Optional;

import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

public interface JdbiLicenseRepository extends LicenseRepository {

    /** The service removes the old licence before it saves a new one, so there is one row at most. */
    @Override
    @SqlQuery("SELECT license_key, created_at FROM license LIMIT 1")
    @RegisterConstructorMapper(License.class)
    Optional<License> getLicense();

    @Override
    @SqlUpdate("DELETE FROM license")
    void removeLicense();

    @Override
    @SqlUpdate("INSERT INTO license (license_key, created_at) VALUES (:licenseKey, :createdAt)")
    void saveLicense(@BindBean License license);
}
