package com.quabevel.pro.objectstore.connectioninfo.api;

import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoRepresentation;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * An object-store connection; its platform names the file system type (e.g. MINIO).
 */
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ObjectStoreConnectionInfoRepresentation extends ConnectionInfoRepresentation {
}
