/*
 * Holds one sharing entry of a template connection: the subject, by id and SubjectType, that may
 * use connection connectionId.
 */
package com.quabevel.pro.template.api.model;

import com.quabevel.pro.permission.api.enums.SubjectType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user, a group or everyone, sharing the template connection {@code connectionId}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TemplateConsumer {
    private String connectionId;
    private String id;
    private SubjectType type;
}
