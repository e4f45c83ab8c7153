/*
 * Lists the program variants with their licence id and display name, and tells whether a licence
 * product id belongs to a variant with the Team modules.
 */
package com.quabevel.pro.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The program variants. The id is the product id that licences carry.
 */
@AllArgsConstructor
@Getter
public enum Product {
    PRO("pro", "Quabevel Pro"),
    TEAM("team", "Quabevel Team"),
    ENTERPRISE("enterprise", "Quabevel Enterprise");

    private final String id;
    private final String appName;

    /**
     * Team and Enterprise share the Team modules (users, groups, directory sync). Ids compare
     * ignoring case, as licence product ids do; an unknown or null id is not team specific.
     */
    public static boolean isTeamSpecific(String productId) {
        // For example, Team and ENTERPRISE give true, while pro gives false.
        return TEAM.id.equalsIgnoreCase(productId) || ENTERPRISE.id.equalsIgnoreCase(productId);
    }
}
