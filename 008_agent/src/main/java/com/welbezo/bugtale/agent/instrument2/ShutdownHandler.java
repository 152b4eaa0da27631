package com.welbezo.bugtale.agent.instrument2;

/**
 * Called once by MH.ihm after the small context limit is set. Nothing in the agent says what
 * is done at shutdown, so init has no work to do in this plainest form.
 */
public final class ShutdownHandler {

	public static void init() {
	}
}
