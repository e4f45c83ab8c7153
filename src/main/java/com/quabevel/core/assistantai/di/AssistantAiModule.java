/*
 * Builds the Guice wiring for the assistant AI feature: it binds application services, mappers and
 * context providers, and fills sets of prompt middleware, public model services, model clients and
 * content sources, plus a keyed map of RPC services. For each model provider, a qualified
 * singleton Supplier reads the current preferences on every get() and returns the client cached
 * for those preferences, creating it on first use. The cache is shared by every provider supplier
 * in one module instance. Nested modules add repositories, web tools, agent session wiring, the
 * agent database service and two alternative personality setups.
 */
package com.quabevel.core.assistantai.di;

import com.quabevel.core.assistantai.agentv2.api.SessionPermission;
import com.quabevel.core.assistantai.agentv2.api.SessionRepository;
import com.quabevel.core.assistantai.agentv2.di.AssistantAiAgentV2CoreModule;
import com.quabevel.core.assistantai.api.AssistantAiApplicationService;
import com.quabevel.core.assistantai.api.RecordsetAiService;
import com.quabevel.core.assistantai.api.classifier.PromptClassifierService;
import com.quabevel.core.assistantai.api.filter.AssistantAiFilterApplicationService;
import com.quabevel.core.assistantai.api.filter.AssistantAiFilterClientService;
import com.quabevel.core.assistantai.api.history.AgentHistoryApplicationService;
import com.quabevel.core.assistantai.api.history.AssistantAiHistoryApplicationService;
import com.quabevel.core.assistantai.api.query.QueryExtractorService;
import com.quabevel.core.assistantai.core.AgentChatApplicationService;
import com.quabevel.core.assistantai.core.AssistantAiPreferenceService;
import com.quabevel.core.assistantai.core.AssistantAiPreferences;
import com.quabevel.core.assistantai.core.AssistantAiSystemPreferenceContribution;
import com.quabevel.core.assistantai.core.AssistantAiUserPreferenceContribution;
import com.quabevel.core.assistantai.core.ConversationStartApplicationService;
import com.quabevel.core.assistantai.core.DatabaseConnectionClientService;
import com.quabevel.core.assistantai.core.MultiModelAssistantAiApplicationService;
import com.quabevel.core.assistantai.core.PublicAiService;
import com.quabevel.core.assistantai.core.RequestMapper;
import com.quabevel.core.assistantai.core.SearchClientService;
import com.quabevel.core.assistantai.core.agent.AgentDatabaseService;
import com.quabevel.core.assistantai.core.agent.database.DatabasePluginFactory;
import com.quabevel.core.assistantai.core.agent.web.WebAccessPlugin;
import com.quabevel.core.assistantai.core.agent.web.WebFetchTool;
import com.quabevel.core.assistantai.core.agent.web.WebSearchTool;
import com.quabevel.core.assistantai.core.anthropic.Anthropic;
import com.quabevel.core.assistantai.core.anthropic.AnthropicLangChain4jClient;
import com.quabevel.core.assistantai.core.anthropic.AnthropicProvider;
import com.quabevel.core.assistantai.core.anthropic.preference.AnthropicPreferences;
import com.quabevel.core.assistantai.core.azure.AzureOpenAI;
import com.quabevel.core.assistantai.core.azure.AzureOpenAILangchain4jClient;
import com.quabevel.core.assistantai.core.azure.AzureOpenAIPreferences;
import com.quabevel.core.assistantai.core.azure.AzureOpenAIProvider;
import com.quabevel.core.assistantai.core.bedrock.Bedrock;
import com.quabevel.core.assistantai.core.bedrock.BedrockLangChain4jClient;
import com.quabevel.core.assistantai.core.bedrock.BedrockPreferences;
import com.quabevel.core.assistantai.core.bedrock.BedrockProvider;
import com.quabevel.core.assistantai.core.classifier.RuleBasedPromptClassifierService;
import com.quabevel.core.assistantai.core.context.DbContextService;
import com.quabevel.core.assistantai.core.context.provider.ConnectionCategoryContextProvider;
import com.quabevel.core.assistantai.core.context.provider.ConnectionContextSupplier;
import com.quabevel.core.assistantai.core.context.provider.PlatformContextProvider;
import com.quabevel.core.assistantai.core.filter.AssistantAiFilterApplicationServiceImpl;
import com.quabevel.core.assistantai.core.filter.AssistantAiFilterClientServiceImpl;
import com.quabevel.core.assistantai.core.filter.AssistantAiFilterMapper;
import com.quabevel.core.assistantai.core.gemini.Gemini;
import com.quabevel.core.assistantai.core.gemini.GeminiLangChain4jClient;
import com.quabevel.core.assistantai.core.gemini.GeminiProvider;
import com.quabevel.core.assistantai.core.gemini.preference.GeminiPreferences;
import com.quabevel.core.assistantai.core.history.AgenticHistoryApplicationService;
import com.quabevel.core.assistantai.core.history.AiHistoryMapper;
import com.quabevel.core.assistantai.core.langchain.AbstractLangChainClient;
import com.quabevel.core.assistantai.core.llm.model.ApplicationInstructions;
import com.quabevel.core.assistantai.core.llm.model.claude.ClaudePrompter;
import com.quabevel.core.assistantai.core.model.WebFetch;
import com.quabevel.core.assistantai.core.model.WebSearch;
import com.quabevel.core.assistantai.core.model.tool.ToolManager;
import com.quabevel.core.assistantai.core.ollama.Ollama;
import com.quabevel.core.assistantai.core.ollama.OllamaCapabilityCache;
import com.quabevel.core.assistantai.core.ollama.OllamaCapabilityDetector;
import com.quabevel.core.assistantai.core.ollama.OllamaLangChain4jClient;
import com.quabevel.core.assistantai.core.ollama.OllamaProvider;
import com.quabevel.core.assistantai.core.ollama.preference.OllamaPreferences;
import com.quabevel.core.assistantai.core.openai.OpenAI;
import com.quabevel.core.assistantai.core.openai.OpenAILangChain4JClient;
import com.quabevel.core.assistantai.core.openai.OpenAIProvider;
import com.quabevel.core.assistantai.core.openai.preference.OpenAIPreferences;
import com.quabevel.core.assistantai.core.persona.PersonalityFactory;
import com.quabevel.core.assistantai.core.persona.ProPersonalityFactory;
import com.quabevel.core.assistantai.core.persona.TeamPersonalityFactory;
import com.quabevel.core.assistantai.core.prompts.AssistantInstructions;
import com.quabevel.core.assistantai.core.prompts.CatalogResourcesPrompt;
import com.quabevel.core.assistantai.core.prompts.ContextMiddleware;
import com.quabevel.core.assistantai.core.prompts.ContextResourcePrompt;
import com.quabevel.core.assistantai.core.prompts.FormatPrompt;
import com.quabevel.core.assistantai.core.prompts.InlineChatContextProcessor;
import com.quabevel.core.assistantai.core.prompts.InlineChatPrompt;
import com.quabevel.core.assistantai.core.prompts.PlatformMetadataPrompt;
import com.quabevel.core.assistantai.core.prompts.ToolPrompt;
import com.quabevel.core.assistantai.core.prompts.UserCustomPrompt;
import com.quabevel.core.assistantai.core.query.QueryExtractorServiceImpl;
import com.quabevel.core.assistantai.core.rag.ContentSource;
import com.quabevel.core.assistantai.core.rag.RagServiceImpl;
import com.quabevel.core.assistantai.core.rag.SmartContentRetriever;
import com.quabevel.core.assistantai.core.rag.api.RagService;
import com.quabevel.core.assistantai.core.recordset.Langchain4jRecordsetAiService;
import com.quabevel.core.assistantai.core.recordset.RecordSchemaJsonSchemaMapper;
import com.quabevel.core.assistantai.core.session.ClientMetadataView;
import com.quabevel.core.assistantai.core.session.ClientToolView;
import com.quabevel.core.assistantai.core.session.GuideClientMetadataView;
import com.quabevel.core.assistantai.core.session.NoopClientMetadataView;
import com.quabevel.core.assistantai.core.tracking.AssistantAiTrackingService;
import com.quabevel.core.assistantai.core.vertex.GoogleCredentialsProviderService;
import com.quabevel.core.assistantai.core.vertex.GoogleCredentialsProviderServiceImpl;
import com.quabevel.core.assistantai.core.vertex.Vertex;
import com.quabevel.core.assistantai.core.vertex.VertexAIClient;
import com.quabevel.core.assistantai.core.vertex.model.claude.ClaudeClient;
import com.quabevel.core.assistantai.core.vertex.model.gemini.GeminiClient;
import com.quabevel.core.assistantai.infrastructure.events.ChatUserDataRemovalEventHandler;
import com.quabevel.core.assistantai.infrastructure.llm.AnthropicStreamingModelProvider;
import com.quabevel.core.assistantai.infrastructure.llm.BedrockStreamingModelProvider;
import com.quabevel.core.assistantai.infrastructure.persistence.JdbiAssistantAiFilterRepository;
import com.quabevel.core.assistantai.infrastructure.rendering.AnalyticalBlockFormatterAdapter;
import com.quabevel.core.assistantai.infrastructure.resource.AssistantAiDispatcherResource;
import com.quabevel.core.assistantai.infrastructure.rpc.service.AssistantAiHistoryRpcService;
import com.quabevel.core.assistantai.infrastructure.rpc.service.AssistantAiRpcService;
import com.quabevel.core.assistantai.infrastructure.service.BraveSearch;
import com.quabevel.core.assistantai.infrastructure.service.DatabaseConnectionClientServiceImpl;
import com.quabevel.core.assistantai.infrastructure.service.DocumentationSearch;
import com.quabevel.core.assistantai.infrastructure.service.PlatformAgentDatabaseService;
import com.quabevel.core.assistantai.infrastructure.service.PreferencesServiceClientImpl;
import com.quabevel.core.assistantai.infrastructure.service.search.SearchClientServiceImpl;
import com.quabevel.core.assistantai.infrastructure.session.JdbiAgentSessionRepository;
import com.quabevel.core.assistantai.infrastructure.session.JdbiAgentSessionTransactionRepository;
import com.quabevel.core.assistantai.infrastructure.socket.AssistantAiSessionEventHandler;
import com.quabevel.core.assistantai.infrastructure.socket.DbContextErrorHandler;
import com.quabevel.pro.common.resources.AutoDiscoveryResource;
import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.quabevel.pro.preference.api.PreferenceContribution;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.tx.TransactionScope;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.team.semantic.api.AnalyticalBlockFormatter;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import java.time.Clock;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.mapstruct.factory.Mappers;

