/*
 * Immutable Lombok value of one connection's Kerberos settings, with the KDC, service, realm and
 * principal alongside the two flags.
 */
package com.quabevel.pro.platform.commonapi.connection.auth.kerberos.property;

import lombok.Value;

/**
 * Kerberos settings of a connection; only the flags are set when it is not Kerberized.
 */
@Value
public class KerberosProperties {
    boolean kerberized;
    String kdc;
    String serviceName;
    String realm;
    String principal;
    boolean preAuthenticatedSubject;
}
