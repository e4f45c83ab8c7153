/*
 * Lombok @Value makes both fields private and final, with getters and value equality.
 */
package com.quabevel.pro.common.connectedproduct;

import lombok.Value;

/**
 * The database product a connection reached, as its driver reports it.
 */
@Value
public class ConnectedProduct {
    String databaseProductName;
    String databaseProductVersion;
}
