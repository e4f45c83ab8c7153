/*
 * Names an index kind and tells whether it is a regular one.
 */
package com.quabevel.pro.platform.api.model.index;

public interface IndexType {
    String getName();

    boolean isRegular();
}
