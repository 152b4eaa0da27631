/*
 * Attaches snapshot links to New Relic errors. rNRTF pulls a bracketed link out of an exception
 * message, and does nothing until uSUP has set a prefix. rNRN asks TKM for a link. Both attach it
 * as the "MelveLio" custom parameter through NRL. The uPM overloads instead fire an internal SDK
 * event, throttled by minIntervalMs, and return a copy of the caller's map with the snapshot URL
 * added. The reporting methods and iI first run init, which creates that event once under a lock.
 * If creation fails, rNRTF and rNRN do nothing and uPM returns its map unchanged.
 */
package com.welbezo.bugtale.agent.addon.newrelic;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.runtime.tvm.TKM;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.welbezo.bugtale.agent.sdk.v1.TakipiSdkInterface;
import com.takipi.sdk.v1.internal.agent.shared.p7.bridge.TakipiInternalP7AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7Event;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7EventResult;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class NRW {
	/**
	 * These name and descriptor constants match the methods of this class and the noticeError
	 * overloads of the New Relic API, written in JVM internal form as ASM uses it.
	 */
	public static final String TYPE_NAME = Type.getInternalName(NRW.class);

	public static final String II_METHOD_NAME = "iI";
	public static final String II_METHOD_DESC = "()Z";

	public static final String RNR_METHOD_NAME_TF = "rNRTF";
	public static final String RNR_METHOD_NAME_NEO = "rNRN";
	public static final String RNR_METHOD_DESC = "(Ljava/lang/Throwable;)V";

	public static final String UPM_METHOD_NAME = "uPM";
	public static final String UPM_S_METHOD_DESC = "(Ljava/lang/String;Ljava/util/Map;)Ljava/util/Map;";
	public static final String UPM_T_METHOD_DESC = "(Ljava/lang/Throwable;Ljava/util/Map;)Ljava/util/Map;";

	public static final String NEW_RELIC_CLASS = "com/newrelic/api/agent/NewRelic";
	public static final String NOTICE_ERROR_NAME = "noticeError";
	public static final String NOTICE_ERROR_S_DESC = "(Ljava/lang/String;)V";
	public static final String NOTICE_ERROR_SM_DESC = "(Ljava/lang/String;Ljava/util/Map;)V";
	public static final String NOTICE_ERROR_SZ_DESC = "(Ljava/lang/String;Z)V";
	public static final String NOTICE_ERROR_SMZ_DESC = "(Ljava/lang/String;Ljava/util/Map;Z)V";
	public static final String NOTICE_ERROR_T_DESC = "(Ljava/lang/Throwable;)V";
	public static final String NOTICE_ERROR_TM_DESC = "(Ljava/lang/Throwable;Ljava/util/Map;)V";
	public static final String NOTICE_ERROR_TZ_DESC = "(Ljava/lang/Throwable;Z)V";
	public static final String NOTICE_ERROR_TMZ_DESC = "(Ljava/lang/Throwable;Ljava/util/Map;Z)V";

	private static volatile boolean initDone;
	private static volatile boolean available;

	private static volatile String snapshotPrefix;
	/**
	 * This is the minimum gap in milliseconds between two event fires. setMinIntervalMs ignores
	 * zero and negative values, so it stays positive.
	 */
	private static volatile int minIntervalMs = 5000;
	/**
	 * It starts at zero, so with a current clock the first fireEvent passes the interval check.
	 */
	private static volatile long lastFireTime;

	/**
	 * Only createEvent sets this, when the SDK bridge yields an event. fireEvent returns null
	 * while it is null.
	 */
	private static volatile TakipiInternalP7Event event;

	private static boolean init() {

		if (initDone) {
			return available;
		}

		synchronized (NRW.class) {
			if (!initDone) {

				available = createEvent();
				initDone = true;
			}
		}

		return available;
	}

	private static boolean createEvent() {
		try {

			// A null bridge, a null event or a thrown error leaves event unset, and init then
			// records the add-on as unavailable for the rest of the run.
			TakipiInternalP7AgentBridge bridge = TakipiSdkInterface.createP7Bridge("takipi-internal-newrelic",
					"takipi-internal-newrelic-client-id");

			if (bridge == null) {
				LoggerUtil.warn("NRW: No bridge.");
				return false;
			}

			TakipiInternalP7Event e = bridge.createInternalEvent("New Relic Error");

			if (e == null) {
				LoggerUtil.warn("NRW: No event.");
				return false;
			}

			event = e;

		} catch (Throwable e) {
			LoggerUtil.error("NRW: SDK failure.", e);
			return false;
		}

		return true;

	}

	public static void setMinIntervalMs(int minIntervalMs) {

		if (minIntervalMs > 0) {
			NRW.minIntervalMs = minIntervalMs;
		}
	}

	public static void uSUP(String snapshotPrefix) {

		NRW.snapshotPrefix = snapshotPrefix;

		// This ensures a trailing slash, e.g. "x" becomes "x/" while "x/" is kept.
		if (!NRW.snapshotPrefix.endsWith("/"))
			NRW.snapshotPrefix += "/";
	}

	public static boolean iI() {
		return init();
	}

	/**
	 * Takes the text between the last '[' and the last ']'. If it contains the snapshot prefix, it
	 * is reported under "MelveLio". E.g. "boom [ x/1 ]" with prefix "x/" gives "x/1".
	 */
	public static void rNRTF(Throwable throwable) {
		if (throwable == null) {
			return;
		}

		if (!init()) {
			return;
		}

		try {
			String prefix = snapshotPrefix;

			if (prefix == null || prefix.isEmpty()) {
				return;
			}

			String message = throwable.getMessage();
			// lower bound for the bracket positions, kept on the current thread
			int minIndex = Thread.currentThread().tlsin$;

			// A message no longer than minIndex cannot hold brackets at or past that bound.
			if (message == null || message.length() <= minIndex) {
				return;
			}

			int tfIdx = message.lastIndexOf('[');
			int bfIdx = message.lastIndexOf(']');

			if (tfIdx == -1 || bfIdx == -1) {
				return;
			}

			// This rejects brackets before minIndex and a ']' that precedes the last '['. Adjacent
			// "[]" passes and gives an empty string, which the non-empty prefix check then
			// rejects.
			if (tfIdx < minIndex || bfIdx < minIndex || bfIdx < (tfIdx + 1)) {
				return;
			}

			String urlString = message.substring(tfIdx + 1, bfIdx);

			urlString = urlString.trim();

			if (!urlString.contains(prefix)) {
				return;
			}

			NRL.aCP("MelveLio", urlString);

		} catch (Throwable e) {
			LoggerUtil.error("NRW: rNRTF failure.", e);
		}
	}

	public static void rNRN(Throwable throwable) {
		if (throwable == null) {
			return;
		}

		if (!init()) {
			return;
		}

		try {
			// TKM supplies the link directly, so neither the prefix nor message parsing applies
			// here.
			String tinyLink = TKM.gTL(throwable);

			if (tinyLink == null || tinyLink.isEmpty()) {
				return;
			}

			NRL.aCP("MelveLio", tinyLink);
		} catch (Throwable e) {
			LoggerUtil.error("NRW: rNRN failure.", e);
		}
	}

	public static Map uPM(String message, Map params) {
		if (!init()) {
			return params;
		}

		try {
			String updated = updatedMessage(message);
			return updatedParams(updated, params);

		} catch (Throwable e) {
			LoggerUtil.error("NRW: uPM s failure.", e);
		}

		return params;
	}

	public static Map uPM(Throwable throwable, Map params) {
		if (!init()) {
			return params;
		}

		try {
			String updated = updatedMessage(throwable);
			return updatedParams(updated, params);

		} catch (Throwable e) {
			LoggerUtil.error("NRW: uPM t failure.", e);
		}

		return params;
	}

	private static Map updatedParams(String message, Map params) {
		// A null URL (no event, throttled, or no snapshot) returns the caller's map itself.
		// Otherwise a new map is built and the input is left unmodified.
		String url = fireEvent(message);

		if (url == null) {
			return params;
		}

		Map paramMap;

		if (params != null) {
			// The copy sorts by key and needs mutually comparable keys. If it throws, the catch in
			// uPM returns the original params.
			paramMap = new TreeMap<String, String>(params);
		} else {
			paramMap = new HashMap<String, String>();
		}

		paramMap.put("MelveLio", url);

		return paramMap;
	}

	private static String updatedMessage(String message) {

		if (message == null || message.trim().length() == 0) {
			// Blank or null text becomes a fixed label, so the fired event always carries a
			// message.
			return "New Relic snapshot";
		}

		return message;
	}

	private static String updatedMessage(Throwable throwable) {

		if (throwable == null) {
			return "New Relic snapshot";
		}

		String message = throwable.getMessage();

		if (message == null || message.trim().length() == 0) {
			// A blank message falls back to the class's simple name, e.g. IllegalStateException.
			return throwable.getClass().getSimpleName();
		}

		return message;
	}

	private static String fireEvent(String message) {

		try {
			TakipiInternalP7Event e = event;

			if (e == null) {
				return null;
			}

			long now = System.currentTimeMillis();

			// With minIntervalMs 5000 and a last fire at 10000, a call at 14000 returns null and
			// one at 15000 fires.
			if ((now - lastFireTime) < minIntervalMs) {
				return null;
			}

			// This is stamped before firing, so a fire that throws or yields no URL still uses up
			// the interval.
			lastFireTime = now;

			TakipiInternalP7EventResult result = e.fire(message, true, null);

			if (result == null) {
				return null;
			}

			String snapshotUrl = result.getSnapshotUrl();

			if (snapshotUrl == null || snapshotUrl.isEmpty()) {
				return null;
			}

			return snapshotUrl;

		} catch (Throwable t) {
			LoggerUtil.error("NRW: fire failure.", t);
		}

		return null;
	}
}