/**
 * Besides the client cache, the only state is the two search settings passed to the constructor,
 * so a module instance must be built with them before the injector is created.
 */
public class AssistantAiModule extends AbstractModule {
    // One client per distinct set of preferences; a preference change yields a new client.
    private final ConcurrentHashMap<AssistantAiPreferences, AbstractLangChainClient> llmClientCache = new ConcurrentHashMap<>();

    /**
     * Secret handed unchanged to BraveSearch in provideWebSearch; it is read nowhere else in this
     * module.
     */
    private final String braveSearchSubscriptionToken;
    /**
     * Handed unchanged to BraveSearch as its first constructor argument; its unit and meaning are
     * decided there.
     */
    private final int braveSearchRateLimit;

    /**
     * The argument order here, token then rate limit, is the reverse of the BraveSearch
     * constructor order used in provideWebSearch, so check both when adding or moving parameters.
     */
    public AssistantAiModule(String braveSearchSubscriptionToken,
                             int braveSearchRateLimit
    ) {
        this.braveSearchSubscriptionToken = braveSearchSubscriptionToken;
        this.braveSearchRateLimit = braveSearchRateLimit;
    }

    @Override
    protected void configure() {
        // Every injection of AssistantAiApplicationService gets one shared
        // MultiModelAssistantAiApplicationService built by Guice.
        bind(AssistantAiApplicationService.class).to(MultiModelAssistantAiApplicationService.class).in(Scopes.SINGLETON);
        // MapStruct's Mappers.getMapper loads the generated implementation of the mapper
        // interface, and toInstance makes Guice hand out that one object everywhere instead of
        // constructing it.
        bind(RequestMapper.class).toInstance(Mappers.getMapper(RequestMapper.class));
        bind(AiHistoryMapper.class).toInstance(Mappers.getMapper(AiHistoryMapper.class));
        bind(QueryExtractorService.class).to(QueryExtractorServiceImpl.class).in(Scopes.SINGLETON);
        bind(RagService.class).to(RagServiceImpl.class).in(Scopes.SINGLETON);
        // Untargeted binding: Guice builds the concrete class itself through its injectable
        // constructor, and the scope makes that instance shared.
        bind(AssistantAiTrackingService.class).in(Scopes.SINGLETON);
        bind(AssistantAiPreferenceService.class).to(PreferencesServiceClientImpl.class).in(Scopes.SINGLETON);
        bind(DbContextService.class).in(Scopes.SINGLETON);
        bind(PromptClassifierService.class).to(RuleBasedPromptClassifierService.class).in(Scopes.SINGLETON);
        bind(DbContextErrorHandler.class).in(Scopes.SINGLETON);
        bind(ApplicationInstructions.class).in(Scopes.SINGLETON);
        bind(InlineChatContextProcessor.class).in(Scopes.SINGLETON);

        // Guice iterates a Multibinder set in binding order, so any consumer walking
        // Set<ContextMiddleware> sees InlineChatPrompt first and FormatPrompt last; moving these
        // lines changes that order. Other modules may add more middleware to the same set.
        Multibinder<ContextMiddleware> promptMultibinder = Multibinder.newSetBinder(binder(), ContextMiddleware.class);
        promptMultibinder.addBinding().to(InlineChatPrompt.class).in(Scopes.SINGLETON);
        promptMultibinder.addBinding().to(UserCustomPrompt.class).in(Scopes.SINGLETON);
        promptMultibinder.addBinding().to(PlatformMetadataPrompt.class).in(Scopes.SINGLETON);
        promptMultibinder.addBinding().to(CatalogResourcesPrompt.class).in(Scopes.SINGLETON);
        promptMultibinder.addBinding().to(ContextResourcePrompt.class).in(Scopes.SINGLETON);
        promptMultibinder.addBinding().to(ToolPrompt.class).in(Scopes.SINGLETON);
        promptMultibinder.addBinding().to(FormatPrompt.class).in(Scopes.SINGLETON);
        bind(AssistantInstructions.class).in(Scopes.SINGLETON);

        bind(ClaudePrompter.class).in(Scopes.SINGLETON);
        bind(OllamaCapabilityDetector.class).in(Scopes.SINGLETON);
        bind(OllamaCapabilityCache.class).in(Scopes.SINGLETON);

        // Each provider service is a singleton element of Set<PublicAiService>, so adding a
        // provider means one more addBinding line here. Binding the same class twice in one set
        // makes Guice report a duplicate element.
        Multibinder<PublicAiService> publicGenerativeAiServiceMultibinder = Multibinder.newSetBinder(binder(), PublicAiService.class);
        publicGenerativeAiServiceMultibinder.addBinding().to(OpenAI.class).in(Scopes.SINGLETON);
        publicGenerativeAiServiceMultibinder.addBinding().to(Anthropic.class).in(Scopes.SINGLETON);
        publicGenerativeAiServiceMultibinder.addBinding().to(Gemini.class).in(Scopes.SINGLETON);
        publicGenerativeAiServiceMultibinder.addBinding().to(Bedrock.class).in(Scopes.SINGLETON);
        publicGenerativeAiServiceMultibinder.addBinding().to(AzureOpenAI.class).in(Scopes.SINGLETON);
        publicGenerativeAiServiceMultibinder.addBinding().to(Vertex.class).in(Scopes.SINGLETON);
        publicGenerativeAiServiceMultibinder.addBinding().to(Ollama.class).in(Scopes.SINGLETON);

        // GeminiClient and ClaudeClient are collected into Set<VertexAIClient>, each as a single
        // shared instance.
        Multibinder<VertexAIClient> vertexClientMultibinder = Multibinder.newSetBinder(binder(), VertexAIClient.class);
        vertexClientMultibinder.addBinding().to(GeminiClient.class).in(Scopes.SINGLETON);
        vertexClientMultibinder.addBinding().to(ClaudeClient.class).in(Scopes.SINGLETON);

        // AssistantAiDispatcherResource joins whatever other AutoDiscoveryResource entries other
        // modules contribute to the same set.
        Multibinder<AutoDiscoveryResource> uriBinder = Multibinder.newSetBinder(binder(), AutoDiscoveryResource.class);
        uriBinder.addBinding().to(AssistantAiDispatcherResource.class).in(Scopes.SINGLETON);

        // These two contributions have no scope, so Guice builds new instances of them each time
        // the set is injected.
        Multibinder<PreferenceContribution> preferenceContributionMultibinder =
                Multibinder.newSetBinder(binder(), PreferenceContribution.class);
        preferenceContributionMultibinder.addBinding().to(AssistantAiUserPreferenceContribution.class);
        preferenceContributionMultibinder.addBinding().to(AssistantAiSystemPreferenceContribution.class);

        bind(GoogleCredentialsProviderService.class).to(GoogleCredentialsProviderServiceImpl.class).in(Scopes.SINGLETON);

        // Anything injecting Clock gets the system clock in UTC. Because Clock is bound here, no
        // other module in the same injector may bind it too, or injector creation fails.
        bind(Clock.class).toInstance(Clock.systemUTC());
        // Brings in the repository and session bindings from RepositoriesModule below; the filter
        // services bound next live in the same injector.
        install(new RepositoriesModule());
        bind(AssistantAiFilterApplicationService.class)
                .to(AssistantAiFilterApplicationServiceImpl.class)
                .in(Scopes.SINGLETON);
        bind(AssistantAiFilterClientService.class).to(AssistantAiFilterClientServiceImpl.class).in(Scopes.SINGLETON);
        bind(DatabaseConnectionClientService.class).to(DatabaseConnectionClientServiceImpl.class).in(Scopes.SINGLETON);
        bind(SearchClientService.class).to(SearchClientServiceImpl.class).in(Scopes.SINGLETON);
        bind(AssistantAiFilterMapper.class).toInstance(Mappers.getMapper(AssistantAiFilterMapper.class));
        bind(ConnectionCategoryContextProvider.class).in(Scopes.SINGLETON);
        bind(ConnectionContextSupplier.class).in(Scopes.SINGLETON);
        bind(PlatformContextProvider.class).in(Scopes.SINGLETON);
        // ContentSource.NOOP is always added, so the Set<ContentSource> handed to every
        // SmartContentRetriever below is never empty even when no other module contributes a
        // source.
        Multibinder<ContentSource> contentSourceMultibinder = Multibinder.newSetBinder(binder(), ContentSource.class);
        contentSourceMultibinder.addBinding().toInstance(ContentSource.NOOP);
        bind(AssistantAiHistoryApplicationService.class)
                .to(AgenticHistoryApplicationService.class)
                .in(Scopes.SINGLETON);
        // This linked binding has no scope of its own, so it resolves through the singleton
        // binding above: both history interfaces get the same AgenticHistoryApplicationService
        // instance.
        bind(AgentHistoryApplicationService.class).to(AssistantAiHistoryApplicationService.class);
        bind(DocumentationSearch.class).in(Scopes.SINGLETON);
        // Installs the web tool bindings from the nested AssistantAiToolsModule.
        install(new AssistantAiToolsModule());

        install(new LangChain4JProvidersModule());
        // Each key is the name under which an RPC service is registered in Map<String,
        // AbstractJsonRpcService>. Guice rejects two bindings for the same key at injector
        // creation, so keys must stay unique across all modules adding to this map.
        MapBinder<String, AbstractJsonRpcService> rpcServices =
                MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class);
        rpcServices.addBinding("assistant-ai").to(AssistantAiRpcService.class).in(Scopes.SINGLETON);
        rpcServices.addBinding("assistant-ai-history").to(AssistantAiHistoryRpcService.class).in(Scopes.SINGLETON);
        bind(RecordSchemaJsonSchemaMapper.class).in(Scopes.SINGLETON);
        bind(RecordsetAiService.class).to(Langchain4jRecordsetAiService.class).in(Scopes.SINGLETON);
    }

    /**
     * Binds the web search tool, web fetch tool and web access plugin as singletons; it is
     * installed from configure() above.
     */
    public static class AssistantAiToolsModule extends AbstractModule {
        @Override
        protected void configure() {
            bind(WebSearchTool.class).in(Scopes.SINGLETON);
            bind(WebFetchTool.class).in(Scopes.SINGLETON);
            bind(WebAccessPlugin.class).in(Scopes.SINGLETON);
        }
    }

    /**
     * One executor shared by everything that injects a plain ExecutorService. With a single worker
     * thread, submitted tasks run one at a time in submission order.
     */
    @Provides
    @Singleton
    public ExecutorService provideExecutorService() {
        return Executors.newSingleThreadExecutor();
    }

    /**
     * WebFetch.http() is called once and the result reused for every injection.
     */
    @Provides
    @Singleton
    public WebFetch provideWebFetch() {
        return WebFetch.http();
    }

    /**
     * Built once, so the user id is not captured here: userClientService::existingCurrentUserId is
     * passed as a method reference and is evaluated whenever BraveSearch invokes it, giving the
     * user current at that moment.
     */
    @Provides
    @Singleton
    public WebSearch provideWebSearch(UserClientService userClientService) {
        return new BraveSearch(
                braveSearchRateLimit,
                braveSearchSubscriptionToken,
                userClientService::existingCurrentUserId
        );
    }

    @Provides
    @Singleton
    @AnthropicProvider
    public Supplier<AbstractLangChainClient<AnthropicPreferences>> provideAnthropicClient(
            final AssistantAiPreferenceService preferenceService,
            final ToolManager toolManager,
            final Set<ContentSource> contentSources,
            final UserClientService userClientService,
            final AnthropicStreamingModelProvider streamingModelProvider
    ) {
        // Reading preferences inside get() means a changed preference takes effect on the next
        // call without rebuilding the injector.
        return () -> {
            AnthropicPreferences preferences = AnthropicPreferences.fromPreferences(preferenceService);
            // Clients are reused by equal preferences. Example: prefs A give a new client on the
            // first call, and later calls with A return that same client. A change to B builds a
            // second client, and switching back to A returns the first one. Nothing in this module
            // removes entries. The creating lambda runs only on a miss, and ConcurrentHashMap runs
            // it atomically, so it must not read or write llmClientCache.
            return llmClientCache.computeIfAbsent(preferences,
                    p -> new AnthropicLangChain4jClient(
                            preferences,
                            toolManager,
                            new SmartContentRetriever(contentSources, preferences.ragConfig()),
                            userClientService,
                            streamingModelProvider::create
                    )
            );
        };
    }

    @Provides
    @Singleton
    @OpenAIProvider
    public Supplier<AbstractLangChainClient<OpenAIPreferences>> provideOpenAIAssistant(
            final AssistantAiPreferenceService preferenceService,
            final ToolManager toolManager,
            final Set<ContentSource> contentSources,
            final UserClientService userClientService
    ) {
        return () -> {
            OpenAIPreferences preferences = OpenAIPreferences.fromPreferences(preferenceService);
            // Keyed by OpenAIPreferences in the same map as every other provider, so a hit depends
            // only on equals and hashCode of the preferences object.
            return llmClientCache.computeIfAbsent(preferences,
                    p -> new OpenAILangChain4JClient(
                            preferences,
                            toolManager,
                            new SmartContentRetriever(contentSources, preferences.ragConfig()),
                            userClientService
                    )
            );
        };
    }

    /**
     * Gemini variant of the pattern: preferences are re-read on each get(), and one client is kept
     * per distinct GeminiPreferences value.
     */
    @Provides
    @Singleton
    @GeminiProvider
    public Supplier<AbstractLangChainClient<GeminiPreferences>> provideGeminiAssistant(
            final AssistantAiPreferenceService preferenceService,
            final ToolManager toolManager,
            final Set<ContentSource> contentSources,
            final UserClientService userClientService
    ) {
        return () -> {
            GeminiPreferences preferences = GeminiPreferences.fromPreferences(preferenceService);
            return llmClientCache.computeIfAbsent(preferences,
                    p -> new GeminiLangChain4jClient(
                            preferences,
                            toolManager,
                            new SmartContentRetriever(contentSources, preferences.ragConfig()),
                            userClientService
                    )
            );
        };
    }

    @Provides
    @Singleton
    @AzureOpenAIProvider
    public Supplier<AbstractLangChainClient<AzureOpenAIPreferences>> provideAzureOpenAIAssistant(
            final AssistantAiPreferenceService preferenceService,
            final ToolManager toolManager,
            final Set<ContentSource> contentSources,
            final UserClientService userClientService
    ) {
        return () -> {
            AzureOpenAIPreferences preferences = AzureOpenAIPreferences.fromPreferences(preferenceService);
            return llmClientCache.computeIfAbsent(preferences,
                    p -> new AzureOpenAILangchain4jClient(
                            preferences,
                            toolManager,
                            new SmartContentRetriever(contentSources, preferences.ragConfig()),
                            userClientService
                    ));
        };
    }

    /**
     * Unlike the other suppliers, this one reads BedrockPreferences from the platform
     * PreferenceService, not from AssistantAiPreferenceService, so Bedrock settings come from that
     * service. It also passes a streaming model factory, as the Anthropic supplier does.
     */
    @Provides
    @Singleton
    @BedrockProvider
    public Supplier<AbstractLangChainClient<BedrockPreferences>> provideBedrockAssistant(
            final PreferenceService preferenceService,
            final ToolManager toolManager,
            final Set<ContentSource> contentSources,
            final UserClientService userClientService,
            final BedrockStreamingModelProvider streamingModelProvider
    ) {
        return () -> {
            BedrockPreferences preferences = BedrockPreferences.fromPreferences(preferenceService);
            return llmClientCache.computeIfAbsent(preferences,
                    p -> new BedrockLangChain4jClient(
                            preferences,
                            toolManager,
                            new SmartContentRetriever(contentSources, preferences.ragConfig()),
                            userClientService,
                            streamingModelProvider::create
                    )
            );
        };
    }

    /**
     * OllamaCapabilityDetector and OllamaCapabilityCache are singletons, so every Ollama client
     * created after a preference change shares the same detector and cache as earlier clients.
     */
    @Provides
    @Singleton
    @OllamaProvider
    public Supplier<AbstractLangChainClient<OllamaPreferences>> provideOllamaAssistant(
            final AssistantAiPreferenceService preferenceService,
            final ToolManager toolManager,
            final Set<ContentSource> contentSources,
            final OllamaCapabilityDetector capabilityDetector,
            final OllamaCapabilityCache capabilityCache,
            final UserClientService userClientService
    ) {
        return () -> {
            OllamaPreferences preferences = OllamaPreferences.fromPreferences(preferenceService);
            return llmClientCache.computeIfAbsent(preferences,
                    p -> new OllamaLangChain4jClient(
                            preferences,
                            toolManager,
                            new SmartContentRetriever(contentSources, preferences.ragConfig()),
                            capabilityDetector,
                            capabilityCache,
                            userClientService
                    )
            );
        };
    }

    /**
     * Installed from configure() above. The list passed to JdbiRepositoryModule names the Jdbi
     * repository classes registered under TransactionScope.
     */
    public static class RepositoriesModule extends AbstractModule {
        @Override
        protected void configure() {
            install(new JdbiRepositoryModule(TransactionScope.class, List.of(
                    JdbiAssistantAiFilterRepository.class,
                    JdbiAgentSessionRepository.class
            )));
            // SessionRepository and SessionPermission are unscoped links to this singleton, so
            // both interfaces share one JdbiAgentSessionTransactionRepository instance.
            bind(JdbiAgentSessionTransactionRepository.class).in(Scopes.SINGLETON);
            bind(SessionRepository.class).to(JdbiAgentSessionTransactionRepository.class);
            bind(SessionPermission.class).to(JdbiAgentSessionTransactionRepository.class);
        }
    }

    /**
     * configure() above does not install this module, so agent chat and session bindings exist
     * only when the injector is also built with it. It pulls in AgentDatabaseModule itself, so
     * that module should not be installed a second time alongside it.
     */
    public static class AgentV2BindingModule extends AbstractModule {
        @Override
        protected void configure() {
            install(new AssistantAiAgentV2CoreModule());
            // An eager singleton is built when the injector is created, even if nothing injects
            // it, so startup fails early if its dependencies cannot be met.
            bind(AgentChatApplicationService.class).asEagerSingleton();
            bind(ConversationStartApplicationService.class).in(Scopes.SINGLETON);
            bind(ClientToolView.class).in(Scopes.SINGLETON);
            // The two event handlers are also eager, so they exist from injector creation rather
            // than waiting for first injection.
            bind(AssistantAiSessionEventHandler.class).asEagerSingleton();
            bind(ChatUserDataRemovalEventHandler.class).asEagerSingleton();
            install(new AgentDatabaseModule());
        }
    }

    /**
     * Binds PersonalityFactory and ClientMetadataView, the same two keys as TeamPersonalityModule.
     * Installing both modules in one injector causes a duplicate binding error, so only one may be
     * used. Here the client metadata view is NoopClientMetadataView.
     */
    public static class ProPersonalityModule extends AbstractModule {
        @Override
        protected void configure() {
            bind(PersonalityFactory.class).to(ProPersonalityFactory.class).in(Scopes.SINGLETON);
            bind(ClientMetadataView.class).to(NoopClientMetadataView.class).in(Scopes.SINGLETON);
        }
    }

    /**
     * Alternative to ProPersonalityModule for the same two keys, using GuideClientMetadataView. It
     * also binds AnalyticalBlockFormatter, which the other variant leaves unbound.
     */
    public static class TeamPersonalityModule extends AbstractModule {
        @Override
        protected void configure() {
            bind(PersonalityFactory.class).to(TeamPersonalityFactory.class).in(Scopes.SINGLETON);
            bind(ClientMetadataView.class).to(GuideClientMetadataView.class).in(Scopes.SINGLETON);
            bind(AnalyticalBlockFormatter.class).to(AnalyticalBlockFormatterAdapter.class).in(Scopes.SINGLETON);
        }
    }

    /**
     * AgentDatabaseService is an unscoped link to the singleton PlatformAgentDatabaseService, so
     * both types resolve to one instance. DatabasePluginFactory is shared as well.
     */
    public static class AgentDatabaseModule extends AbstractModule {
        @Override
        protected void configure() {
            bind(PlatformAgentDatabaseService.class).in(Scopes.SINGLETON);
            bind(AgentDatabaseService.class).to(PlatformAgentDatabaseService.class);
            bind(DatabasePluginFactory.class).in(Scopes.SINGLETON);
        }
    }
}
