/*
 * Authentication modes; the connection info picks KERBEROS when its Kerberos properties are
 * kerberized.
 */
package platforms.netezza.enums;

public enum NetezzaAuthentication {
    STANDARD, KERBEROS
}
