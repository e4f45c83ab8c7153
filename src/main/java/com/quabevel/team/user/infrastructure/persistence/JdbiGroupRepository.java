/*
 * Stores groups in group_ and their members in group_member through Jdbi. Reads join the two
 * tables and use GroupReducer to fold one row per member back into a single Group with its member
 * set. saveGroup upserts the group row and then replaces all its member rows inside one
 * transaction, and deleteGroup removes the group row and its members in a transaction too.
 */
package com.quabevel.team.user.infrastructure.persistence;

import com.quabevel.pro.jdbi.api.dbms.DbmsSpecific;
import com.quabevel.team.user.core.domain.model.group.Group;
import com.quabevel.team.user.core.domain.model.group.GroupMember;
import com.quabevel.team.user.core.domain.model.group.GroupRepository;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jdbi.v3.core.result.LinkedHashMapRowReducer;
import org.jdbi.v3.core.result.RowView;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.config.RegisterBeanMappers;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.statement.UseRowReducer;
import org.jdbi.v3.sqlobject.transaction.Transaction;

@RegisterBeanMappers({
        @RegisterBeanMapper(Group.class),
        @RegisterBeanMapper(GroupMember.class)
})
public interface JdbiGroupRepository extends GroupRepository {

    // The LEFT JOIN keeps groups that have no members, as one row whose member columns are null.
    String FETCH_GROUP_QUERY = "" +
            "SELECT g.*, gm.* " +
            "FROM group_ AS g " +
            "LEFT JOIN group_member AS gm " +
            "ON g.id = gm.group_id ";

    @Override
    @SqlQuery(FETCH_GROUP_QUERY +
            " WHERE g.id = :id ")
    @UseRowReducer(GroupReducer.class)
    Optional<Group> getGroupById(@Bind("id") String id);

    // Names are compared case-insensitively by upper-casing both sides.
    @Override
    @SqlQuery(FETCH_GROUP_QUERY +
            " WHERE upper(g.name) = upper(:name) ")
    @UseRowReducer(GroupReducer.class)
    Optional<Group> getGroupByName(@Bind("name") String name);

    @Override
    @SqlQuery(FETCH_GROUP_QUERY)
    @UseRowReducer(GroupReducer.class)
    Collection<Group> getGroups();

    // Running in one transaction makes the upsert and the full member replacement take effect
    // together or not at all.
    @Override
    @Transaction
    default void saveGroup(final Group group) {
        upsertGroup(group);
        replaceGroupMembers(group);
    }

    // The annotation value is a statement name, not SQL text.
    @SqlUpdate("upsertGroup")
    @DbmsSpecific
    void upsertGroup(@BindBean Group group);

    // Runs a delete followed by an insert with no transaction of its own. Called from saveGroup,
    // it runs inside that method's transaction.
    default void replaceGroupMembers(final Group group) {
        deleteGroupMembers(group.getId());
        insertGroupMembers(group.getId(), group.getMembers());
    }

    // The batch runs once per member, with groupId fixed. An empty set inserts nothing, which
    // leaves the group with no members.
    @SqlBatch("INSERT INTO group_member (group_id, member_type, member_id) " +
            "VALUES (:groupId, :gm.memberType, :gm.memberId) ")
    void insertGroupMembers(@Bind("groupId") String groupId, @BindBean("gm") Set<GroupMember> members);

    @Override
    @Transaction
    default void deleteGroup(final String id) {
        deleteGroupById(id);
        deleteGroupMembers(id);
    }

    @SqlUpdate("DELETE FROM group_ WHERE id = :groupId")
    void deleteGroupById(@Bind("groupId") String groupId);

    @SqlUpdate("DELETE FROM group_member WHERE group_id = :groupId")
    void deleteGroupMembers(@Bind("groupId") String groupId);

    // Only USER members count. Other member types are ignored.
    @Override
    @SqlQuery("SELECT group_id " +
            "FROM group_member " +
            "WHERE member_id = :userId AND member_type = 'USER'")
    Collection<String> getUserGroupIds(final String userId);

    // DISTINCT returns a group name once, even if several group rows share it.
    @Override
    @SqlQuery("    SELECT DISTINCT g.name FROM group_member gm\n" +
            "        JOIN group_ g ON gm.group_id = g.id\n" +
            "    WHERE gm.member_id = :userId AND gm.member_type = 'USER'\n")
    Collection<String> getUserGroupNames(final String userId);

    // An empty collection is bound as NULL, giving "in (null)", which matches no row, so an empty
    // list returns an empty result.
    @Override
    @SqlQuery("SELECT member_id " +
            "FROM group_member " +
            "WHERE group_id in (<groupIds>) AND member_type = 'USER'")
    Collection<String> getGroupUserIds(final @BindList(value = "groupIds", onEmpty = BindList.EmptyHandling.NULL_STRING) Collection<String> groupIds);

    class GroupReducer implements LinkedHashMapRowReducer<String, Group> {

        @Override
        public void accumulate(Map<String, Group> map, RowView rowView) {
            // The first row for a group id creates the Group from that row. Later rows with the
            // same id reuse it, and the LinkedHashMap keeps groups in the order of their first
            // row.
            final Group group = map.computeIfAbsent(
                    rowView.getColumn("id", String.class),
                    id -> rowView.getRow(Group.class));

            // A null group_id means the LEFT JOIN found no member row, so nothing is added.
            if (rowView.getColumn("group_id", String.class) != null) {
                final GroupMember member = rowView.getRow(GroupMember.class);
                group.getMembers().add(member);
            }
        }
    }
}
