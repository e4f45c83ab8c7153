/*
 * Shared ParameterWithLabel constants that pair each stored form key with the label used in error
 * messages. They are meant for the ConnectionParameters overloads that take a ParameterWithLabel.
 * A key must match the name under which the form stores the value. The label only appears in
 * messages such as Port must be provided. The private constructor keeps the class a plain holder
 * of constants.
 */
package com.quabevel.pro.platform.commonapi.connection;

import com.quabevel.pro.common.parameters.ParameterWithLabel;

/**
 * Keys of the connection form values that most platforms share.
 */
public final class CommonParameters {
    public static final ParameterWithLabel INFO_PARAMETER_HOST = new ParameterWithLabel("host", "Host");
    public static final ParameterWithLabel INFO_PARAMETER_PORT = new ParameterWithLabel("port", "Port");
    public static final ParameterWithLabel INFO_PARAMETER_USER = new ParameterWithLabel("user", "User");
    public static final ParameterWithLabel INFO_PARAMETER_PASSWORD = new ParameterWithLabel("password", "Password");
    public static final ParameterWithLabel INFO_PARAMETER_DATABASE = new ParameterWithLabel("database", "Database");
    public static final ParameterWithLabel INFO_PARAMETER_LOGIN_TIMEOUT =
            new ParameterWithLabel("login_timeout", "Login timeout (sec)");
    public static final ParameterWithLabel INFO_PARAMETER_AUTOCOMMIT = new ParameterWithLabel("autocommit", "Autocommit");

    private CommonParameters() {
    }
}
