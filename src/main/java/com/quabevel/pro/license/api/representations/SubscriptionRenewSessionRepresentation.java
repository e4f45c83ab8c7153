/*
 * Subscription renewal session: the email and the URL to redirect to.
 */
package com.quabevel.pro.license.api.representations;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SubscriptionRenewSessionRepresentation {
    private String email;
    private String redirectUrl;
}
