/*
 * Lets each area hand its preference schemas to the service. The service calls contribute() on
 * every registered contribution whenever it lists schemas, and for a consumer user it keeps only
 * contributions whose visibleForRoles includes CONSUMER.
 */
package com.quabevel.pro.preference.api;

import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * A set of preference schemas an area registers (Multibinder&lt;PreferenceContribution&gt;).
 */
public interface PreferenceContribution {

    /**
     * Called again each time the service lists schemas, so it may run several times per request.
     */
    Collection<BasePreferenceSchema> contribute();

    /**
     * Roles that are shown these preferences; consumers are not, unless a contribution says so.
     */
    default Set<UserRoleRepresentation> visibleForRoles() {
        return EnumSet.of(UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER);
    }
}
