/*
 * Declares the MapStruct conversions between stored Group entities and the API group types, which
 * GroupMapperImpl implements. The external flag is never copied from input. Create and update
 * mappings force it to false, and sync mapping forces it to true.
 */
package com.quabevel.team.user.core.application.group;

import com.quabevel.pro.user.api.group.CreateGroup;
import com.quabevel.pro.user.api.group.GroupMemberRepresentation;
import com.quabevel.pro.user.api.group.GroupRepresentation;
import com.quabevel.pro.user.api.group.UpdateGroup;
import com.quabevel.team.user.core.domain.model.group.Group;
import com.quabevel.team.user.core.domain.model.group.GroupMember;

import java.util.Set;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.NullValuePropertyMappingStrategy;

@Mapper
public interface GroupMapper {

    GroupRepresentation toDto(Group model);

    Set<GroupMemberRepresentation> toMemberDtos(Set<GroupMember> models);

    @Mapping(target = "external", constant = "false")
    Group fromCreate(CreateGroup createGroup, String id);

    @Mapping(target = "external", constant = "false")
    Group fromUpdate(UpdateGroup updateGroup);

    /**
     * Writes into the given group instead of building a new one, and keeps the group's current id
     * when the id argument is null.
     */
    @Mapping(target = "id", source = "id", nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE)
    @Mapping(target = "external", constant = "true")
    Group fromSync(SyncGroupRequest syncGroupRequest, @MappingTarget Group group, String id);

}
