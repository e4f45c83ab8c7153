/*
 * Immutable event for a connection test, holding the driver, the user and the product reached. The
 * two-argument constructor records a test with no product.
 */
package com.quabevel.pro.connectioninfo.api.event;

import com.quabevel.pro.common.connectedproduct.ConnectedProduct;
import com.quabevel.pro.event.api.Event;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * A connection was tested; the product it reached, or none when the test failed.
 */
@Value
@AllArgsConstructor
public class ConnectionTestEvent implements Event {
    String driverId;
    String userId;
    @Nullable
    ConnectedProduct product;

    /**
     * Delegates to the all-arguments constructor with a null product.
     */
    public ConnectionTestEvent(String driverId, String userId) {
        this(driverId, userId, null);
    }
}
