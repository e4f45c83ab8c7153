package com.quabevel.pro.platform.commonapi.dbtree.icons;

/**
 * Paths of a normal icon and of the icon shown when the object is in error, both served under /assets.
 */
public record IconSet(String icon, String errorIcon) {
}
