/*
 * Serves the product, its id and the info record, all from one record built at construction.
 */
package com.quabevel.pro.common.appinfo.api;

import com.quabevel.pro.common.Product;

/**
 * Answers for the product the program was started as.
 */
public class ProductApplicationInfoService implements ApplicationInfoService {
    /**
     * Never reassigned, so all three getters agree, and getInfo returns this same instance each
     * time.
     */
    private final ApplicationInfo info;

    public ProductApplicationInfoService(Product product) {
        this.info = new ApplicationInfo(product);
    }

    @Override
    public String getProductId() {
        return info.product().getId();
    }

    @Override
    public Product getProduct() {
        return info.product();
    }

    @Override
    public ApplicationInfo getInfo() {
        return info;
    }
}
