/*
 * Integer error codes for connection failures: unknown, driver, authentication, and a runtime that
 * does not match the domain or server.
 */
package com.bea.workshop.wls.core.server.internal;

public interface ErrorCode {
    
    // driver connect error
    public static final int ERR_CONN_UNKNOWN = 5000;
    public static final int ERR_CONN_DRIVER = 5001;
    public static final int ERR_CONN_AUTH = 5002;
    
    // runtime/domain mismatched error
    public static final int ERR_CONN_DOMAIN_MISMATCHED = 5003;
    public static final int ERR_CONN_SERVER_MISMATCHED = 5004;
    
}
