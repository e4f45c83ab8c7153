/*
 * Implements group management on top of the repository, using GroupConsistencyValidator for
 * preconditions and GroupMapper for conversions. Admin-only create, update and delete methods
 * publish group events after the repository write. Those events carry member ids grouped by
 * MemberType, and create and update also carry the acting user. Externally synchronized groups can
 * only be changed through the sync path, createOrUpdateExternalGroup, or removed through
 * deleteExternalGroup. Every save goes through validateAndSave, which checks name uniqueness and
 * that user members exist.
 */
package com.quabevel.team.user.core.application.group;

import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.permission.api.PermissionService;
import com.quabevel.pro.permission.api.enums.SubjectType;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.events.GroupCreatedEvent;
import com.quabevel.pro.user.api.events.GroupDeletedEvent;
import com.quabevel.pro.user.api.events.GroupMembershipChangedEvent;
import com.quabevel.pro.user.api.group.CreateGroup;
import com.quabevel.pro.user.api.group.GroupRepresentation;
import com.quabevel.pro.user.api.group.GroupService;
import com.quabevel.pro.user.api.group.MemberType;
import com.quabevel.pro.user.api.group.UpdateGroup;
import com.quabevel.pro.user.api.representations.PagedCollection;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.team.user.core.application.SavingEntityResult;
import com.quabevel.team.user.core.domain.model.group.Group;
import com.quabevel.team.user.core.domain.model.group.GroupMember;
import com.quabevel.team.user.core.domain.model.group.GroupRepository;
import com.google.common.collect.Sets;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupServiceImpl implements GroupService {
    private static final Logger log = LoggerFactory.getLogger(GroupServiceImpl.class);

    private final GroupRepository groupRepository;
    private final GroupMapper groupMapper;
    private final GroupConsistencyValidator consistencyValidator;
    private final EventPublisher events;
    private final PermissionService permissionService;
    private final IdGenerator idGenerator;
    private final UserClientService userService;

    @Inject
    public GroupServiceImpl(GroupRepository groupRepository, GroupMapper groupMapper,
            GroupConsistencyValidator consistencyValidator, EventPublisher events, PermissionService permissionService,
            IdGenerator idGenerator, UserClientService userService) {
        this.groupRepository = groupRepository;
        this.groupMapper = groupMapper;
        this.consistencyValidator = consistencyValidator;
        this.events = events;
        this.permissionService = permissionService;
        this.idGenerator = idGenerator;
        this.userService = userService;
    }

    @Override
    public Optional<GroupRepresentation> getGroup(String id) {
        return groupRepository.getGroupById(id).map(groupMapper::toDto);
    }

    @Override
    public Collection<GroupRepresentation> listGroups() {
        return groupRepository.getGroups().stream().map(groupMapper::toDto).collect(Collectors.toList());
    }

    /**
     * Pages are zero-based and cut in memory from the full list. Page 2 with size 10 skips 20
     * groups and returns the 21st to 30th. The long cast keeps page * pageSize from overflowing
     * int. The total is the size of the whole collection.
     */
    @Override
    public PagedCollection<GroupRepresentation> getPaginatedGroups(int page, int pageSize) {
        Collection<Group> allGroups = groupRepository.getGroups();
        List<GroupRepresentation> item = allGroups.stream()
                                                  .skip((long) page * pageSize)
                                                  .limit(pageSize)
                                                  .map(groupMapper::toDto)
                                                  .toList();
        return new PagedCollection<>(item, allGroups.size(), page, pageSize);
    }

    @Override
    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    public GroupRepresentation createGroup(CreateGroup createGroup) {
        // Null when no user is logged in; the events then carry a null actor.
        String actorUserId = userService.currentUser().map(UserRepresentation::getUniqueId).orElse(null);
        // The id is generated before validation, so checkNameUniqueness compares against it and
        // any existing group with the same name fails the check.
        Group newGroup = groupMapper.fromCreate(createGroup, idGenerator.generate());
        validateAndSave(newGroup);
        // Lists member ids of all types together, and is published only after the save has
        // succeeded.
        GroupCreatedEvent event = new GroupCreatedEvent(newGroup.getId(),
                newGroup.getMembers().stream().map(GroupMember::getMemberId).toList(), actorUserId);
        events.publish(event);
        return groupMapper.toDto(newGroup);
    }

    @Override
    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    public GroupRepresentation updateGroup(UpdateGroup updateGroup) {
        String actorUserId = userService.currentUser().map(UserRepresentation::getUniqueId).orElse(null);
        // Throws if the group is absent, then rejects externally synchronized groups before
        // anything is written.
        Group groupFromDb = consistencyValidator.checkGroupExists(updateGroup.getId());
        consistencyValidator.checkExternal(groupFromDb);

        // Builds a fresh group from the request, so name, description and members are replaced as
        // a whole instead of merged.
        Group group = groupMapper.fromUpdate(updateGroup);
        validateAndSave(group);

        // Compares the old and new member sets using GroupMember equality. For example, old {USER
        // a, USER b} and new {USER b, USER c} give added USER {c} and removed USER {a}.
        Map<MemberType, List<GroupMember>> addedMembers = Sets.difference(group.getMembers(), groupFromDb.getMembers())
                                                              .stream()
                                                              .collect(Collectors.groupingBy(
                                                                      GroupMember::getMemberType));
        Map<MemberType, List<GroupMember>> removedMembers = Sets.difference(groupFromDb.getMembers(),
                                                                        group.getMembers())
                                                                .stream()
                                                                .collect(Collectors.groupingBy(
                                                                        GroupMember::getMemberType));
        // Publishes at most one event per member type, and only for types whose members actually
        // changed.
        for (MemberType memberType : MemberType.values()) {
            Set<String> addedMembersOfType = addedMembers.getOrDefault(memberType, List.of())
                                                         .stream()
                                                         .map(GroupMember::getMemberId)
                                                         .collect(Collectors.toSet());
            Set<String> removedMembersOfType = removedMembers.getOrDefault(memberType, List.of())
                                                             .stream()
                                                             .map(GroupMember::getMemberId)
                                                             .collect(Collectors.toSet());
            if (!addedMembersOfType.isEmpty() || !removedMembersOfType.isEmpty()) {
                events.publish(new GroupMembershipChangedEvent(groupFromDb.getId(), memberType, addedMembersOfType,
                        removedMembersOfType, actorUserId));
            }
        }
        return groupMapper.toDto(group);
    }

    @Override
    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    public void deleteGroup(String id) {
        deleteGroup(id, false);
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    public void deleteExternalGroup(String id) {
        deleteGroup(id, true);
    }

    /**
     * Deletes the row first, then publishes one GroupDeletedEvent per MemberType, even when that
     * type has no members, and finally drops the group's permissions.
     */
    @Transactional
    void deleteGroup(String id, boolean allowDeleteExternal) {
        Group groupFromDb = consistencyValidator.checkGroupExists(id);
        // Only deleteExternalGroup passes true, which lets synchronized groups be removed.
        if (!allowDeleteExternal) {
            consistencyValidator.checkExternal(groupFromDb);
        }

        groupRepository.deleteGroup(id);
        Map<MemberType, List<GroupMember>> groupedMembers = groupFromDb.getMembers()
                                                                       .stream()
                                                                       .collect(Collectors.groupingBy(
                                                                               GroupMember::getMemberType));
        for (MemberType v : MemberType.values()) {
            Set<String> memberIds = groupedMembers.getOrDefault(v, List.of())
                                                  .stream()
                                                  .map(GroupMember::getMemberId)
                                                  .collect(Collectors.toSet());
            events.publish(new GroupDeletedEvent(id, memberIds, v));

        }
        permissionService.removePermissionsForSubject(id, SubjectType.GROUP);
    }

    @Override
    public Collection<String> getUserGroupIds(String userId) {
        return groupRepository.getUserGroupIds(userId);
    }

    @Override
    public Collection<String> getUserGroupNames(String userId) {
        return groupRepository.getUserGroupNames(userId);
    }

    @Override
    public Collection<String> getGroupUserIds(Collection<String> groupIds) {
        return groupRepository.getGroupUserIds(groupIds);
    }

    /**
     * Sync groups are matched by name, and only an external group counts as a match. If a
     * non-external group already has that name, creation is attempted with a new id and fails the
     * name-uniqueness check. The result is paired with whether the group was created, updated or
     * left unmodified.
     */
    @Nonnull
    public Tuple2<GroupRepresentation, SavingEntityResult> createOrUpdateExternalGroup(
            SyncGroupRequest syncGroupRequest) {
        return groupRepository.getGroupByName(syncGroupRequest.getName())
                              .filter(Group::isExternal)
                              .map(g -> updateGroupFromSync(g, syncGroupRequest))
                              .orElseGet(() -> Tuple.of(validateAndSave(
                                      groupMapper.fromSync(syncGroupRequest, new Group(), idGenerator.generate())),
                                      SavingEntityResult.CREATED));
    }

    @Nonnull
    private Tuple2<GroupRepresentation, SavingEntityResult> updateGroupFromSync(Group group,
            SyncGroupRequest syncGroupRequest) {
        // Skips the save when nothing differs; the name already matches because the lookup used
        // it.
        if (!isModified(group, syncGroupRequest)) {
            return Tuple.of(groupMapper.toDto(group), SavingEntityResult.UNMODIFIED);
        }
        // fromSync changes the loaded group in place and keeps its id, so the save updates the
        // existing record.
        return Tuple.of(validateAndSave(groupMapper.fromSync(syncGroupRequest, group, group.getId())),
                SavingEntityResult.UPDATED);
    }

    boolean isModified(Group group, SyncGroupRequest syncGroupRequest) {
        // Members are compared as representation sets, so their order does not matter. Name and
        // external flag are not compared.
        return !Objects.equals(group.getDescription(), syncGroupRequest.getDescription()) ||
                !Objects.equals(groupMapper.toMemberDtos(group.getMembers()), syncGroupRequest.getMembers());
    }

    /**
     * The group's own id is passed as the exception for the name check, so re-saving a group under
     * its current name passes. Nothing is saved if either check throws.
     */
    private GroupRepresentation validateAndSave(Group group) {
        consistencyValidator.checkNameUniqueness(group.getId(), group.getName());
        consistencyValidator.checkMembership(group.getMembers());

        groupRepository.saveGroup(group);
        return groupMapper.toDto(group);
    }
}
