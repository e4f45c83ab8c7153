/*
 * Immutable value of one grant: Lombok's @Value makes the fields private and final and adds
 * getters, equals, hashCode and an all-argument constructor.
 */
package com.quabevel.pro.permission.api.representations;

import com.quabevel.pro.permission.api.enums.SubjectType;

import lombok.Value;

/**
 * A grant of an access level on one object to a subject. The level is a code: a higher code
 * grants more.
 */
@Value
public class PermissionRepresentation {
    String objectId;
    SubjectType subjectType;
    String subjectId;
    int accessLevel;
}
