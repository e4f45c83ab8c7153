/*
 * Guice wiring for project reviews. The Jdbi repository module creates the review and comment
 * repositories bound to TransactionScope. Each core port is bound to its implementation as a
 * singleton, so one instance of each is shared across requests. The RPC service is added to a map
 * of JSON-RPC services that other modules can also contribute to.
 */
package com.quabevel.team.project.review.di;

import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.tx.TransactionScope;
import com.quabevel.team.project.review.api.ProjectReviewService;
import com.quabevel.team.project.review.core.model.CatalogService;
import com.quabevel.team.project.review.core.model.CollaboratorService;
import com.quabevel.team.project.review.core.model.ProjectReviewActivityLoggingService;
import com.quabevel.team.project.review.core.model.ProjectReviewTrackingService;
import com.quabevel.team.project.review.core.service.CollaboratorServiceImpl;
import com.quabevel.team.project.review.core.service.ProjectReviewActivityLoggingServiceImpl;
import com.quabevel.team.project.review.core.service.ProjectReviewMapper;
import com.quabevel.team.project.review.core.service.ProjectReviewServiceImpl;
import com.quabevel.team.project.review.core.service.ProjectReviewTrackingServiceImpl;
import com.quabevel.team.project.review.infrastructure.catalog.CatalogServiceAdapter;
import com.quabevel.team.project.review.infrastructure.persistence.JdbiProjectReviewCommentService;
import com.quabevel.team.project.review.infrastructure.persistence.JdbiProjectReviewRepository;
import com.quabevel.team.project.review.infrastructure.rpc.ProjectReviewRpcService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.MapBinder;

import java.util.List;

/** Project reviews, served as the JSON-RPC service "project-review". */
public class ProjectReviewModule extends AbstractModule {

    /**
     * Runs once when the injector is built; the bindings are order-independent because Guice
     * resolves them only after all modules are configured.
     */
    @Override
    protected void configure() {
        // the repositories join the transaction of the application service
        install(new JdbiRepositoryModule(TransactionScope.class,
                List.of(JdbiProjectReviewRepository.class, JdbiProjectReviewCommentService.class)));
        // A singleton application service is safe to share only because the repositories it uses
        // are scoped to the transaction rather than held as fixed instances.
        bind(ProjectReviewService.class).to(ProjectReviewServiceImpl.class).in(Scopes.SINGLETON);
        // An untargeted binding: the mapper class is bound to itself, so one shared instance is
        // injected wherever it is needed.
        bind(ProjectReviewMapper.class).in(Scopes.SINGLETON);
        bind(CatalogService.class).to(CatalogServiceAdapter.class).in(Scopes.SINGLETON);
        bind(CollaboratorService.class).to(CollaboratorServiceImpl.class).in(Scopes.SINGLETON);
        bind(ProjectReviewActivityLoggingService.class).to(ProjectReviewActivityLoggingServiceImpl.class).in(Scopes.SINGLETON);
        bind(ProjectReviewTrackingService.class).to(ProjectReviewTrackingServiceImpl.class).in(Scopes.SINGLETON);
        // MapBinder collects entries from every module into one Map of String to
        // AbstractJsonRpcService. A second module using the key "project-review" would make
        // injector creation fail, because duplicates are not permitted.
        MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class)
                .addBinding("project-review").to(ProjectReviewRpcService.class);
    }
}
