/*
 * Implements GroupMapper by copying fields one by one between Group and the API representations.
 * Member sets are converted element by element through the protected helpers into new
 * LinkedHashSets, which keep the source's iteration order. Each method returns null for null
 * input, except fromSync, which works on a caller-supplied group.
 */
package com.quabevel.team.user.core.application.group;

import com.quabevel.pro.user.api.group.CreateGroup;
import com.quabevel.pro.user.api.group.GroupMemberRepresentation;
import com.quabevel.pro.user.api.group.GroupRepresentation;
import com.quabevel.pro.user.api.group.UpdateGroup;
import com.quabevel.team.user.core.domain.model.group.Group;
import com.quabevel.team.user.core.domain.model.group.GroupMember;

import java.util.LinkedHashSet;
import java.util.Set;

public class GroupMapperImpl implements GroupMapper {

    @Override
    public GroupRepresentation toDto(Group model) {
        if ( model == null ) {
            return null;
        }

        GroupRepresentation groupRepresentation = new GroupRepresentation();

        groupRepresentation.setId( model.getId() );
        groupRepresentation.setExternal( model.isExternal() );
        groupRepresentation.setName( model.getName() );
        groupRepresentation.setDescription( model.getDescription() );
        groupRepresentation.setMembers( toMemberDtos( model.getMembers() ) );

        return groupRepresentation;
    }

    @Override
    public Set<GroupMemberRepresentation> toMemberDtos(Set<GroupMember> models) {
        if ( models == null ) {
            return null;
        }

        // Presized to the source size; elements that are equal after conversion collapse into one
        // entry.
        Set<GroupMemberRepresentation> set = LinkedHashSet.newLinkedHashSet( models.size() );
        for ( GroupMember groupMember : models ) {
            set.add( groupMemberToGroupMemberRepresentation( groupMember ) );
        }

        return set;
    }

    @Override
    public Group fromCreate(CreateGroup createGroup, String id) {
        // Returns null only when both arguments are null; a null createGroup with an id still
        // yields a group holding just that id.
        if ( createGroup == null && id == null ) {
            return null;
        }

        Group group = new Group();

        if ( createGroup != null ) {
            group.setName( createGroup.getName() );
            group.setMembers( groupMemberRepresentationSetToGroupMemberSet( createGroup.getMembers() ) );
            group.setDescription( createGroup.getDescription() );
        }
        group.setId( id );
        group.setExternal( false );

        return group;
    }

    @Override
    public Group fromUpdate(UpdateGroup updateGroup) {
        if ( updateGroup == null ) {
            return null;
        }

        Group group = new Group();

        group.setId( updateGroup.getId() );
        group.setName( updateGroup.getName() );
        group.setMembers( groupMemberRepresentationSetToGroupMemberSet( updateGroup.getMembers() ) );
        group.setDescription( updateGroup.getDescription() );
        group.setExternal( false );

        return group;
    }

    @Override
    public Group fromSync(SyncGroupRequest syncGroupRequest, Group group, String id) {
        // With both inputs null the target is returned untouched, so its external flag is not set
        // in that case.
        if ( syncGroupRequest == null && id == null ) {
            return group;
        }

        if ( syncGroupRequest != null ) {
            group.setName( syncGroupRequest.getName() );
            // An existing member set is cleared and refilled in place, so the same set object
            // stays on the group. A null incoming member set replaces it with null.
            if ( group.getMembers() != null ) {
                Set<GroupMember> set = groupMemberRepresentationSetToGroupMemberSet( syncGroupRequest.getMembers() );
                if ( set != null ) {
                    group.getMembers().clear();
                    group.getMembers().addAll( set );
                }
                else {
                    group.setMembers( null );
                }
            }
            else {
                // When the target has no member set and the request has none either, members stay
                // null.
                Set<GroupMember> set = groupMemberRepresentationSetToGroupMemberSet( syncGroupRequest.getMembers() );
                if ( set != null ) {
                    group.setMembers( set );
                }
            }
            // Description is overwritten even when the request's description is null, while the id
            // is only replaced by a non-null value.
            group.setDescription( syncGroupRequest.getDescription() );
        }
        if ( id != null ) {
            group.setId( id );
        }
        group.setExternal( true );

        return group;
    }

    protected GroupMemberRepresentation groupMemberToGroupMemberRepresentation(GroupMember groupMember) {
        if ( groupMember == null ) {
            return null;
        }

        GroupMemberRepresentation groupMemberRepresentation = new GroupMemberRepresentation();

        groupMemberRepresentation.setMemberType( groupMember.getMemberType() );
        groupMemberRepresentation.setMemberId( groupMember.getMemberId() );

        return groupMemberRepresentation;
    }

    protected GroupMember groupMemberRepresentationToGroupMember(GroupMemberRepresentation groupMemberRepresentation) {
        if ( groupMemberRepresentation == null ) {
            return null;
        }

        GroupMember groupMember = new GroupMember();

        groupMember.setMemberType( groupMemberRepresentation.getMemberType() );
        groupMember.setMemberId( groupMemberRepresentation.getMemberId() );

        return groupMember;
    }

    /**
     * Converts each representation through groupMemberRepresentationToGroupMember, so a null
     * element becomes a null entry in the result.
     */
    protected Set<GroupMember> groupMemberRepresentationSetToGroupMemberSet(Set<GroupMemberRepresentation> set) {
        if ( set == null ) {
            return null;
        }

        Set<GroupMember> set1 = LinkedHashSet.newLinkedHashSet( set.size() );
        for ( GroupMemberRepresentation groupMemberRepresentation : set ) {
            set1.add( groupMemberRepresentationToGroupMember( groupMemberRepresentation ) );
        }

        return set1;
    }
}
