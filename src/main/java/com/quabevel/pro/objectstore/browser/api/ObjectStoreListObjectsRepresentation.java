/*
 * Lombok data holder for one page of a listing; getters, setters, equals and both constructors are
 * generated.
 */
package com.quabevel.pro.objectstore.browser.api;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of a folder's objects; truncated tells that more follow the last one.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStoreListObjectsRepresentation {
    private List<ObjectStoreObjectMetadataRepresentation> objects;
    private String uri;
    private boolean truncated;
}
