/*
 * Supplies a ZeusClassIterator for one ring id and barrier, which are given either as numbers or
 * parsed from a key, and applies a class filter that defaults to a plain ClassFilter.
 */
package com.welbezo.bugtale.service.zeus.clazz;

import com.welbezo.common.discovery.ClassDiscoverer;
import com.welbezo.common.discovery.filters.ClassFilter;

public class ZeusClassDiscoverer extends ClassDiscoverer {
	private final long ringId;
	private final long barrier;
	private final ClassFilter filter;
	
	public ZeusClassDiscoverer(String key) {
		this(key, new ClassFilter());
	}
	
	public ZeusClassDiscoverer(String key, ClassFilter filter) {
		// A key such as "#12#40" splits into "", "12" and "40", so ring id 12 comes from index 1
		// and barrier 40 from index 2. Fewer than three parts throws
		// ArrayIndexOutOfBoundsException.
		String[] ids = key.split("#");
		this.ringId = Long.valueOf(ids[1]);
		this.barrier = Long.valueOf(ids[2]);
		this.filter = filter;
		reset();
	}
	
	public ZeusClassDiscoverer(long ringId, long barrier) {
		this(ringId, barrier, new ClassFilter());
	}
	
	public ZeusClassDiscoverer(long ringId, long barrier, ClassFilter filter) {
		this.ringId = ringId;
		this.barrier = barrier;
		this.filter = filter;
		reset();
	}
	
	@Override
	protected void createInternalIterator() {
		internalIterator = new ZeusClassIterator(ringId, barrier, filter);
	}
	
	public static boolean isDicovererKey(String key) {
		// Checks only the leading "#"; the rest of the key is not validated.
		return key.startsWith("#");
	}
}
