/*
 * Lets modules contribute servlets that are mounted by path.
 */
package com.quabevel.pro.common.resources;

import jakarta.servlet.http.HttpServlet;

/**
 * A servlet that a module adds to the AutoDiscoveryServlet set; the application mounts it at its
 * path spec.
 */
public abstract class AutoDiscoveryServlet extends HttpServlet {

    /**
     * The path the servlet is mounted at.
     */
    public abstract String pathSpec();
}
