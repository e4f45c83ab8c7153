/*
 * Wires the agent core into Guice. `configure` binds the agent interfaces to their implementations
 * as singletons, and it declares an open set of suggestion contributions. The provider method
 * supplies the per-iteration guard factories. Because `AgenticAIAssistant` is linked to
 * `AgentSessionService`, and that class is an eager singleton, injecting either type yields the
 * same instance. The guard factory list is built once and held as a singleton, but each `create`
 * call on its only factory returns a new guard.
 */
package com.quabevel.core.assistantai.agentv2.di;

import com.quabevel.core.assistantai.agentv2.api.AgenticAIAssistant;
import com.quabevel.core.assistantai.agentv2.api.CodePlugin;
import com.quabevel.core.assistantai.agentv2.api.EmptyStateSuggestionContribution;
import com.quabevel.core.assistantai.agentv2.api.MermaidPlugin;
import com.quabevel.core.assistantai.agentv2.api.PermissionGuard;
import com.quabevel.core.assistantai.agentv2.api.PermissionGuardFactory;
import com.quabevel.core.assistantai.agentv2.core.code.LuaCodePlugin;
import com.quabevel.core.assistantai.agentv2.core.permission.DoomLoopGuard;
import com.quabevel.core.assistantai.agentv2.core.plugin.SkillMermaidPlugin;
import com.quabevel.core.assistantai.agentv2.core.session.AgentSessionService;
import com.quabevel.core.assistantai.agentv2.core.session.SessionRunCoordinator;
import com.quabevel.core.assistantai.agentv2.core.suggestion.ConversationSuggestions;
import com.quabevel.core.assistantai.agentv2.core.tracking.AgentV2TrackingService;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import java.util.List;

/**
 * DI wiring for the Assistant AI agentV2 core.
 *
 * <p>This module:
 *
 * <ul>
 *   <li>Binds {@link AgentSessionService} as the canonical {@link AgenticAIAssistant}.
 *   <li>Provides the built-in per-iteration {@link PermissionGuardFactory} list.
 * </ul>
 */
public class AssistantAiAgentV2CoreModule extends AbstractModule {

  @Override
  protected void configure() {
    // Declaring the multibinder here makes `Set<EmptyStateSuggestionContribution>` injectable even
    // when no module adds an entry, in which case the set is empty.
    Multibinder.newSetBinder(binder(), EmptyStateSuggestionContribution.class);
    bind(ConversationSuggestions.class).in(Scopes.SINGLETON);
    bind(AgenticAIAssistant.class).to(AgentSessionService.class);

    // Eager singletons are built when the injector is created rather than on first use, so a
    // failure while constructing them shows up at startup.
    bind(AgentSessionService.class).asEagerSingleton();
    bind(SessionRunCoordinator.class).asEagerSingleton();
    bind(AgentV2TrackingService.class).in(Singleton.class);

    bind(CodePlugin.class).to(LuaCodePlugin.class).in(Scopes.SINGLETON);
    bind(MermaidPlugin.class).to(SkillMermaidPlugin.class).in(Scopes.SINGLETON);
  }

  @Provides
  @Singleton
  List<PermissionGuardFactory> providePermissionGuardFactories() {
    // `List.of` gives an immutable list with exactly one factory, so the caller cannot add guard
    // factories to it.
    return List.of(new BuiltInIterationPermissionGuardFactory());
  }

  /**
   * Declares the guard factory as iteration-scoped and makes guards from it on demand.
   */
  private static class BuiltInIterationPermissionGuardFactory implements PermissionGuardFactory {

    @Override
    public Scope scope() {
      return Scope.ITERATION;
    }

    @Override
    public PermissionGuard create() {
      // A new guard is returned on every call, so no guard instance is shared between the guards
      // this factory creates.
      return new DoomLoopGuard();
    }
  }
}
