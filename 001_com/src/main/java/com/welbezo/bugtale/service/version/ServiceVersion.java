/*
 * Exposes one shared, unchangeable version constant, 4.86.0, built as a TakipiVersion.
 */
package com.welbezo.bugtale.service.version;

import com.welbezo.common.versioning.TakipiVersion;

public class ServiceVersion {
	public static final TakipiVersion javaVersion = new TakipiVersion(4, 86, 0);
}
