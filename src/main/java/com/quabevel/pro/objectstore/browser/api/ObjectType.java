/*
 * The two kinds of listed object.
 */
package com.quabevel.pro.objectstore.browser.api;

public enum ObjectType {
    FILE,
    FOLDER
}
