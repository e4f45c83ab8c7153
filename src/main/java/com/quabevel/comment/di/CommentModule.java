/*
 * Wires the comment feature into Guice: the Jdbi repository, the application service,
 * command-channel notifications, the catalog permission provider and the JSON-RPC endpoint.
 */
package com.quabevel.comment.di;

import com.quabevel.comment.api.CommentApplicationService;
import com.quabevel.comment.core.application.CommentApplicationServiceImpl;
import com.quabevel.comment.core.application.CommentPermissionProvider;
import com.quabevel.comment.core.domain.CommentNotificationService;
import com.quabevel.comment.infrastructure.catalog.CatalogCommentPermissionProvider;
import com.quabevel.comment.infrastructure.notification.CommandChannelCommentNotificationService;
import com.quabevel.comment.infrastructure.persistence.JdbiCommentRepository;
import com.quabevel.comment.infrastructure.rpc.service.CommentService;
import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.tx.TransactionScope;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import java.util.List;

/** Comments on catalog assets, served as the JSON-RPC service "comment". */
public class CommentModule extends AbstractModule {

    @Override
    protected void configure() {
        // The repository joins the transaction of the application service.
        install(new JdbiRepositoryModule(TransactionScope.class, List.of(JdbiCommentRepository.class)));
        // One shared application service instance serves the whole injector.
        bind(CommentApplicationService.class).to(CommentApplicationServiceImpl.class).in(Scopes.SINGLETON);
        bind(CommentNotificationService.class).to(CommandChannelCommentNotificationService.class).in(Scopes.SINGLETON);
        // Further comment types plug in by adding bindings to this set. CommentPermissionChecker
        // receives the whole set and indexes it by type.
        Multibinder.newSetBinder(binder(), CommentPermissionProvider.class)
                .addBinding().to(CatalogCommentPermissionProvider.class).in(Scopes.SINGLETON);

        // The bound class is the RPC-layer CommentService, not the core class of the same name.
        // Clients reach it under the key "comment".
        MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class)
                .addBinding("comment").to(CommentService.class);
    }
}
