/*
 * Storage contract the service relies on: findAll reads every value of one user id, save writes
 * one value, and delete removes one.
 */
package com.quabevel.pro.preference.core.repository;

import java.util.Map;

/**
 * Stored preference values as text, keyed by preference id. System values are kept under the
 * user id {@link #SYSTEM_USER_ID}.
 */
public interface PreferenceValueRepository {

    String SYSTEM_USER_ID = "";

    Map<String, String> findAll(String userId);

    void save(String preferenceId, String userId, String value);

    void delete(String preferenceId, String userId);
}
