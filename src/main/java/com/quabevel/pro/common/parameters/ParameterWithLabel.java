package com.quabevel.pro.common.parameters;

/**
 * A parameter key with the label users see for it in forms and messages.
 */
public record ParameterWithLabel(String name, String label) {
}
