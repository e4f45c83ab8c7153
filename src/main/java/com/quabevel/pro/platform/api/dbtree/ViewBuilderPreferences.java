package com.quabevel.pro.platform.api.dbtree;

import lombok.Builder;
import lombok.Value;

/**
 * The user's choices for how the tree shows groups.
 */
@Value
@Builder
public class ViewBuilderPreferences {
    // Groups marked unnecessary are left out and their children shown in their place.
    boolean hideUnnecessaryCategories;
    // Category groups without objects are left out.
    boolean hideEmptyCategories;
}
