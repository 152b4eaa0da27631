/*
 * Maps a discoverer key back to a ClassIterator. Keys that ZeusClassDiscoverer recognizes get a
 * new discoverer with the given filter, and any other key yields null, which callers must handle.
 */
package com.welbezo.bugtale.service.manager.classpath.entity;

import com.welbezo.bugtale.service.zeus.clazz.ZeusClassDiscoverer;
import com.welbezo.common.discovery.ClassIterator;
import com.welbezo.common.discovery.filters.ClassFilter;

public class EntityClassDiscovererFactory {
	public static ClassIterator createDiscovererByKey(String dicovererKey, ClassFilter filter) {
		// Check Zeus discoverers
		if (ZeusClassDiscoverer.isDicovererKey(dicovererKey)) {
			return new ZeusClassDiscoverer(dicovererKey, filter);
		} else {
			return null;
		}
	}

	public static ClassIterator createZeusDiscoverer(long ringId, long barrier) {
		return new ZeusClassDiscoverer(ringId, barrier);
	}
}
