/*
 * Reports who is editing a catalog item right now, by user id.
 */
package com.quabevel.pro.catalog.api;

import java.util.List;

/** Tells who is editing a catalog item right now. */
public interface AutosaveContextProvider {

    List<String> getAllCollaboratorIds(String catalogItemId);
}
