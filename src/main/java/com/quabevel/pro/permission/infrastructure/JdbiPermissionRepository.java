/*
 * Declarative JDBI SQL Object statements over the permission table: queries by object ids and by
 * subject and object types, and updates that insert or delete rows. Jdbi generates the
 * implementation; the angle-bracket lists are filled by @BindList and the colon parameters by the
 * method arguments of the same names, with SubjectType bound by its constant name.
 */
package com.quabevel.pro.permission.infrastructure;

import com.quabevel.pro.permission.api.enums.SubjectType;
import com.quabevel.pro.permission.api.representations.PermissionRepresentation;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdbi.v3.sqlobject.config.KeyColumn;
import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.config.ValueColumn;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/** The grants in the permission table: one row per object and subject. */
@RegisterConstructorMapper(PermissionRepresentation.class)
public interface JdbiPermissionRepository {

    @SqlQuery("SELECT object_id AS objectId, subject_type AS subjectType, subject_id AS subjectId, "
            + "access_level AS accessLevel FROM permission WHERE object_id IN (<objectIds>)")
    List<PermissionRepresentation> findByObjectIds(@BindList("objectIds") Collection<String> objectIds);

    /**
     * Each row becomes one map entry from object_id to access_level, for example object f1 granted
     * level 2 gives f1 → 2; objects without a grant to this subject are absent.
     */
    @SqlQuery("SELECT object_id, access_level FROM permission "
            + "WHERE subject_id = :subjectId AND subject_type = :subjectType AND object_type IN (<objectTypes>)")
    @KeyColumn("object_id")
    @ValueColumn("access_level")
    Map<String, Integer> findAccessLevelsBySubject(String subjectId, SubjectType subjectType,
                                                   @BindList("objectTypes") Collection<String> objectTypes);

    /**
     * DISTINCT collapses an object shared with several subjects into one id.
     */
    @SqlQuery("SELECT DISTINCT object_id FROM permission WHERE object_id IN (<objectIds>)")
    Set<String> findGrantedObjectIds(@BindList("objectIds") Collection<String> objectIds);

    /**
     * Adds a row without looking for an earlier grant; setPermission deletes one first.
     */
    @SqlUpdate("INSERT INTO permission (object_id, object_type, subject_type, subject_id, access_level) "
            + "VALUES (:objectId, :objectType, :subjectType, :subjectId, :accessLevel)")
    void insert(String objectId, String objectType, SubjectType subjectType, String subjectId, int accessLevel);

    /**
     * Removes only this subject's grant on this object; other subjects' grants stay.
     */
    @SqlUpdate("DELETE FROM permission WHERE object_id = :objectId AND subject_type = :subjectType "
            + "AND subject_id = :subjectId")
    void delete(String objectId, SubjectType subjectType, String subjectId);

    @SqlUpdate("DELETE FROM permission WHERE object_id = :objectId")
    void deleteByObjectId(String objectId);

    @SqlUpdate("DELETE FROM permission WHERE subject_id = :subjectId AND subject_type = :subjectType")
    void deleteBySubject(String subjectId, SubjectType subjectType);
}
