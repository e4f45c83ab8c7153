/*
 * Reports which product the program runs as, in three forms.
 */
package com.quabevel.pro.common.appinfo.api;

import com.quabevel.pro.common.Product;

public interface ApplicationInfoService {

    String getProductId();

    Product getProduct();

    ApplicationInfo getInfo();
}
