/*
 * Calls into the New Relic API only after a one-time, double-checked lookup of its class through
 * the bootstrap loader. aCP logs and swallows any failure.
 */
package com.welbezo.bugtale.agent.addon.newrelic;

import com.newrelic.api.agent.NewRelic;
import com.welbezo.bugtale.agent.LoggerUtil;

public class NRL {

	private static volatile boolean initDone;
	private static volatile boolean available;

	private static boolean init() {

		if (initDone) {
			return available;
		}

		synchronized (NRL.class) {
			if (!initDone) {
				try {
					// A failed lookup throws rather than returning null, so the catch leaves
					// available false. initDone is set either way, so the lookup runs at most
					// once.
					available = Class.forName("com.newrelic.api.agent.NewRelic", false, null) != null;
				} catch (Throwable e) {
					LoggerUtil.error("NRL: init failure.", e);
				}

				initDone = true;
			}
		}

		return available;
	}

	public static void aCP(String key, String param) {
		if (!init()) {
			return;
		}

		try {
			NewRelic.addCustomParameter(key, param);
		} catch (Throwable e) {
			LoggerUtil.error("NRL: aCP failure.", e);
		}
	}
}
