/*
 * Holds a pair of icon paths for an item, with Lombok getters and constructors.
 */
package com.quabevel.pro.externalfs.api.representations;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Icon paths for an item, as it looks when usable and when in error.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class IconSet {
    private String icon;
    private String errorIcon;
}
