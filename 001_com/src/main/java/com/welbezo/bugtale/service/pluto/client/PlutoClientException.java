/*
 * Checked exception a client throws when building or sending a batch fails.
 */
package com.welbezo.bugtale.service.pluto.client;

public class PlutoClientException extends Exception
{

    private static final long serialVersionUID = -7052574610471363792L;

    public PlutoClientException(String message, Throwable t)
    {
        super(message, t);
    }

}
