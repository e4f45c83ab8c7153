/*
 * Implements DriverRepository with Jdbi SQL objects over the driver, driver_custom_file and
 * provided_driver tables. Drivers and provided drivers are mapped from their columns through their
 * constructors, while custom file rows go through CustomDriverFileMapper so that the class name
 * list can be read. The default methods group several statements in one transaction, so a driver
 * and its custom file rows are written or removed together.
 */
package com.quabevel.pro.driver.infrastructure.persistence;

import com.quabevel.pro.driver.core.model.CustomDriverFile;
import com.quabevel.pro.driver.core.model.CustomDriverFileClasses;
import com.quabevel.pro.driver.core.model.DriverEntity;
import com.quabevel.pro.driver.core.model.DriverRepository;
import com.quabevel.pro.driver.core.model.ProvidedDriver;
import com.quabevel.pro.jdbi.core.json.JsonBlobArgumentFactory;
import com.quabevel.pro.jdbi.core.json.JsonBlobColumnMapperFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jdbi.v3.core.generic.GenericType;
import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterArgumentFactory;
import org.jdbi.v3.sqlobject.config.RegisterColumnMapperFactory;
import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.transaction.Transaction;

/**
 * Lists of class names and of file ids are kept as JSON in blob columns.
 */
@RegisterConstructorMapper(DriverEntity.class)
@RegisterConstructorMapper(ProvidedDriver.class)
@RegisterRowMapper(JdbiDriverRepository.CustomDriverFileMapper.class)
@RegisterArgumentFactory(JsonBlobArgumentFactory.class)
@RegisterColumnMapperFactory(JsonBlobColumnMapperFactory.class)
public interface JdbiDriverRepository extends DriverRepository {

    /**
     * Ordered by name; getAllDriversByPlatform keeps the same order within one platform.
     */
    @Override
    @SqlQuery("SELECT * FROM driver ORDER BY name")
    Collection<DriverEntity> getAllDrivers();

    @Override
    @SqlQuery("SELECT * FROM driver WHERE platform = :platform ORDER BY name")
    Collection<DriverEntity> getAllDriversByPlatform(String platform);

    @Override
    @SqlQuery("SELECT * FROM driver WHERE id = :id")
    Optional<DriverEntity> getDriverById(String id);

    /**
     * DriverConsistencyValidator checks names through this query before drivers are written.
     */
    @Override
    @SqlQuery("SELECT * FROM driver WHERE name = :name")
    Optional<DriverEntity> getDriverByName(String name);

    // The driver row and its file rows commit together.
    @Override
    @Transaction
    default void createDriver(DriverEntity driver, List<CustomDriverFile> customDriverFiles) {
        // The driver row goes in first, before the file rows that refer to it by driver_id.
        insertDriver(driver);
        customDriverFiles.forEach(this::insertCustomFile);
    }

    @Override
    @Transaction
    default Collection<CustomDriverFile> updateDriver(DriverEntity driver,
                                                      Collection<String> customDriverFileIdsToKeep,
                                                      List<CustomDriverFile> customDriverFilesToAdd) {
        // Writes only the editable columns; platform and the created fields keep their inserted
        // values.
        updateDriverRow(driver);
        // Drops the rows of this driver whose id is not in customDriverFileIdsToKeep, so rows a, b
        // and c kept as {a} drop b and c; kept ids of another driver's rows have no effect.
        final List<CustomDriverFile> dropped = getCustomFilesByDriverId(driver.getId()).stream()
                                                                                     .filter(f -> !customDriverFileIdsToKeep.contains(f.getId()))
                                                                                     .toList();
        dropped.forEach(f -> deleteCustomFileById(f.getId()));
        customDriverFilesToAdd.forEach(this::insertCustomFile);
        // Only rows are deleted here; the dropped rows are returned so that their stored files can
        // be deleted.
        return dropped;
    }

