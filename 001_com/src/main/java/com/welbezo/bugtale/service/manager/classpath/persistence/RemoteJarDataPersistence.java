/*
 * Collects local files to upload as remote persistence entities, keyed by each entity's toKey so a
 * repeated key replaces the earlier entry. persist hands the whole map to
 * RemotePersistenceManager. takeOwnership renames the files with a timestamp suffix and repoints
 * the entries. toProto and loadFromProto save and restore the set, and deleteEntityFiles removes
 * the local files that the entries point to.
 */
package com.welbezo.bugtale.service.manager.classpath.persistence;

import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.manager.classpath.building.log.ClasspathBuildingStory;
import com.welbezo.bugtale.service.persistence.RemotePersistenceEntity;
import com.welbezo.bugtale.service.persistence.RemotePersistenceManager;
import com.welbezo.common.jar.collector.JarDataPersistence;
import com.welbezo.common.messages.ServiceProto.PRemoteJarDataPersistence;
import com.welbezo.common.messages.ServiceProto.PRemotePersistenceEntity;
import com.welbezo.common.messages.ServiceProto.PResourceUrlType;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteJarDataPersistence implements JarDataPersistence {
	private static final Logger logger = LoggerFactory.getLogger(RemoteJarDataPersistence.class);
	
	/**
	 * A sorted map, so toProto lists entities in key order.
	 */
	private final Map<String, RemotePersistenceEntity> entities = Maps.newTreeMap();
	private final ClasspathBuildingStory story;

	public RemoteJarDataPersistence(ClasspathBuildingStory story) {
		this.story = story;
	}
	
	public boolean isEmpty() {
		return entities.isEmpty();
	}

	@Override
	public void addEntity(String name, File localFile, PResourceUrlType type) {
		RemotePersistenceEntity entity = new RemotePersistenceEntity(name, localFile, type);
		entities.put(entity.toKey(), entity);
	}

	public boolean persist() {
		Set<String> succeedEntities = RemotePersistenceManager.getInstance().uploadEntities(entities, story);
		// Only counts are compared: with 3 entities, 3 returned keys give true and 2 give false;
		// an empty map with an empty result gives true.
		return succeedEntities.size() == entities.size();
	}

	/**
	 * Each file is moved to its absolute path plus "." and the current milliseconds, e.g.
	 * "/tmp/a.jar" becomes "/tmp/a.jar.<millis>", with one suffix shared by all files in a call.
	 * If a move fails midway, earlier entries already point at moved files and later ones at the
	 * originals, and false is returned.
	 */
	public boolean takeOwnership() {
		try {
			long time = System.currentTimeMillis();
			String postfix = "." + time;
			
			for (Map.Entry<String, RemotePersistenceEntity> entry : entities.entrySet()) {
				RemotePersistenceEntity entity = entry.getValue();
				File sourceFile = entity.getLocalFile();
				File ownedFile = new File(sourceFile.getAbsoluteFile() + postfix);
				
				FileUtils.moveFile(sourceFile, ownedFile);
				
				// Replacing the value through the entry is allowed while iterating, and it makes
				// later uploads and deletes use the moved file.
				entry.setValue(new RemotePersistenceEntity(entity.getName(), ownedFile, entity.getType()));
			}
		} catch (Exception ex) {
			logger.error("Module data persistence failed to take ownership of module entities.", ex);
			return false;
		}
		
		return true;
	}

	public PRemoteJarDataPersistence toProto() {
		PRemoteJarDataPersistence.Builder result = PRemoteJarDataPersistence.newBuilder();

		for(RemotePersistenceEntity entity : entities.values()) {
			result.addEntities(entity.toProto());
		}
		
		return result.build();
	}

	public void loadFromProto(PRemoteJarDataPersistence remoteJarDataPersistence) {
		for(PRemotePersistenceEntity entityProto : remoteJarDataPersistence.getEntitiesList()) {
			RemotePersistenceEntity entity = RemotePersistenceEntity.fromProto(entityProto);
			
			// Entries that fromProto cannot rebuild are skipped silently, and loaded entries merge
			// into any already in the map.
			if (entity != null) {
				entities.put(entity.toKey(), entity);
			}
		}
	}

	public void deleteEntityFiles() {
		for (Map.Entry<String, RemotePersistenceEntity> entry : entities.entrySet()) {
			RemotePersistenceEntity entity = entry.getValue();
			File localFile = entity.getLocalFile();
			
			// Files already gone are skipped, and a failed delete is only logged; the map entries
			// stay in place either way.
			if (localFile.exists()) {
				if (!FileUtils.deleteQuietly(localFile)) {
					logger.error("Error deleting remote module persistence file: {}.", localFile);
				}
			}
		}
	}

}
