package com.welbezo.bugtale.agent.instrument2;

import java.util.ArrayList;
import java.util.List;

/**
 * The method data behind MH.cmdh/cmdn/gmdh/gmdn. The agent shows nothing of it beyond those four
 * signatures, so this is their plainest working form: each create keeps the method id in a new
 * record and returns the record's index; the getters read a record back by that index.
 */
public final class MethodDataStore {
	private static final List<Long> records = new ArrayList<>();

	public static synchronized int createFromHandle(int methodId) {
		return add(methodId);
	}

	public static synchronized int createFromNative(long methodId) {
		return add(methodId);
	}

	/**
	 * The stored method id followed by the given close flag (1 or 0), context id and method id;
	 * null for an index no create returned.
	 */
	public static synchronized long[] getHandleData(int classId, boolean closeReason, int contextId, long methodId) {
		if (classId < 0 || classId >= records.size()) {
			return null;
		}
		return new long[] { records.get(classId), closeReason ? 1 : 0, contextId, methodId };
	}

	/**
	 * The stored method id, or -1 for an index no create returned.
	 */
	public static synchronized long getNativeData(int classId) {
		if (classId < 0 || classId >= records.size()) {
			return -1;
		}
		return records.get(classId);
	}

	private static int add(long methodId) {
		records.add(methodId);
		return records.size() - 1;
	}
}
