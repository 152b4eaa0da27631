/*
 * Targets sendError(int, String) on Tomcat's org.apache.catalina.connector.Response with the
 * shared sendError hook.
 */
package com.welbezo.bugtale.agent.instrument2;

import java.util.Map;

public final class TomcatSendErrorInstrumentation extends SendErrorInstrumentation {
	@Override
	protected final Map createMethodMap() {
		return singletonMethods("org/apache/catalina/connector/Response", "sendError(ILjava/lang/String;)V");
	}
}
