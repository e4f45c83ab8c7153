/*
 * Opens UnboundID connections to a user directory from its server settings and connection rule,
 * both captured at construction. connect builds the socket with the rule's timeouts and the chosen
 * encryption, calling sslUtil and trustManager whenever TLS is needed. getLDAPConnection adds the
 * service-account bind on top of it. UnboundIdUserDirectoryService uses both: the bound connection
 * to search, the unbound one to check a user's password.
 */
package com.quabevel.team.user.infrastructure.ldap;

import com.quabevel.pro.fs.api.FileService;
import com.quabevel.team.user.core.domain.model.directory.ConnectionRule;
import com.quabevel.team.user.core.domain.model.directory.Encryption;
import com.quabevel.team.user.core.domain.model.directory.ServerSettings;
import com.quabevel.team.user.core.domain.model.directory.TlsOptions;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.HostNameSSLSocketVerifier;
import com.unboundid.util.ssl.JVMDefaultTrustManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.TrustStoreTrustManager;

import java.security.GeneralSecurityException;
import java.util.Objects;

import javax.net.ssl.TrustManager;

/**
 * Opens connections to a user directory as its settings say: plain, StartTLS or LDAPS, trusting every
 * certificate, the uploaded trust store or the JVM's, with the configured timeouts, bound as the
 * service account.
 */
public final class LdapConnectionFactory {
    private final ServerSettings serverSettings;
    private final ConnectionRule connectionRule;
    private final FileService fileService;

    private LdapConnectionFactory(UserDirectory userDirectory, FileService fileService) {
        this.serverSettings = userDirectory.getSettings().getServerSettings();
        // A directory saved without a connection rule gets ConnectionRule.defaultRule, so the
        // timeouts below never read a null rule.
        this.connectionRule = Objects.requireNonNullElseGet(userDirectory.getSettings().getConnectionRule(),
                ConnectionRule::defaultRule);
        this.fileService = fileService;
    }

    public static LdapConnectionFactory createForUserDirectory(UserDirectory userDirectory, FileService fileService) {
        return new LdapConnectionFactory(userDirectory, fileService);
    }

    /** A connection bound as the service account; the caller closes it. */
    public LDAPConnection getLDAPConnection() throws LDAPException, GeneralSecurityException {
        LDAPConnection connection = connect();
        try {
            // A null or blank bind DN leaves the connection anonymous rather than failing.
            if (serverSettings.getBindDN() != null && !serverSettings.getBindDN().isBlank()) {
                connection.bind(serverSettings.getBindDN(), serverSettings.getBindPassword());
            }
            return connection;
        } catch (LDAPException e) {
            // The caller never receives a connection whose bind failed, so it is closed here
            // before the rethrow.
            connection.close();
            throw e;
        }
    }

    /** A connection that is not bound yet, for binding as a user. */
    LDAPConnection connect() throws LDAPException, GeneralSecurityException {
        var options = new LDAPConnectionOptions();
        options.setConnectTimeoutMillis(connectionRule.getConnectTimeout());
        options.setResponseTimeoutMillis(connectionRule.getResponseTimeout());
        // Hostname checking is on only with certificate verification; without it, trustManager
        // also accepts every certificate.
        if (serverSettings.isVerifyCertificates()) {
            options.setSSLSocketVerifier(new HostNameSSLSocketVerifier(true));
        }
        // An unset encryption means a plain connection.
        Encryption encryption = Objects.requireNonNullElse(serverSettings.getEncryption(), Encryption.PLAIN);
        String host = serverSettings.getHost();
        int port = serverSettings.getPort();
        // LDAPS uses TLS from the first byte, so the socket factory goes into the constructor and
        // no upgrade follows.
        if (encryption == Encryption.SIMPLE_TLS) {
            return new LDAPConnection(sslUtil().createSSLSocketFactory(), options, host, port);
        }
        var connection = new LDAPConnection(options, host, port);
        // StartTLS connects in plain text and then upgrades. A non-success result becomes an
        // LDAPException, and any failure closes the half-set-up connection.
        if (encryption == Encryption.START_TLS) {
            try {
                ExtendedResult result = connection.processExtendedOperation(
                        new StartTLSExtendedRequest(sslUtil().createSSLContext()));
                if (result.getResultCode() != ResultCode.SUCCESS) {
                    throw new LDAPException(result);
                }
            } catch (LDAPException | GeneralSecurityException e) {
                connection.close();
                throw e;
            }
        }
        return connection;
    }

    private SSLUtil sslUtil() {
        // A new SSLUtil and trust manager are built for every TLS connection.
        return new SSLUtil(trustManager());
    }

    private TrustManager trustManager() {
        if (!serverSettings.isVerifyCertificates()) {
            return new TrustAllTrustManager();
        }
        TlsOptions tlsOptions = serverSettings.getTlsOptions();
        if (tlsOptions == null || tlsOptions.getTrustStoreFileId() == null) {
            return JVMDefaultTrustManager.getInstance();
        }
        // The uploaded file must still exist. If it does not, the IllegalStateException is
        // unchecked, so authenticate lets it through while testConnection turns it into a failed
        // status.
        String path = fileService.enforceFileAndGetFilePath(tlsOptions.getTrustStoreFileId())
                .orElseThrow(() -> new IllegalStateException("The trust store of the LDAP Configuration is missing"));
        // The final true makes the trust manager also reject certificates outside their validity
        // dates.
        return new TrustStoreTrustManager(path, tlsOptions.getTrustStorePassword(), null, true);
    }
}
