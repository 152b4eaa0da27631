/*
 * Targets sendError(int, String) on Jetty's org.eclipse.jetty.server.Response with the shared
 * sendError hook.
 */
package com.welbezo.bugtale.agent.instrument2;

import java.util.Map;

public final class JettySendErrorInstrumentation extends SendErrorInstrumentation {
	@Override
	protected final Map createMethodMap() {
		return singletonMethods("org/eclipse/jetty/server/Response", "sendError(ILjava/lang/String;)V");
	}
}
