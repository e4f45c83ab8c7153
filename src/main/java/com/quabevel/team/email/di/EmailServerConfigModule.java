/*
 * Wires the email server configuration feature into Guice as a private module, so its internal
 * bindings stay hidden and only the application service and the sender are visible to the rest of
 * the injector. It installs the Jdbi repository binding, binds the MapStruct mapper instance,
 * binds services and the Apache mail client as singletons, and creates the usage tracker eagerly.
 */
package com.quabevel.team.email.di;

import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.quabevel.pro.tx.TransactionScope;
import com.quabevel.team.email.api.config.EmailServerConfigApplicationService;
import com.quabevel.team.email.api.sender.EmailSender;
import com.quabevel.team.email.core.EmailClient;
import com.quabevel.team.email.core.config.application.EmailServerConfigApplicationServiceImpl;
import com.quabevel.team.email.core.config.application.EmailServerConfigMapper;
import com.quabevel.team.email.core.sender.EmailSenderImpl;
import com.quabevel.team.email.infrastructure.event.EmailServerConfigUsageTracker;
import com.quabevel.team.email.infrastructure.mail.ApacheEmailClient;
import com.quabevel.team.email.infrastructure.persistence.JdbiEmailServerConfigRepository;
import com.google.inject.AbstractModule;
import com.google.inject.PrivateModule;
import com.google.inject.Scopes;

import java.util.List;

import org.mapstruct.factory.Mappers;

public class EmailServerConfigModule extends PrivateModule {

  /**
   * Kept as a separate public module so the repository binding can be installed on its own,
   * outside this private module.
   */
  public static class RepositoryModule extends AbstractModule {

    @Override
    protected void configure() {
      install(new JdbiRepositoryModule(TransactionScope.class, List.of(JdbiEmailServerConfigRepository.class)));
    }
  }

  @Override
  protected void configure() {
    install(new RepositoryModule());

    // MapStruct mappers are plain generated classes, so the instance is fetched from the factory
    // instead of being built by Guice.
    bind(EmailServerConfigMapper.class).toInstance(Mappers.getMapper(EmailServerConfigMapper.class));
    bind(EmailServerConfigApplicationService.class).to(EmailServerConfigApplicationServiceImpl.class)
        .in(Scopes.SINGLETON);
    bind(EmailSender.class).to(EmailSenderImpl.class).in(Scopes.SINGLETON);

    bind(EmailClient.class).to(ApacheEmailClient.class).in(Scopes.SINGLETON);

    // Nothing injects the tracker, so an eager singleton is the only way it gets instantiated, at
    // injector creation.
    bind(EmailServerConfigUsageTracker.class).asEagerSingleton();

    // Every binding not exposed here, such as the client and mapper, stays private to this module.
    expose(EmailServerConfigApplicationService.class);
    expose(EmailSender.class);
  }
}
