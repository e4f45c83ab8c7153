package com.quabevel.pro.platform.api.model;

/**
 * An object that is read as a component of its parent, such as a column of a table.
 */
public interface ComponentDbObject extends DbObject {
}
