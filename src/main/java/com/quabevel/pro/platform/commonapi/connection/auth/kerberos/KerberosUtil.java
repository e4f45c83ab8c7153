/*
 * Logs a user in to Kerberos through JAAS without an external configuration file, and builds
 * service principal names. kinit builds an in-memory configuration that returns the same single
 * required Krb5LoginModule entry for any context name. It also builds a callback handler that
 * answers only name and password prompts with the given values. The returned LoginContext has
 * already logged in, and the passed subject holds the resulting credentials.
 */
package com.quabevel.pro.platform.commonapi.connection.auth.kerberos;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public final class KerberosUtil {
    private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    private KerberosUtil() {
    }

    /**
     * Logs the user in with the JDK's Kerberos login module, filling the subject with the user's ticket; no JAAS
     * configuration file is needed.
     */
    public static LoginContext kinit(String loginContextName, String username, String password, Subject subject)
            throws LoginException {
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // refreshKrb5Config makes the module reload the Kerberos configuration before each
                // login, so edits to it apply without a restart.
                return new AppConfigurationEntry[]{new AppConfigurationEntry(KRB5_LOGIN_MODULE,
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("refreshKrb5Config", "true"))};
            }
        };
        LoginContext loginContext = new LoginContext(loginContextName, subject, callbacks -> {
            for (var callback : callbacks) {
                if (callback instanceof NameCallback nameCallback) {
                    nameCallback.setName(username);
                } else if (callback instanceof PasswordCallback passwordCallback) {
                    // Each password prompt gets a fresh char array; any other callback type is
                    // rejected, which ends the login with an exception.
                    passwordCallback.setPassword(password.toCharArray());
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }, configuration);
        // An authentication failure surfaces as LoginException; the context is returned so the
        // caller can log out later.
        loginContext.login();
        return loginContext;
    }

    /**
     * The service principal, for example "nz/db.example.com@EXAMPLE.COM".
     */
    public static String getPrincipal(String serviceName, String host, String realm) {
        // Plain concatenation without checks: service "nz", host "h" and realm "R" give "nz/h@R".
        return serviceName + "/" + host + "@" + realm;
    }
}
