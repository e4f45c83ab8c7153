package com.quabevel.pro.common.appinfo.api;

import com.quabevel.pro.common.Product;

/**
 * What the running program is, handed to the SQL tooling.
 */
public record ApplicationInfo(Product product) {
}
