package com.quabevel.team.user.api;

import com.quabevel.pro.validation.field.StringEnumeration;

import jakarta.validation.constraints.NotBlank;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Schema which describes how to search through external system groups and how to map them properly in local.
 *
 *
 */
@Data
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"baseDN", "groupFilter", "nameAttribute", "descriptionAttribute", "searchScope"}))
@NoArgsConstructor
public class GroupSchemaRepresentation {
    // Bean Validation rejects a null, empty or whitespace-only baseDN or nameAttribute.
    // groupFilter and descriptionAttribute have no constraint.
    @NotBlank(message = "The baseDN cannot be blank")
    private String baseDN;
    private String groupFilter;
    @NotBlank(message = "The name attribute mapping cannot be blank")
    private String nameAttribute;
    private String descriptionAttribute;
    // StringEnumeration checks this value against the constant names of SearchScope.
    @StringEnumeration(enumClass = SearchScope.class)
    private String searchScope;
}
