/*
 * Mutable bean describing how user entries are located and read: the search base, filter and
 * scope, plus which attributes supply username, first and last name, and email.
 */
package com.quabevel.team.user.core.domain.model.directory;

import com.quabevel.team.user.api.SearchScope;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"baseDN", "userFilter", "usernameAttribute", "firstNameAttribute", "lastNameAttribute", "emailAttribute", "searchScope"}))
@NoArgsConstructor
public class UserSchema {
    private String baseDN;
    private String userFilter;
    private String usernameAttribute;
    private String firstNameAttribute;
    private String lastNameAttribute;
    private String emailAttribute;
    private SearchScope searchScope;
}
