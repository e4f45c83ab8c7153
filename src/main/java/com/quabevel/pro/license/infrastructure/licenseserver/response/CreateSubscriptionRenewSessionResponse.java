/*
 * Answer of /subscriptions/renew-sessions, holding the URL the renewal continues at.
 */
package com.quabevel.pro.license.infrastructure.licenseserver.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CreateSubscriptionRenewSessionResponse {
    private String redirectUrl;
}
