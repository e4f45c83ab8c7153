/*
 * Marks a method with the user roles it requires, kept at runtime so the annotation can be read
 * reflectively.
 */
package com.quabevel.pro.user.api;

import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresPermissions {
  // Has no default, so every use must list roles, even if only an empty array.
  UserRoleRepresentation[] roles();
}
