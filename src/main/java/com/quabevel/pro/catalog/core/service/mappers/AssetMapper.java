/*
 * Turns catalog assets into API representations. toDto(Entity) dispatches on the concrete class to
 * the typed overloads. Each overload copies the fields shared by all entities through
 * EntityMapper.fill, then the asset type and content. Callers that hold a concrete type reach the
 * typed overloads directly through overload resolution.
 */
package com.quabevel.pro.catalog.core.service.mappers;

import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectActionRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectManifestRepresentation;
import com.quabevel.pro.catalog.api.representations.ScheduledEventRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.core.model.Asset;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.ProjectAction;
import com.quabevel.pro.catalog.core.model.ProjectManifest;
import com.quabevel.pro.catalog.core.model.ScheduledEvent;
import com.quabevel.pro.catalog.core.model.SqlEntity;

import jakarta.inject.Singleton;

/** Maps assets to their representations, each kind to its own; null maps to null. */
@Singleton
public class AssetMapper {

    /** The entity must be an asset; the caller picks the representation type it expects. */
    @SuppressWarnings("unchecked")
    public <T extends AssetRepresentation> T toDto(Entity entity) {
        if (entity == null) {
            return null;
        }
        // The cast is unchecked: if T does not match the kind of entity, the ClassCastException
        // surfaces only where the caller stores the result. Null is handled above because a
        // pattern switch on null throws NullPointerException.
        return (T) switch (entity) {
            // These calls resolve to the typed overloads because the pattern variables have
            // concrete static types.
            case SqlEntity sql -> toDto(sql);
            case ProjectManifest manifest -> toDto(manifest);
            case ProjectAction action -> toDto(action);
            // Scheduled events have no typed overload, so they are filled here directly.
            case ScheduledEvent event -> fill(new ScheduledEventRepresentation(), event);
            // Anything else, such as a Folder, is rejected with its id in the message.
            default -> throw new IllegalArgumentException("Catalog item '%s' is not an asset".formatted(entity.getId()));
        };
    }

    public SqlEntityRepresentation toDto(SqlEntity entity) {
        return entity == null ? null : fill(new SqlEntityRepresentation(), entity);
    }

    public ProjectManifestRepresentation toDto(ProjectManifest entity) {
        return entity == null ? null : fill(new ProjectManifestRepresentation(), entity);
    }

    public ProjectActionRepresentation toDto(ProjectAction entity) {
        return entity == null ? null : fill(new ProjectActionRepresentation(), entity);
    }

    /**
     * Shared by all asset kinds: the common fields come first, then the two asset fields, and the
     * same instance is returned so callers can chain.
     */
    private static <R extends AssetRepresentation> R fill(R representation, Asset<String> asset) {
        EntityMapper.fill(representation, asset);
        representation.setAssetType(asset.getAssetType());
        representation.setContent(asset.getContent());
        return representation;
    }
}
