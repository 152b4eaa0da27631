/*
 * A logical sanitizer that checks a shared, checksum-keyed map of classpath entities before
 * visiting a jar. A jar is skipped when its entity already holds both minimized logical entries
 * and jar packages, unless the jar is marked NEW or SERVICE_NEW. After a visit, the sanitizer's
 * results are copied into that entity without replacing data it already has.
 */
package com.welbezo.bugtale.service.sanitizer;

import com.welbezo.bugtale.service.manager.classpath.building.MutableClasspathEntity;
import com.welbezo.common.jar.builder.logical.MinimizedLogicalEntries;
import com.welbezo.common.jar.collector.JarCollectorData;
import com.welbezo.common.jar.collector.JarDataPersistence;
import com.welbezo.common.jar.collector.JarVisitationState;
import com.welbezo.common.sanitizer.LogicalSanitizer;
import com.welbezo.common.util.collections.CollectionUtil;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.util.Collection;
import java.util.Map;

public class ClasspathLogicalSanitizer extends LogicalSanitizer
{
	/**
	 * Keyed by jar checksum and shared with the caller. Entities here are updated in place, but
	 * none are added or removed.
	 */
	private final Map<String, MutableClasspathEntity> entities;

	public ClasspathLogicalSanitizer(final String jarName, final SimpleStringConverter stringConverter, final int maxLogicalPartSizeBytes, final Map<String, MutableClasspathEntity> entities)
	{
		super(jarName, stringConverter, maxLogicalPartSizeBytes);
		this.entities = entities;
	}

	@Override
	public boolean visitJar(final JarCollectorData jarData)
	{
		// Either state forces a visit even when the stored entity is already complete.
		final boolean forceVisit = CollectionUtil.containsAny(jarData.getStates(), JarVisitationState.NEW, JarVisitationState.SERVICE_NEW);
		final MutableClasspathEntity entity = entities.get(jarData.getJar().getChecksum());
		final boolean isEntityValid = entity != null && entity.hasMinimizedLogicalEntries() && entity.hasJarPackages();

		// Returning false here skips the base class visit entirely, so no logical data is produced
		// for this jar.
		if (!forceVisit && isEntityValid)
			return false;

		return super.visitJar(jarData);
	}

	@Override
	public void endVisitJar(final JarCollectorData jarData, final JarDataPersistence persistence)
	{
		super.endVisitJar(jarData, persistence);
		// Runs after the base class's end step, so the entity receives whatever the base class
		// holds once that step has finished.
		finalizeClasspathEntity(jarData.getJar().getChecksum());
	}

	private MutableClasspathEntity getClasspathEntity(final String checksum)
	{
		return entities.get(checksum);
	}

	/**
	 * Does nothing and returns false when no entity is stored for the checksum. The caller ignores
	 * the result.
	 */
	private boolean finalizeClasspathEntity(final String checksum)
	{
		final MutableClasspathEntity entity = getClasspathEntity(checksum);

		if (entity == null)
			return false;

		// Hashes are passed as null, so packages reach the entity only when getJarPackages is
		// non-null.
		updateClasspathEntity(entity, getMinimizedLogicalEntries(), getJarPackages(), null);
		return true;
	}

	/**
	 * Fills gaps and never replaces data that is present. Minimized entries are stored when the
	 * entity has none, or when the entity's entries are empty and the new ones have entries. For
	 * example, stored empty entries plus new entries with content are replaced, but stored entries
	 * with content are kept. Packages are stored only when the entity has none, with the package
	 * list preferred over hashes.
	 */
	private static void updateClasspathEntity(final MutableClasspathEntity entity, final MinimizedLogicalEntries minimizedLogicalEntries, final Collection<String> jarPackages, final Collection<Long> jarPackageHashes)
	{
		final boolean validNewEntries = minimizedLogicalEntries != null && minimizedLogicalEntries.hasEntries();

		if (!entity.hasMinimizedLogicalEntries() || (!entity.getMinimizedLogicalEntries().hasEntries() && validNewEntries))
			entity.setMinimizedLogicalEntries(minimizedLogicalEntries);

		if (!entity.hasJarPackages())
		{
			if (jarPackages != null)
			{
				entity.setJarPackages(jarPackages);
			}
			else if (jarPackageHashes != null)
			{
				entity.setJarPackageHashes(jarPackageHashes);
			}
		}
	}

	public String getName()
	{
		return "Classpath Logical Sanitizer";
	}

}
