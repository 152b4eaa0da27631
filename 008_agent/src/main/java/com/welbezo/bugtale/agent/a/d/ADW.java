/*
 * Turns a captured stack trace into an SDK event and passes the returned snapshot URL on as
 * snapshot data through AD. init must run first to create the event. h then finds the frame just
 * past the snapshot service code, skips frames from the listed prefixes, applies a rate limit,
 * fires the event with a short description of that frame, and hands any non-empty URL to AD.aSD.
 * The interval, the last fire time and the event are static and shared by all callers.
 */
package com.welbezo.bugtale.agent.a.d;

import com.welbezo.bugtale.agent.JavaUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.welbezo.bugtale.agent.sdk.v1.TakipiSdkInterface;
import com.takipi.sdk.v1.internal.agent.shared.p7.bridge.TakipiInternalP7AgentBridge;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7Event;
import com.takipi.sdk.v1.internal.agent.shared.p7.core.events.TakipiInternalP7EventResult;

public class ADW {

	public final static String TYPE_NAME = Type.getInternalName(ADW.class);
	public final static String H_METHOD_NAME = "h";
	/**
	 * Descriptor matches h(Object), so generated code can pass the stack as a plain Object.
	 */
	public final static String H_METHOD_DESC = "(Ljava/lang/Object;)V";
	
	private volatile static boolean initialized;
	private volatile static boolean available;
	
	/**
	 * Default gap of 5000 ms between fired events. i replaces it only with a positive value.
	 */
	private volatile static int minIntervalMillis = 5 * 1000;
	private volatile static long lastFireTime;
	
	private volatile static TakipiInternalP7Event snapshotEvent;
	
	public static boolean init() {
		if (initialized) {
			return available;
		}
		
		synchronized (ADW.class) {
			
			if (initialized) {
				return available;
			}
			
			// available is true only when both the bridge and the event were created.
			available = createSnapshotEvent();
			initialized = true;
		}
		
		return available;
	}
	
	private static boolean createSnapshotEvent() {
		try {
			TakipiInternalP7AgentBridge p7Bridge = 
				TakipiSdkInterface.createP7Bridge("takipi-internal-appd", "takipi-internal-appd-client-id");
			
			if (p7Bridge == null) {
				LoggerUtil.warn("ADW: No bridge.");
				return false;
			}
			
			TakipiInternalP7Event event = p7Bridge.createInternalEvent("AppDynamics Snapshot");
			
			if (event == null) {
				LoggerUtil.warn("ADW: No event.");
				return false;
			}
			
			snapshotEvent = event;
			return true;
			
		} catch (Throwable e) {
			LoggerUtil.error("ADW: SDK failure.", e);
		}
		return false;
	}
	
	public static void i(int minIntervalMillis) {
		if (minIntervalMillis > 0) {
			ADW.minIntervalMillis = minIntervalMillis;
		}
	}
	
	public static void h(Object snapshotStack) {
		
		// Anything other than a StackTraceElement array, including null, is ignored.
		if (!(snapshotStack instanceof StackTraceElement[])) {
			return;
		}
		
		// h never creates the event itself, so init must already have run.
		if (!initialized) {
			LoggerUtil.error("ADW: Uninitialized");
			return;
		}
		
		try {
			StackTraceElement[] frames = (StackTraceElement[])snapshotStack;
			
			StackTraceElement frame = findCallerFrame(frames);
			
			if (frame == null) {
				return;
			}
			
			long now = System.currentTimeMillis();
			
			// Example: after a fire at t=10000, a call at 14000 is dropped because 4000 < 5000,
			// and a call at 15000 goes ahead.
			if (now - lastFireTime < minIntervalMillis) { // rate limit
				return;
			}
			
			// Recorded before firing, so a fire that throws or returns no URL still uses up the
			// interval.
			lastFireTime = now;
			
			String frameDescription = describeFrame(frame);
			
			String arcLink = fireSnapshot(frameDescription);
			
			if ((arcLink == null) || (arcLink.isEmpty())) {
				return;
			}
			
			reportLink(arcLink);
			
		} catch (Throwable e) {
			LoggerUtil.error("ADW: H failure.", e);
		}
	}
	
	private static int findSnapshotFrameIndex(StackTraceElement[] frames) {
		// Only the first five frames are searched, and an array shorter than five is searched
		// whole.
		int limit = Math.min(5, frames.length);
		
		for (int i = 0; i < limit; i++) { // check the first 5 frames
			StackTraceElement frame = frames[i];
			String className = frame.getClassName();
			
			if (className.startsWith("com.singularity.ee.agent.appagent.services.snapshot")) {
				return i;
			}
		}
		
		return -1;
	}
	
	private static StackTraceElement findCallerFrame(StackTraceElement[] frames) {
		
		int i = findSnapshotFrameIndex(frames);
			
		if (i < 0) {
			return null;
		}
		
		// Starts just past the snapshot frame and skips frames whose class names begin with the
		// listed prefixes. Returns null if only such frames remain.
		i++;
		
		while (i < frames.length) {
			
			StackTraceElement frame = frames[i];
			
			String className = frame.getClassName();
			
			if (className.startsWith("java") ||
				className.startsWith("sun") ||
				className.startsWith("ibm") ||
				className.startsWith("com.singularity")) {
				
				i++;
				continue;
			}
			
			return frame;
		}
		
		return null;
	}
	
	private static String describeFrame(StackTraceElement frame) {
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(JavaUtil.toSimpleClassName(frame.getClassName()));
		builder.append(".");
		builder.append(frame.getMethodName());
		
		if (frame.getLineNumber() > 0) {
			builder.append("(Line ");
			builder.append(frame.getLineNumber());
			builder.append(")");
		}
		
		return builder.toString();
	}
	
	private static String fireSnapshot(String snapshotDescription) {
		
		if (snapshotEvent == null) {
			return null;
		}
		
		String eventDescription = "AppDynamics snapshot for " + snapshotDescription;
		
		TakipiInternalP7EventResult result = snapshotEvent.fire(eventDescription,
			true, null);
			
		if (result == null) {
			return null;
		}
		
		// Null when the event or the result is missing, and h treats null and empty URLs the same.
		return result.getSnapshotUrl();
	}
	
	private static void reportLink(String arcLink) {
		
		if ((arcLink == null) || (arcLink.isEmpty())) {
			return;
		}
		
		AD.aSD("Bugtale ARC Link", arcLink);
	}
}
