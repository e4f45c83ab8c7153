/*
 * Immutable Lombok value whose equality covers both the class names and the error.
 */
package com.quabevel.pro.driver.core.model;

import java.util.List;

import lombok.Value;

/** The driver classes a jar holds, or the error its scan ended with. */
@Value
public class CustomDriverFileClasses {
    List<String> classNames;
    String error;
}
