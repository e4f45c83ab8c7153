package com.quabevel.pro.common.exceptions;

/**
 * Marker interface used to indicate that current operation or object requested is forbidden.
 * If exception implements this interface, it means permission was denied so we can respond
 * with an HTTP 403 Forbidden.
 */
public interface ForbiddenOperation {}
