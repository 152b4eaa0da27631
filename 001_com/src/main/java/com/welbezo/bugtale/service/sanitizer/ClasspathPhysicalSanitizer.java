/*
 * A physical sanitizer built with the service's configured maximum demolished method size. It
 * skips a jar under the same rule as the logical sanitizer: the entity stored for the jar's
 * checksum in the shared map must be complete and the jar must not be marked new. It also reports
 * whether a jar's output should be uploaded.
 */
package com.welbezo.bugtale.service.sanitizer;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.bugtale.service.manager.classpath.building.MutableClasspathEntity;
import com.welbezo.common.jar.collector.JarCollectorData;
import com.welbezo.common.jar.collector.JarVisitationState;
import com.welbezo.common.sanitizer.PhysicalSanitizer;
import com.welbezo.common.util.collections.CollectionUtil;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.io.File;
import java.util.Map;

public class ClasspathPhysicalSanitizer extends PhysicalSanitizer
{
	private final Map<String, MutableClasspathEntity> entities;

	public ClasspathPhysicalSanitizer(final File folder, final String jarName, final SimpleStringConverter stringConverter, final int maxPhysicalPartSizeBytes, final String backendJarNonce, final Map<String, MutableClasspathEntity> entities)
	{
		// The demolished method size limit comes from service configuration, not from the caller.
		super(folder, jarName, stringConverter, maxPhysicalPartSizeBytes, backendJarNonce, ServiceConfigHelper.maxDemolishedMethodSize());
		this.entities = entities;
	}

	public boolean visitJar(final JarCollectorData jarData)
	{
		final boolean forceVisit = CollectionUtil.containsAny(jarData.getStates(), JarVisitationState.NEW, JarVisitationState.SERVICE_NEW);
		final MutableClasspathEntity entity = entities.get(jarData.getJar().getChecksum());
		final boolean isEntityValid = entity != null && entity.hasMinimizedLogicalEntries() && entity.hasJarPackages();

		if (!forceVisit && isEntityValid)
			return false;

		// The visit starts only after the skip check passes, so a skipped jar has no begun visit.
		beginVisitJar();
		return true;
	}

	public boolean shouldUploadJarToBackend(final JarCollectorData jarCollectorData)
	{
		// Only NEW counts here, not SERVICE_NEW, so a SERVICE_NEW jar is visited but its output is
		// not uploaded.
		return jarCollectorData.getStates().contains(JarVisitationState.NEW);
	}

	public String getName()
	{
		return "Classpath Physical Sanitizer";
	}
}