    @SqlUpdate("INSERT INTO driver (id, platform, name, description, class_name, files_mode, provided_driver_id,"
               + " created_by, created_at, updated_by, updated_at)"
               + " VALUES (:id, :platform, :name, :description, :className, :filesMode, :providedDriverId,"
               + " :createdBy, :createdAt, :updatedBy, :updatedAt)")
    void insertDriver(@BindBean DriverEntity driver);

    @SqlUpdate("UPDATE driver SET name = :name, description = :description, class_name = :className,"
               + " files_mode = :filesMode, provided_driver_id = :providedDriverId,"
               + " updated_by = :updatedBy, updated_at = :updatedAt WHERE id = :id")
    void updateDriverRow(@BindBean DriverEntity driver);

    /**
     * :classes.classNames binds the nested class list, which the registered argument factory
     * writes as JSON.
     */
    @SqlUpdate("INSERT INTO driver_custom_file (id, driver_id, file_id, class_names, error)"
               + " VALUES (:id, :driverId, :fileId, :classes.classNames, :classes.error)")
    void insertCustomFile(@BindBean CustomDriverFile file);

    @SqlUpdate("DELETE FROM driver_custom_file WHERE id = :id")
    void deleteCustomFileById(String id);

    @Override
    @SqlQuery("SELECT * FROM driver_custom_file WHERE driver_id = :driverId ORDER BY id")
    Collection<CustomDriverFile> getCustomFilesByDriverId(String driverId);

    @Override
    @SqlQuery("SELECT * FROM driver_custom_file WHERE id = :id")
    Optional<CustomDriverFile> getCustomFileById(String id);

    /**
     * Every file id that any custom file row refers to; the garbage collector keeps these uploads.
     */
    @Override
    @SqlQuery("SELECT file_id FROM driver_custom_file")
    Collection<String> getAllCustomDriverFileIds();

    // The driver's custom file rows go with it; their stored files are the caller's to delete.
    @Override
    @Transaction
    default void deleteDriverById(String id) {
        // File rows go first, so no row is left referring to a deleted driver.
        deleteCustomFilesByDriverId(id);
        deleteDriverRow(id);
    }

    @SqlUpdate("DELETE FROM driver_custom_file WHERE driver_id = :driverId")
    void deleteCustomFilesByDriverId(String driverId);

    @SqlUpdate("DELETE FROM driver WHERE id = :id")
    void deleteDriverRow(String id);

    @Override
    @SqlQuery("SELECT * FROM provided_driver WHERE platform = :platform")
    Collection<ProvidedDriver> listProvidedDriversByPlatform(String platform);

    @Override
    @SqlQuery("SELECT * FROM provided_driver WHERE id = :id")
    Optional<ProvidedDriver> getProvidedDriverById(String id);

    /**
     * Only file_ids is written; the other fields of the bean are not touched.
     */
    @Override
    @SqlUpdate("UPDATE provided_driver SET file_ids = :fileIds WHERE id = :id")
    void updateProvidedDriver(@BindBean ProvidedDriver providedDriver);

    /**
     * Maps by hand because the class names sit in a JSON column and are nested with the error in
     * CustomDriverFileClasses.
     */
    class CustomDriverFileMapper implements RowMapper<CustomDriverFile> {
        private static final GenericType<List<String>> CLASS_NAMES = new GenericType<>() {
        };

        @Override
        public CustomDriverFile map(ResultSet rs, StatementContext ctx) throws SQLException {
            // Asks the context for a column mapper for List<String>; orElseThrow fails fast when
            // none is registered.
            final List<String> classNames = ctx.findColumnMapperFor(CLASS_NAMES).orElseThrow().map(rs, "class_names", ctx);
            return new CustomDriverFile(rs.getString("id"),
                                        rs.getString("driver_id"),
                                        rs.getString("file_id"),
                                        new CustomDriverFileClasses(classNames == null ? List.of() : classNames,
                                                                    rs.getString("error")));
        }
    }
}
