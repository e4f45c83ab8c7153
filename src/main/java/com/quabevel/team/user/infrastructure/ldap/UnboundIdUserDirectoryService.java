/*
 * Checks a user's credentials against the directory in two steps. First the service-account
 * connection searches for exactly one matching entry; then a fresh unbound connection binds as
 * that entry's DN with the given password. Only after that are the username, first name, last name
 * and email read from the entry, through the schema's attribute mapping. testConnection only opens
 * and binds the service-account connection.
 */
package com.quabevel.team.user.infrastructure.ldap;

import com.quabevel.pro.fs.api.FileService;
import com.quabevel.team.user.api.ConnectionStatus;
import com.quabevel.team.user.api.UserFromDirectory;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;
import com.quabevel.team.user.core.domain.model.directory.UserDirectoryService;
import com.quabevel.team.user.core.domain.model.directory.UserSchema;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

import jakarta.inject.Inject;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Logs users in through the directory: the service account finds the user's entry, then a bind as
 * that entry checks the password.
 */
@Slf4j
public class UnboundIdUserDirectoryService implements UserDirectoryService {
    private final FileService fileService;

    @Inject
    public UnboundIdUserDirectoryService(FileService fileService) {
        this.fileService = fileService;
    }

    @Override
    public Optional<UserFromDirectory> authenticate(UserDirectory userDirectory, String name, String password) {
        var factory = LdapConnectionFactory.createForUserDirectory(userDirectory, fileService);
        UserSchema schema = userDirectory.getSettings().getUserSchema();
        try (LDAPConnection connection = factory.getLDAPConnection()) {
            // The name is a value in an equality filter, not filter text; the schema's own filter,
            // when set, is parsed and ANDed with it.
            Filter filter = Filter.createEqualityFilter(schema.getUsernameAttribute(), name);
            if (schema.getUserFilter() != null && !schema.getUserFilter().isBlank()) {
                filter = Filter.createANDFilter(filter, Filter.create(schema.getUserFilter()));
            }
            // Asking for at most two entries is enough to tell one match from several; zero or two
            // entries both return empty below.
            List<SearchResultEntry> entries = connection.search(schema.getBaseDN(), LdapUtils.toScope(schema.getSearchScope()),
                    DereferencePolicy.NEVER, 2, 0, false, filter).getSearchEntries();
            if (entries.size() != 1) {
                log.info("User '{}' is not found unambiguously in the LDAP Configuration", name);
                return Optional.empty();
            }
            SearchResultEntry entry = entries.get(0);
            // A separate connection keeps the service account's bind intact. A wrong password
            // makes bind throw, which ends in the empty result below.
            try (LDAPConnection userConnection = factory.connect()) {
                userConnection.bind(entry.getDN(), password);
            }
            // The username is read back from the entry, so it may differ from the typed name, for
            // example in case.
            return Optional.of(new UserFromDirectory(
                    LdapUtils.getMappedValue(entry, schema.getUsernameAttribute()),
                    LdapUtils.getMappedValue(entry, schema.getFirstNameAttribute()),
                    LdapUtils.getMappedValue(entry, schema.getLastNameAttribute()),
                    LdapUtils.getMappedValue(entry, schema.getEmailAttribute())));
        } catch (LDAPException | GeneralSecurityException e) {
            log.info("Authentication of '{}' through the LDAP Configuration failed: {}", name, e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public ConnectionStatus testConnection(UserDirectory userDirectory) {
        try (LDAPConnection ignored = LdapConnectionFactory.createForUserDirectory(userDirectory, fileService)
                .getLDAPConnection()) {
            return ConnectionStatus.ok();
        } catch (LDAPException | GeneralSecurityException | RuntimeException e) {
            // RuntimeException is caught here as well, so a missing trust store shows as a failed
            // status carrying its message.
            ConnectionStatus status = ConnectionStatus.fail();
            status.setDetails(e.getMessage());
            return status;
        }
    }
}
