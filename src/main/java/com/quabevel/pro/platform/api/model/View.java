package com.quabevel.pro.platform.api.model;

/**
 * A view-like object with columns (a view or a materialized view).
 */
public interface View extends DbObjectWithColumns {
}
