/*
 * Carries one usage limit as three strings (name, value and type), with Lombok-generated accessors
 * and constructors that bind those property names.
 */
package com.quabevel.pro.license.api.representations;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"limitName", "limitValue", "limitType"})))
public class UsageLimitRepresentation {

    private String limitName;
    private String limitValue;
    private String limitType;

}
