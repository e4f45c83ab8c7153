/*
 * Implementation of EmailServerConfigMapper that copies fields one by one and returns null for
 * null input in either direction.
 */
package com.quabevel.team.email.core.config.application;

import com.quabevel.team.email.api.config.EmailServerConfigRepresentation;
import com.quabevel.team.email.core.config.domain.model.EmailServerConfig;

public class EmailServerConfigMapperImpl implements EmailServerConfigMapper {

    @Override
    public EmailServerConfig toDomain(EmailServerConfigRepresentation dto) {
        if ( dto == null ) {
            return null;
        }

        EmailServerConfig emailServerConfig = new EmailServerConfig();

        // Only host, port, from address, enabled and STARTTLS are copied directly; the
        // authentication fields are not set here.
        emailServerConfig.setHost( dto.host() );
        emailServerConfig.setPort( dto.port() );
        emailServerConfig.setFromEmail( dto.fromEmail() );
        emailServerConfig.setEnabled( dto.enabled() );
        emailServerConfig.setStartTls( dto.startTls() );

        // The interface's default hook applies authentication, username and password last, through
        // the domain's combined setter.
        setAuthentication( dto, emailServerConfig );

        return emailServerConfig;
    }

    @Override
    public EmailServerConfigRepresentation fromDomain(EmailServerConfig domain) {
        if ( domain == null ) {
            return null;
        }

        // These defaults are overwritten below; the booleans come from the domain's is-getters.
        boolean enabled = false;
        String host = null;
        Integer port = null;
        boolean authentication = false;
        String username = null;
        String password = null;
        boolean startTls = false;
        String fromEmail = null;

        enabled = domain.isEnabled();
        host = domain.getHost();
        port = domain.getPort();
        authentication = domain.isAuthentication();
        username = domain.getUsername();
        password = domain.getPassword();
        startTls = domain.isStartTls();
        fromEmail = domain.getFromEmail();

        // Arguments must follow the record's component order: enabled, host, port, authentication,
        // username, password, startTls, fromEmail. Swapping two String arguments would still
        // compile.
        EmailServerConfigRepresentation emailServerConfigRepresentation = new EmailServerConfigRepresentation( enabled, host, port, authentication, username, password, startTls, fromEmail );

        return emailServerConfigRepresentation;
    }
}
