/*
 * Turns ConnectionParameters into KerberosProperties, each lookup taking a key and a display
 * label. When the "isKerberized" flag is absent or false, both factory methods return the same
 * shared not-kerberized instance. Otherwise they read the KDC host, realm and
 * pre-authenticated-subject flag. Only the full variant also reads the service name and derives a
 * principal from it.
 */
package com.quabevel.pro.platform.commonapi.connection.auth.kerberos.property;

import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.auth.kerberos.KerberosUtil;

public final class KerberosPropertiesFactory {

    /**
     * Shared instance with the flag false, every string null and pre-authentication false.
     */
    private static final KerberosProperties NOT_KERBERIZED = new KerberosProperties(false, null, null, null, null, false);

    private KerberosPropertiesFactory() {
    }

    public static KerberosProperties createKerberosProperties(ConnectionParameters connectionParameters) {
        if (!isKerberized(connectionParameters)) {
            return NOT_KERBERIZED;
        }

        String kdc = getKdc(connectionParameters);
        String realm = getRealm(connectionParameters);
        // The service name, KDC and realm together feed KerberosUtil.getPrincipal, whose result
        // becomes the principal field.
        String servicePrincipal = connectionParameters.getExistingStringValue("KrbServiceName", "Service Name");
        return new KerberosProperties(
                true,
                kdc,
                servicePrincipal,
                realm,
                KerberosUtil.getPrincipal(servicePrincipal, kdc, realm),
                isPreAuthenticatedSubject(connectionParameters));
    }

    public static KerberosProperties createKerberosPropertiesWithoutServicePrincipal(ConnectionParameters connectionParameters) {
        if (!isKerberized(connectionParameters)) {
            return NOT_KERBERIZED;
        }

        return new KerberosProperties(
                true,
                getKdc(connectionParameters),
                null,
                getRealm(connectionParameters),
                null,
                isPreAuthenticatedSubject(connectionParameters));
    }

    private static boolean isKerberized(ConnectionParameters connectionParameters) {
        // A missing flag counts as not kerberized.
        return connectionParameters.getBooleanValue("isKerberized", "Is Kerberized").orElse(Boolean.FALSE);
    }

    private static String getKdc(ConnectionParameters connectionParameters) {
        return connectionParameters.getExistingStringValue("KrbHostFQDN", "Host FQDN");
    }

    private static String getRealm(ConnectionParameters connectionParameters) {
        return connectionParameters.getExistingStringValue("KrbRealm", "Realm");
    }

    private static boolean isPreAuthenticatedSubject(ConnectionParameters connectionParameters) {
        // Unlike isKerberized, a missing flag here defaults to true.
        return connectionParameters.getBooleanValue("pre_authenticated_subject", "Pre-Authenticated Subject").orElse(Boolean.TRUE);
    }
}
