/*
 * Opens a JDBC connection to a Kerberos-protected service. The constructor reads the required KDC
 * host, realm, user and password from the properties and appends the KDC, realm and optional
 * principal to the connection URL. getConnection then sets the JVM-wide krb5 realm and KDC system
 * properties, logs in with the user name and password through KerberosUtil.kinit, and runs
 * TicketedConnectionCreatorAction as the logged-in subject to open the driver connection. A static
 * lock serializes these steps across all instances because the system properties are shared by the
 * whole JVM.
 */
package com.quabevel.pro.platform.commonapi.connection.auth.kerberos;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.google.common.annotations.VisibleForTesting;

import java.security.Principal;
import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosConnection {

    private static final Logger log = LoggerFactory.getLogger(KerberosConnection.class); //NOSONAR : need logger
    private static final String REQUIRED_PROPERTY_IS_ABSENT = "Required property %s is absent";
    /**
     * Static, so two instances with different realms cannot interleave their system-property
     * writes and logins.
     */
    private static final Lock lock = new ReentrantLock();

    private final String connectionURL;
    private final String kdc;
    private final String principal;
    private final String realm;
    private final String username;
    private final String password;
    private final Driver driver;
    private final Properties properties;

    public KerberosConnection(String connectionURL, Properties properties, Driver driver, String parametersPairSeparator) {
        // Each required value that is absent or blank makes the constructor throw
        // IllegalArgumentException; principal is optional and may be null.
        this.kdc = getRequiredValue(properties, "KrbHostFQDN");
        this.realm = getRequiredValue(properties, "KrbRealm");
        this.principal = properties.getProperty("principal");
        this.username = getRequiredValue(properties, "user");
        this.password = getRequiredValue(properties, "password");
        this.driver = driver;
        // Parameters are appended straight after the base URL. For example, base "U;" with
        // separator ";", KDC "K" and realm "R" gives "U;KrbHostFQDN=K;KrbRealm=R;", and a
        // non-blank principal "P" adds "principal=P;".
        StringBuilder kerberizedConnectionURL = new StringBuilder(connectionURL)
                .append("KrbHostFQDN").append("=").append(kdc).append(parametersPairSeparator)
                .append("KrbRealm").append("=").append(realm).append(parametersPairSeparator);
        if (!CommonStringUtils.isBlank(principal)) {
            kerberizedConnectionURL.append("principal").append("=").append(principal).append(parametersPairSeparator);
        }
        this.connectionURL = kerberizedConnectionURL.toString();
        this.properties = properties;
    }

    public Connection getConnection() {
        try {
            lock.lock();
            // Set before the login because the JAAS Kerberos login reads these properties. They
            // stay set after this method returns.
            System.setProperty("java.security.krb5.realm", realm);
            System.setProperty("java.security.krb5.kdc", kdc);
            Subject subject = new Subject();
            final LoginContext lc;
            try {
                lc = KerberosUtil.kinit("Krb5LoginContext", username, password, subject);
            } catch (LoginException e) {
                log.error("Error during connecting to kerberized cluster", e);
                // Only the message of the LoginException is kept; the exception itself is not
                // attached as the cause.
                throw new IllegalStateException("Login error message: " + e.getMessage());
            }

            Set<Principal> principalSet = subject.getPrincipals();
            // The login must yield exactly one principal; zero or several raise an AssertionError,
            // which is an Error and not an Exception.
            if (principalSet.size() != 1) {
                throw new AssertionError("No or several principals: " + principalSet);
            }

            final Principal userPrincipal = principalSet.iterator().next();
            TicketedConnectionCreatorAction action = new TicketedConnectionCreatorAction(
                    userPrincipal.getName(),
                    driver,
                    connectionURL,
                    principal,
                    properties);
            // Runs the action as the logged-in subject with no access-control context; exceptions
            // from the driver reach the caller wrapped in IllegalStateException.
            return (Connection) Subject.doAsPrivileged(lc.getSubject(), action, null);
        } finally {
            lock.unlock();
        }
    }

    @VisibleForTesting
    String getConnectionURL() {
        return connectionURL;
    }

    private static String getRequiredValue(Properties properties, String valueKey) {
        String propertyValue = properties.getProperty(valueKey);
        if (CommonStringUtils.isBlank(propertyValue)) {
            throw new IllegalArgumentException(String.format(REQUIRED_PROPERTY_IS_ABSENT, valueKey));
        }
        return propertyValue;
    }
}
