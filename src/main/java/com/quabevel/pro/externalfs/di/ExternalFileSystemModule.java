/*
 * Guice module that wires the external file system layer. It registers one singleton per selected
 * file-system type into a set multibinding and binds the manager that receives that set. It also
 * shares singleton client factories and authentication services, and wraps annotated file-system
 * methods with an error-handling interceptor. The static type-to-class table fixes which
 * implementation each type gets and the order its bindings are added. The constructor settles the
 * emulator config and supported types before configure() reads them.
 */
package com.quabevel.pro.externalfs.di;

import com.quabevel.pro.cloudproviderauth.api.OAuthCodeConsumer;
import com.quabevel.pro.cloudproviderauth.api.UserAccountTokenService;
import com.quabevel.pro.externalfs.api.ExternalFileSystemManager;
import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.config.ObjectStoreEmulatorConfig;
import com.quabevel.pro.externalfs.core.azureblob.AzureBlobFileSystem;
import com.quabevel.pro.externalfs.core.azureblob.BlobClientProvider;
import com.quabevel.pro.externalfs.core.exception.ExternalFileSystemErrorHandler;
import com.quabevel.pro.externalfs.core.exception.HandleExternalFileSystemException;
import com.quabevel.pro.externalfs.core.gcs.GCSErrorHandler;
import com.quabevel.pro.externalfs.core.gcs.GoogleCloudStorageFileSystem;
import com.quabevel.pro.externalfs.core.gcs.authentication.ClientAuthenticationStrategy;
import com.quabevel.pro.externalfs.core.gcs.authentication.GoogleCloudAuthenticationService;
import com.quabevel.pro.externalfs.core.gcs.authentication.ServiceAccountAuthenticationStrategy;
import com.quabevel.pro.externalfs.core.gcs.service.GCSAccountServiceFactory;
import com.quabevel.pro.externalfs.core.gcs.service.GCSServiceAccountService;
import com.quabevel.pro.externalfs.core.gcs.service.GCSStoragePropertiesService;
import com.quabevel.pro.externalfs.core.gcs.service.GCSUserAccountService;
import com.quabevel.pro.externalfs.core.mappers.ExternalFileSystemMapper;
import com.quabevel.pro.externalfs.core.mappers.ExternalFsOptionsRepresentationMapper;
import com.quabevel.pro.externalfs.core.s3.AWSS3FileSystem;
import com.quabevel.pro.externalfs.core.s3.S3ClientFactory;
import com.quabevel.pro.externalfs.core.s3.S3ErrorHandler;
import com.quabevel.pro.externalfs.core.s3.foundry.FoundryAccessTokens;
import com.quabevel.pro.externalfs.core.s3.foundry.FoundryAuthorization;
import com.quabevel.pro.externalfs.core.s3.foundry.FoundryFileSystem;
import com.quabevel.pro.externalfs.core.s3.foundry.FoundryOAuthCodeConsumer;
import com.quabevel.pro.externalfs.core.s3.minio.MinioFileSystem;
import com.quabevel.pro.externalfs.core.service.ExternalFileSystem;
import com.quabevel.pro.externalfs.core.service.MultiExternalFileSystemManager;
import com.quabevel.pro.user.api.CurrentUserProvider;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.matcher.Matchers;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.mapstruct.factory.Mappers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalFileSystemModule extends AbstractModule {
    private static final Logger log = LoggerFactory.getLogger(ExternalFileSystemModule.class);
    /**
     * LinkedHashMap keeps insertion order, so configure() adds file-system bindings in the order
     * of the static block: S3, MINIO, PALANTIR_FOUNDRY, AZURE_BLOB, GOOGLE_CLOUD_STORAGE.
     */
    private static final Map<FileSystemType, Class<? extends ExternalFileSystem>> FILE_SYSTEMS = new LinkedHashMap<>();
    /**
     * Holds every type in FILE_SYSTEMS. Passing it to a constructor binds all five
     * implementations.
     */
    public static final Set<FileSystemType> ALL_FILE_SYSTEMS;

    private final ObjectStoreEmulatorConfig emulatorConfig;
    private final Set<FileSystemType> supportedFileSystems;

    static {
        FILE_SYSTEMS.put(FileSystemType.S3, AWSS3FileSystem.class);
        FILE_SYSTEMS.put(FileSystemType.MINIO, MinioFileSystem.class);
        FILE_SYSTEMS.put(FileSystemType.PALANTIR_FOUNDRY, FoundryFileSystem.class);
        FILE_SYSTEMS.put(FileSystemType.AZURE_BLOB, AzureBlobFileSystem.class);
        FILE_SYSTEMS.put(FileSystemType.GOOGLE_CLOUD_STORAGE, GoogleCloudStorageFileSystem.class);
        // Must run after the puts. EnumSet.copyOf throws on an empty non-EnumSet collection, which
        // cannot happen here because five entries were added.
        ALL_FILE_SYSTEMS = EnumSet.copyOf(FILE_SYSTEMS.keySet());
    }

    /**
     * Equivalent to {@code ExternalFileSystemModule(null, supportedFileSystems)} — no
     * object-store emulator override is active.
     */
    public ExternalFileSystemModule(Set<FileSystemType> supportedFileSystems) {
        // A null emulator config falls through to the two-argument constructor, which substitutes
        // a default instance.
        this(null, supportedFileSystems);
    }

    /**
     * @param emulatorConfig object-store endpoint-override config; {@code null} is treated
     *                       as "no emulator overrides" (all standard cloud endpoints in use).
     *                       When non-null and {@link ObjectStoreEmulatorConfig#hasAnyOverride()}
     *                       returns true, a one-time banner is logged at construction time.
     * @param supportedFileSystems file-system types whose file systems will be bound.
     */
    public ExternalFileSystemModule(@Nullable ObjectStoreEmulatorConfig emulatorConfig,
                                    Set<FileSystemType> supportedFileSystems) {
        // Replacing null with a default instance lets the override check and the toInstance
        // binding in configure() run without null checks.
        this.emulatorConfig = (emulatorConfig != null) ? emulatorConfig : new ObjectStoreEmulatorConfig();
        // Set.copyOf makes an immutable snapshot, so later changes to the caller's set do not
        // affect bindings. It throws NullPointerException if the set or any element is null.
        this.supportedFileSystems = Set.copyOf(supportedFileSystems);
        // The banner is logged once per module instance, when it is constructed, not when the
        // injector is built.
        if (this.emulatorConfig.hasAnyOverride()) {
            logEmulatorOverrideBanner(this.emulatorConfig);
        }
    }

    @Override
    protected void configure() {
        bind(ObjectStoreEmulatorConfig.class).toInstance(emulatorConfig);
        bind(S3ClientFactory.class).in(Scopes.SINGLETON);
        // Declares CurrentUserProvider as optional. It stays absent unless another module sets a
        // binding, so consumers must tolerate an empty Optional.
        OptionalBinder.newOptionalBinder(binder(), CurrentUserProvider.class);
        bind(FoundryAccessTokens.class).in(Scopes.SINGLETON);
        bind(FoundryAuthorization.class).in(Scopes.SINGLETON);

        // The set binder is created even when nothing is added, so Set<OAuthCodeConsumer> can
        // still be injected, possibly empty.
        var oAuthCodeConsumerBinder = Multibinder.newSetBinder(binder(), OAuthCodeConsumer.class);

        bind(BlobClientProvider.class).in(Scopes.SINGLETON);

        var externalFileSystemBinder = Multibinder.newSetBinder(binder(), ExternalFileSystem.class);
        // Types outside supportedFileSystems are skipped. A supported type missing from
        // FILE_SYSTEMS gets no binding. For example, {S3, AZURE_BLOB} yields exactly
        // AWSS3FileSystem and AzureBlobFileSystem.
        FILE_SYSTEMS.forEach((type, fileSystem) -> {
            if (supportedFileSystems.contains(type)) {
                externalFileSystemBinder.addBinding().to(fileSystem).in(Scopes.SINGLETON);
            }
        });
        // The Foundry OAuth consumer is registered only together with the Foundry file system, so
        // enabling one enables both.
        if (supportedFileSystems.contains(FileSystemType.PALANTIR_FOUNDRY)) {
            oAuthCodeConsumerBinder.addBinding().to(FoundryOAuthCodeConsumer.class).in(Scopes.SINGLETON);
        }
        // The singleton manager is injected with the Set<ExternalFileSystem> built by the
        // multibinder above.
        bind(ExternalFileSystemManager.class).to(MultiExternalFileSystemManager.class).in(Scopes.SINGLETON);

        //Binding mappers
        bind(ExternalFsOptionsRepresentationMapper.class)
                .toInstance(Mappers.getMapper(ExternalFsOptionsRepresentationMapper.class));

        // Mappers.getMapper loads the MapStruct-generated implementation once, and that single
        // instance is bound.
        bind(ExternalFileSystemMapper.class)
                .toInstance(Mappers.getMapper(ExternalFileSystemMapper.class));

        bind(ServiceAccountAuthenticationStrategy.class).in(Scopes.SINGLETON);
        bind(ClientAuthenticationStrategy.class).in(Scopes.SINGLETON);
        bind(GoogleCloudAuthenticationService.class).in(Scopes.SINGLETON);
        bind(GCSAccountServiceFactory.class).in(Scopes.SINGLETON);
        bind(GCSStoragePropertiesService.class).in(Scopes.SINGLETON);
        bind(GCSServiceAccountService.class).in(Scopes.SINGLETON);
        bind(GCSUserAccountService.class).in(Scopes.SINGLETON);

        // The interceptor is built by hand, so Guice does not inject it. getProvider returns a
        // provider that resolves UserAccountTokenService only once the injector exists.
        final var interceptor = new ExternalFileSystemErrorHandler(
                new S3ErrorHandler(),
                new GCSErrorHandler(getProvider(UserAccountTokenService.class)) );

        // Interception applies only to Guice-constructed instances of ExternalFileSystem
        // subclasses, and only to methods carrying HandleExternalFileSystemException. The file
        // systems above are bound by class, so Guice builds them and can intercept them.
        bindInterceptor(Matchers.subclassesOf(ExternalFileSystem.class),
                        Matchers.annotatedWith(HandleExternalFileSystemException.class),
                        interceptor);
    }

    /**
     * Logs a startup WARN banner naming each overridden service and its endpoint so the
     * emulator override is never silent.
     */
    private static void logEmulatorOverrideBanner(ObjectStoreEmulatorConfig config) {
        // Only GCS gets a suffix, and describeOverride appends it only when that endpoint is set.
        var s3       = describeOverride(config.awsS3Endpoint(),     "");
        var blob     = describeOverride(config.azureBlobEndpoint(), "");
        var gcs      = describeOverride(config.gcsEndpoint(),       "  (auth bypassed)");
        log.warn("""

                **********************************************************************
                * OBJECT STORE EMULATOR OVERRIDE ACTIVE
                * AWS S3        -> {}
                * Azure Blob    -> {}
                * GCS           -> {}
                * DO NOT USE THIS DEPLOYMENT WITH PRODUCTION DATA
                **********************************************************************
                """, s3, blob, gcs);
    }

    /**
     * A null endpoint gives "(default cloud endpoint)" and the suffix is dropped. An endpoint E
     * with the GCS suffix gives "E  (auth bypassed)".
     */
    private static String describeOverride(@Nullable String endpoint, String suffix) {
        return (endpoint == null) ? "(default cloud endpoint)" : endpoint + suffix;
    }
}
