/*
 * Template variant of the stored connection, adding the consumer list and the flag for sharing
 * sensitive data.
 */
package com.quabevel.pro.connectioninfo.core.model;

import com.quabevel.pro.common.connectioninfo.api.enums.ConnectionType;
import com.quabevel.pro.template.api.model.TemplateConsumer;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A template connection as its administrators keep it, with those it is shared with.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class DatabaseConnectionTemplateInfo extends DatabaseConnectionInfo {
    public static final int CREATED_VERSION = 1;

    /**
     * Starts empty, like the parent's property maps.
     */
    private List<TemplateConsumer> consumers = new ArrayList<>();
    private boolean shareSensitiveData;

    /**
     * Every template instance starts with type TEMPLATE, which replaces the parent's CONNECTION
     * default; the mapper's fill leaves it in place when the source type is null.
     */
    public DatabaseConnectionTemplateInfo() {
        setType(ConnectionType.TEMPLATE);
    }
}
