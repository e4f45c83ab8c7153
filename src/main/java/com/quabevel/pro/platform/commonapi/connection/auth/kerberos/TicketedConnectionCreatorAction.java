/*
 * Opens a JDBC connection while running as an authenticated JAAS subject. When a service principal
 * is set, run first acquires a GSS-API credential for the user principal and sets up a security
 * context toward that service. It then calls the driver with the URL and properties. Any failure
 * leaves run as an IllegalStateException.
 */
package com.quabevel.pro.platform.commonapi.connection.auth.kerberos;

import com.quabevel.pro.common.utils.CommonStringUtils;

import java.beans.ConstructorProperties;
import java.security.PrivilegedAction;
import java.sql.Driver;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class TicketedConnectionCreatorAction implements PrivilegedAction<Object> {

    private static final Oid KERB_V5_OID;
    private static final Oid KRB5_PRINCIPAL_NAME_OID;
    /**
     * 24 hours, which is 24 × 3600 = 86400 seconds, requested as the client credential's lifetime.
     */
    private final int ticketLifeTimeInSeconds = (int) TimeUnit.HOURS.toSeconds(24);

    private final String userPrincipal;
    private final Driver driver;
    private final String connectionURL;
    private final String principal;
    private final Properties properties;

    static {
        // A malformed OID string makes the Oid constructor throw GSSException; rethrowing it
        // unchecked here makes class initialization fail.
        try {
            KERB_V5_OID = new Oid("1.2.840.113554.1.2.2");
            KRB5_PRINCIPAL_NAME_OID = new Oid("1.2.840.113554.1.2.2.1");
        } catch (GSSException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public Object run() {
        try {
            // A null or blank service principal skips the GSS step and connects directly.
            if (!CommonStringUtils.isBlank(principal)) {
                createTicket();
            }
            // Per the JDBC Driver contract, connect returns null when the driver does not accept
            // the URL, and that null is returned unchanged.
            return driver.connect(connectionURL, properties);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Both names use the Kerberos principal name type. The credential is initiate-only and lasts
     * 86400 seconds. The context asks for mutual authentication and integrity but no
     * confidentiality, and it is disposed before the method returns.
     */
    private void createTicket() throws GSSException {
        GSSManager manager = GSSManager.getInstance();
        GSSName clientName = manager.createName(userPrincipal, KRB5_PRINCIPAL_NAME_OID);
        GSSCredential clientCred = manager.createCredential(clientName, ticketLifeTimeInSeconds, KERB_V5_OID, GSSCredential.INITIATE_ONLY);
        GSSName serverName = manager.createName(principal, KRB5_PRINCIPAL_NAME_OID);
        GSSContext context = manager.createContext(serverName, KERB_V5_OID, clientCred, GSSContext.DEFAULT_LIFETIME);
        context.requestMutualAuth(true);
        context.requestConf(false);
        context.requestInteg(true);
        context.dispose();
    }

    /**
     * Lists the constructor parameter names in order, for bean tools that bind properties by name.
     */
    @ConstructorProperties({"userPrincipal", "driver", "connectionURL", "principal", "properties"})
    public TicketedConnectionCreatorAction(final String userPrincipal, final Driver driver, final String connectionURL,
                                           final String principal, final Properties properties) {
        this.userPrincipal = userPrincipal;
        this.driver = driver;
        this.connectionURL = connectionURL;
        this.principal = principal;
        this.properties = properties;
    }
}
