/*
 * Holds the SMTP settings as a mutable bean. Jdbi builds it from a stored row through the
 * annotated constructor, which checks nothing. Callers change it through setters that check their
 * input. The username and password change only together with the authentication flag, through a
 * single setter.
 */
package com.quabevel.team.email.core.config.domain.model;

import com.quabevel.pro.jdbi.api.encryption.EncryptedBytes;
import com.quabevel.pro.validation.Validations;

import static com.quabevel.team.email.core.config.domain.ErrorMessages.MAIL_FROM_MUST_BE_PROVIDED;
import static com.quabevel.team.email.core.config.domain.ErrorMessages.MAIL_HOST_MUST_BE_PROVIDED;
import static com.quabevel.team.email.core.config.domain.ErrorMessages.MAIL_PASSWORD_MUST_BE_PROVIDED;
import static com.quabevel.team.email.core.config.domain.ErrorMessages.MAIL_PORT_MUST_BE_PROVIDED;
import static com.quabevel.team.email.core.config.domain.ErrorMessages.MAIL_USERNAME_MUST_BE_PROVIDED;

import org.jdbi.v3.core.mapper.reflect.JdbiConstructor;

/**
 * The SMTP server mail is sent through. The setters reject missing values; without
 * authentication no username or password is kept.
 */
public class EmailServerConfig {
    private boolean enabled;
    private String host;
    private int port;
    private boolean authentication;
    private String username;
    private String password;
    private boolean startTls;
    private String fromEmail;

    public EmailServerConfig() {
    }

    /**
     * Jdbi uses this constructor when mapping a row; values are taken as they are, so a stored row
     * with blank fields still loads.
     */
    @JdbiConstructor
    @SuppressWarnings("ParameterNumber")
    public EmailServerConfig(boolean enabled, String host, int port, boolean authentication, String username,
                             @EncryptedBytes String password, boolean startTls, String fromEmail) {
        this.enabled = enabled;
        this.host = host;
        this.port = port;
        this.authentication = authentication;
        this.username = username;
        this.password = password;
        this.startTls = startTls;
        this.fromEmail = fromEmail;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        // A blank host is rejected with MAIL_HOST_MUST_BE_PROVIDED; the value stored is the one
        // the check returns.
        this.host = Validations.checkNonBlank(host, MAIL_HOST_MUST_BE_PROVIDED);
    }

    public int getPort() {
        return port;
    }

    /**
     * Takes an Integer so that a missing port arrives as null and can be rejected; the checked
     * value is then unboxed into the int field.
     */
    public void setPort(Integer port) {
        this.port = Validations.checkNonNull(port, MAIL_PORT_MUST_BE_PROVIDED);
    }

    public boolean isAuthentication() {
        return authentication;
    }

    public String getUsername() {
        return username;
    }

    @EncryptedBytes
    public String getPassword() {
        return password;
    }

    /**
     * Sets all three fields in one call. With authentication on, a blank username or password is
     * rejected; with it off, both are cleared to null whatever was passed.
     */
    public void setAuthentication(boolean authentication, String username, String password) {
        this.authentication = authentication;
        this.username = authentication ? Validations.checkNonBlank(username, MAIL_USERNAME_MUST_BE_PROVIDED) : null;
        this.password = authentication ? Validations.checkNonBlank(password, MAIL_PASSWORD_MUST_BE_PROVIDED) : null;
    }

    public boolean isStartTls() {
        return startTls;
    }

    public void setStartTls(boolean startTls) {
        this.startTls = startTls;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public void setFromEmail(String fromEmail) {
        // A blank sender address is rejected with MAIL_FROM_MUST_BE_PROVIDED.
        this.fromEmail = Validations.checkNonBlank(fromEmail, MAIL_FROM_MUST_BE_PROVIDED);
    }
}
