/*
 * Value object naming one group member by type and id, whose setters reject a null type or a blank
 * id.
 */
package com.quabevel.team.user.core.domain.model.group;

import com.quabevel.pro.user.api.group.MemberType;
import com.quabevel.pro.validation.Validations;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public final class GroupMember {
    private MemberType memberType;
    private String memberId;

    /**
     * Delegating to the setters validates constructed members too, while the no-args constructor
     * leaves both fields null.
     */
    public GroupMember(MemberType memberType, String memberId) {
        setMemberType(memberType);
        setMemberId(memberId);
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = Validations.checkNonNull(memberType);
    }

    public void setMemberId(String memberId) {
        this.memberId = Validations.checkNonBlank(memberId);
    }
}
