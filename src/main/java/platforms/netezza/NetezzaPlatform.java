/*
 * Holds the one Platform value for Netezza; the private constructor prevents instances of this
 * class.
 */
package platforms.netezza;

import com.quabevel.pro.platform.commonapi.Platform;

public final class NetezzaPlatform {

    public static final Platform NETEZZA = new Platform("Netezza", "Netezza");

    private NetezzaPlatform() {
    }
}
