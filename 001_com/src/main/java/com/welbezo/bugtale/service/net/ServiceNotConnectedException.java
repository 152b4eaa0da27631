/*
 * Unchecked exception with a fixed message, thrown when the service is not connected.
 */
package com.welbezo.bugtale.service.net;

public class ServiceNotConnectedException extends RuntimeException {
    private static final long serialVersionUID = 2015170709502267034L;

    public ServiceNotConnectedException() {
        super("Service is not connected");
    }

}
