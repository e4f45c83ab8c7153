/*
 * API shape of a template connection: a database connection, plus its consumer list and a flag for
 * whether consumers receive its sensitive values.
 */
package com.quabevel.pro.connectioninfo.api;

import com.quabevel.pro.template.api.representation.TemplateConsumerRepresentation;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A template connection with those it is shared with. Unless it shares its sensitive data, each
 * consumer enters their own.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TemplateInfoRepresentation extends DatabaseConnectionInfoRepresentation {
    /**
     * Defaults to an empty list, so a template shared with no one has no consumers rather than a
     * null list.
     */
    private List<TemplateConsumerRepresentation> consumers = new ArrayList<>();
    private boolean shareSensitiveData;
}
