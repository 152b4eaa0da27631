package com.welbezo.bugtale.agent.a.j;

public class DNE {
    /**
     * The manifest attribute that names a web application's deployment.
     */
    public static final String DNA = "Deployment-Name";
}
