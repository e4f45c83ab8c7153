/*
 * Extends the connection representation with the consumers a template is shared with;
 * TemplateInfoMapperImpl fills it from the stored model.
 */
package com.quabevel.pro.objectstore.connectioninfo.api.representation;

import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoRepresentation;
import com.quabevel.pro.template.api.representation.TemplateConsumerRepresentation;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A connection template with the users and groups it is shared with.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TemplateInfoRepresentation extends ObjectStoreConnectionInfoRepresentation {
    /**
     * Starts as an empty list, so a newly built template has no consumers rather than a null list.
     */
    private List<TemplateConsumerRepresentation> consumers = new ArrayList<>();
}
