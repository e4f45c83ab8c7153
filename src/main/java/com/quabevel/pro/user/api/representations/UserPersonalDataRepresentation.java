/*
 * Mutable bean of a user's personal details; Lombok supplies both constructors, accessors and
 * value equality.
 */
package com.quabevel.pro.user.api.representations;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserPersonalDataRepresentation {
  private String firstName;
  private String lastName;
  private String email;
  private String company;
  private String role;
  private String phone;

  /** Derived from the names and left out of JSON. */
  @JsonIgnore
  public String getFullName() {
    // Null names count as empty and trim drops the spare space, e.g. null and "Doe" give "Doe",
    // and both null give "".
    return String.join(" ", firstName == null ? "" : firstName, lastName == null ? "" : lastName).trim();
  }
}
