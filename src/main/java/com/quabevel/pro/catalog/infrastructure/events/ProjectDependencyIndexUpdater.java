/*
 * Subscribes to twelve catalog event types and responds to each in the same way: it calls
 * invalidate on one shared dependency-index service. No handler reads its event's contents, so a
 * change to any single project, folder or entity resets the whole index rather than one entry.
 * Handlers keep no state and assume no order, so the same event arriving twice only invalidates
 * twice. The index service is injected once and shared by every handler.
 */
package com.quabevel.pro.catalog.infrastructure.events;

import com.quabevel.pro.catalog.api.event.CatalogEntityDeletedEvent;
import com.quabevel.pro.catalog.api.event.CatalogEntityMovedEvent;
import com.quabevel.pro.catalog.api.event.CatalogEntityPermissionUpdatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogFolderCreatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogFolderUpdateEvent;
import com.quabevel.pro.catalog.api.event.CatalogItemSharedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectCreatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectDeletedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectManifestAddedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectManifestUpdatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectPublishedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectUpdateEvent;
import com.quabevel.pro.catalog.core.service.dependency.CatalogProjectDependencyApplicationServiceImpl;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;

import jakarta.inject.Inject;

/** Invalidates the project-dependency index whenever its source data may have changed. */
public class ProjectDependencyIndexUpdater {

  /**
   * The single index whose invalidate every handler calls. It is declared as the concrete
   * implementation class, because invalidate is called on that type directly.
   */
  private final CatalogProjectDependencyApplicationServiceImpl index;

  /**
   * Built by the injection container. The instance is not created by hand anywhere shown.
   */
  @Inject
  public ProjectDependencyIndexUpdater(CatalogProjectDependencyApplicationServiceImpl index) {
    this.index = index;
  }

  /**
   * Each subscriber name is this class name plus the event, so every registration has a distinct
   * identifier. Renaming one changes how that subscription is identified.
   */
  @Subscriber(
      type = SubscriptionType.BROADCAST,
      name = "ProjectDependencyIndexUpdater#ProjectManifestAdded")
  public void onProjectManifestAdded(CatalogProjectManifestAddedEvent event) {
    index.invalidate();
  }

  @Subscriber(
      type = SubscriptionType.BROADCAST,
      name = "ProjectDependencyIndexUpdater#ProjectManifestUpdated")
  public void onProjectManifestUpdated(CatalogProjectManifestUpdatedEvent event) {
    index.invalidate();
  }

  /**
   * Project lifecycle events (create, update, delete, publish) trigger the same full invalidation
   * as manifest edits.
   */
  @Subscriber(
      type = SubscriptionType.BROADCAST,
      name = "ProjectDependencyIndexUpdater#ProjectCreated")
  public void onProjectCreated(CatalogProjectCreatedEvent event) {
    index.invalidate();
  }

  @Subscriber(
      type = SubscriptionType.BROADCAST,
      name = "ProjectDependencyIndexUpdater#ProjectUpdated")
  public void onProjectUpdated(CatalogProjectUpdateEvent event) {
    index.invalidate();
  }

  @Subscriber(
      type = SubscriptionType.BROADCAST,
      name = "ProjectDependencyIndexUpdater#ProjectDeleted")
  public void onProjectDeleted(CatalogProjectDeletedEvent event) {
    index.invalidate();
  }

  @Subscriber(
      type = SubscriptionType.BROADCAST,
      name = "ProjectDependencyIndexUpdater#ProjectPublished")
  public void onProjectPublished(CatalogProjectPublishedEvent event) {
    index.invalidate();
  }

  /**
   * Folder, move, delete, permission and sharing events also invalidate. Any change to the catalog
   * tree or to access on it causes the same reset as a project change.
   */
  @Subscriber(
      type = SubscriptionType.BROADCAST,
      name = "ProjectDependencyIndexUpdater#FolderCreated")
  public void onFolderCreated(CatalogFolderCreatedEvent event) {
    index.invalidate();
  }

  @Subscriber(
      type = SubscriptionType.BROADCAST,
      name = "ProjectDependencyIndexUpdater#FolderUpdated")
  public void onFolderUpdated(CatalogFolderUpdateEvent event) {
    index.invalidate();
  }

  @Subscriber(
      type = SubscriptionType.BROADCAST,
      name = "ProjectDependencyIndexUpdater#EntityMoved")
  public void onEntityMoved(CatalogEntityMovedEvent event) {
    index.invalidate();
  }

  @Subscriber(
      type = SubscriptionType.BROADCAST,
      name = "ProjectDependencyIndexUpdater#EntityDeleted")
  public void onEntityDeleted(CatalogEntityDeletedEvent event) {
    index.invalidate();
  }

  @Subscriber(
      type = SubscriptionType.BROADCAST,
      name = "ProjectDependencyIndexUpdater#EntityPermissionUpdated")
  public void onEntityPermissionUpdated(CatalogEntityPermissionUpdatedEvent event) {
    index.invalidate();
  }

  @Subscriber(
      type = SubscriptionType.BROADCAST,
      name = "ProjectDependencyIndexUpdater#ItemShared")
  public void onItemShared(CatalogItemSharedEvent event) {
    index.invalidate();
  }
}
