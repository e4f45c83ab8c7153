/*
 * Holds the precondition checks that GroupServiceImpl runs before saving or deleting a group,
 * reading from the group repository and the user service. Each check throws through Validations
 * with a message from Messages when it fails. checkGroupExists is the only one that returns a
 * value: the stored group.
 */
package com.quabevel.team.user.core.application.group;

import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.group.MemberType;
import com.quabevel.pro.validation.Validations;
import com.quabevel.team.user.core.Messages;
import com.quabevel.team.user.core.domain.model.group.Group;
import com.quabevel.team.user.core.domain.model.group.GroupMember;
import com.quabevel.team.user.core.domain.model.group.GroupRepository;

import jakarta.inject.Inject;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

public class GroupConsistencyValidator {
    private final GroupRepository groupRepository;
    private final UserClientService userService;

    @Inject
    public GroupConsistencyValidator(GroupRepository groupRepository, UserClientService userService) {
        this.groupRepository = groupRepository;
        this.userService = userService;
    }

    void checkExternal(Group group) {
        Validations.checkFalse(group.isExternal(),
                "Group synchronized from external user directory or saml cannot be updated");
    }

    /**
     * exceptId lets a group keep its own name on update. For example, saving group "g1" named
     * "Dev" passes if the only "Dev" group is g1, but fails if it is "g2". A null exceptId treats
     * any match as a clash.
     */
    void checkNameUniqueness(@Nullable String exceptId, String name) {
        Optional<Group> otherGroupWithName = groupRepository.getGroupByName(name)
                .filter(g -> exceptId == null || !Objects.equals(g.getId(), exceptId));

        Validations.check(Optional::isEmpty, otherGroupWithName,
                Messages.constructErrorGroupWithNameAlreadyExist(name));
    }

    Group checkGroupExists(String id) {
        return Validations.checkOptional(groupRepository.getGroupById(id),
                Messages.constructErrorGroupWithIdDoesNotExist(id));
    }

    /**
     * Only USER members are checked against the user service; members of any other type are
     * accepted without a lookup. An empty set passes.
     */
    void checkMembership(Set<GroupMember> members) {
        for (GroupMember member : members) {
            if (member.getMemberType() == MemberType.USER) {
                Validations.checkOptional(userService.getUser(member.getMemberId()),
                        Messages.constructErrorGroupUserWithIdDoesNotExist(member.getMemberId()));
            }
        }
    }
}
