/*
 * The LDAP user-lookup settings as the API receives them. Bean Validation checks the blank rules
 * before use. The user filter and the name and email attributes are optional.
 */
package com.quabevel.team.user.api;

import com.quabevel.pro.validation.field.StringEnumeration;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Where the directory's users are and which attributes hold their names and email. */
@Data
@NoArgsConstructor
public class UserSchemaRepresentation {
    @NotBlank(message = "The baseDN cannot be blank")
    private String baseDN;
    private String userFilter;
    @NotBlank(message = "The username attribute mapping cannot be blank")
    private String usernameAttribute;
    private String firstNameAttribute;
    private String lastNameAttribute;
    private String emailAttribute;
    /**
     * Must match the name of a SearchScope constant, as set by the annotation's enumClass.
     */
    @StringEnumeration(enumClass = SearchScope.class)
    private String searchScope;
}
