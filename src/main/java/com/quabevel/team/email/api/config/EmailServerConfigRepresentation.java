/*
 * Immutable SMTP server settings whose with-methods do copy-on-change: each returns this when the
 * given value matches the current one, and otherwise builds a new record that differs only in that
 * component. The boolean components compare by value. The String and Integer components compare
 * with ==, which checks reference identity, so an equal but separately created value still yields
 * a new copy, while the same reference, or null against null, yields this. A result that is a new
 * object therefore doesn't prove that any value changed.
 */
package com.quabevel.team.email.api.config;

/**
 * The port is a boxed Integer, so unlike the boolean flags it can be null.
 */
public record EmailServerConfigRepresentation(
        boolean enabled,
        String host,
        Integer port,
        boolean authentication,
        String username,
        String password,
        boolean startTls,
        String fromEmail
) {

    /**
     * Example: on a record with enabled=true, withEnabled(true) returns the same object, while
     * withEnabled(false) returns a copy with only enabled flipped.
     */
    public EmailServerConfigRepresentation withEnabled(final boolean enabled) {
        return this.enabled == enabled
                ? this
                : new EmailServerConfigRepresentation(
                        enabled,
                        host,
                        port,
                        authentication,
                        username,
                        password,
                        startTls,
                        fromEmail);
    }

    /**
     * Example: if host is "smtp", withHost(new String("smtp")) returns a new record with an equal
     * host, because the two strings are distinct objects.
     */
    public EmailServerConfigRepresentation withHost(final String host) {
        return this.host == host
                ? this
                : new EmailServerConfigRepresentation(
                        enabled,
                        host,
                        port,
                        authentication,
                        username,
                        password,
                        startTls,
                        fromEmail);
    }

    /**
     * Autoboxed Integers from -128 to 127 are cached and share one reference, so withPort(25) on a
     * port of 25 returns this, while a port such as 587 may come back as a new but equal copy.
     */
    public EmailServerConfigRepresentation withPort(final Integer port) {
        return this.port == port
                ? this
                : new EmailServerConfigRepresentation(
                        enabled,
                        host,
                        port,
                        authentication,
                        username,
                        password,
                        startTls,
                        fromEmail);
    }

    public EmailServerConfigRepresentation withAuthentication(final boolean authentication) {
        return this.authentication == authentication
                ? this
                : new EmailServerConfigRepresentation(
                        enabled,
                        host,
                        port,
                        authentication,
                        username,
                        password,
                        startTls,
                        fromEmail);
    }

    public EmailServerConfigRepresentation withUsername(final String username) {
        return this.username == username
                ? this
                : new EmailServerConfigRepresentation(
                        enabled,
                        host,
                        port,
                        authentication,
                        username,
                        password,
                        startTls,
                        fromEmail);
    }

    public EmailServerConfigRepresentation withPassword(final String password) {
        return this.password == password
                ? this
                : new EmailServerConfigRepresentation(
                        enabled,
                        host,
                        port,
                        authentication,
                        username,
                        password,
                        startTls,
                        fromEmail);
    }

    public EmailServerConfigRepresentation withStartTls(final boolean startTls) {
        return this.startTls == startTls
                ? this
                : new EmailServerConfigRepresentation(
                        enabled,
                        host,
                        port,
                        authentication,
                        username,
                        password,
                        startTls,
                        fromEmail);
    }

    public EmailServerConfigRepresentation withFromEmail(final String fromEmail) {
        return this.fromEmail == fromEmail
                ? this
                : new EmailServerConfigRepresentation(
                        enabled,
                        host,
                        port,
                        authentication,
                        username,
                        password,
                        startTls,
                        fromEmail);
    }
}
