/*
 * Carries one sharing target of a template connection in requests and responses, without the
 * connection id that TemplateConsumer holds.
 */
package com.quabevel.pro.template.api.representation;

import com.quabevel.pro.permission.api.enums.SubjectType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Who a template connection is shared with: a user id or group id, or everyone.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TemplateConsumerRepresentation {
    private String id;
    private SubjectType type;
}
