/*
 * Storage of the single email server configuration, read as an Optional and written with save.
 */
package com.quabevel.team.email.core.config.domain;

import com.quabevel.team.email.core.config.domain.model.EmailServerConfig;

import java.util.Optional;

public interface EmailServerConfigRepository {
    Optional<EmailServerConfig> get();

    void save(EmailServerConfig config);
}
