/*
 * Static converters that build SyncUser and SyncGroup values from the shapes the sync code
 * handles: user representations, domain users, directory users, group requests and group
 * representations. None of them keep state.
 */
package com.quabevel.team.user.core.application.directory.sync;

import com.quabevel.pro.user.api.group.GroupRepresentation;
import com.quabevel.pro.user.api.representations.UserPersonalDataRepresentation;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.team.user.api.UserFromDirectory;
import com.quabevel.team.user.api.sync.SyncGroup;
import com.quabevel.team.user.api.sync.SyncUser;
import com.quabevel.team.user.core.application.group.SyncGroupRequest;
import com.quabevel.team.user.core.domain.model.identity.User;

public final class SyncUtil {

    private SyncUtil() {
    }

    /**
     * Reads names and email from the personal data part, so the representation must carry personal
     * data or this throws NullPointerException.
     */
    public static SyncUser createFromRepresentation(UserRepresentation u) {
        UserPersonalDataRepresentation pd = u.getPersonalData();
        return new SyncUser(u.getUniqueId(), u.getUsername(), pd.getFirstName(), pd.getLastName(), pd.getEmail());
    }

    public static SyncUser createFromModel(User u) {
        return new SyncUser(u.getUniqueId(), u.getUsername(), u.getFirstName(), u.getLastName(), u.getEmail());
    }

    /**
     * The id is null because UserFromDirectory offers only a username, names and email here.
     */
    public static SyncUser createFromDirectoryUser(UserFromDirectory u) {
        return new SyncUser(null, u.getUsername(), u.getFirstName(), u.getLastName(), u.getEmail());
    }

    /**
     * Only the name comes from the request, and the id is left null.
     */
    public static SyncGroup createFromRequest(SyncGroupRequest g) {
        return new SyncGroup(null, g.getName());
    }

    /**
     * This overload keeps the group's id, unlike the request-based one.
     */
    public static SyncGroup createFromRepresentation(GroupRepresentation g) {
        return new SyncGroup(g.getId(), g.getName());
    }
}
