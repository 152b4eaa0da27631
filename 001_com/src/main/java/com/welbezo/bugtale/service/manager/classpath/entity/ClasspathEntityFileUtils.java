/*
 * Stores each entity as a compressed protobuf file named after its ID with a ".proto.data" suffix
 * in the entities folder given by ClasspathsManager. save serializes through the entity's toProto,
 * compresses the bytes and writes them. The read methods decompress the file and parse it as
 * either the full or the lite message. Read failures are logged and turn into null rather than
 * exceptions.
 */
package com.welbezo.bugtale.service.manager.classpath.entity;

import com.welbezo.bugtale.service.manager.classpath.ClasspathEntitiesMap;
import com.welbezo.bugtale.service.manager.classpath.ClasspathsManager;
import com.welbezo.common.jar.builder.logical.MinimizedLogicalEntries;
import com.welbezo.common.messages.ServiceProto.PClasspathEntity;
import com.welbezo.common.messages.ServiceProto.PClasspathEntityLite;
import com.welbezo.common.util.zip.CompressionUtils;

import gnu.trove.set.TLongSet;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathEntityFileUtils {
	private static final Logger logger = LoggerFactory.getLogger(ClasspathEntitiesMap.class);

	public static File getFile(String jarId) {
		String folderPath = ClasspathsManager.getEntitiesFolder().getPath();
		String fileName = jarId + ".proto.data";

		return new File(folderPath, fileName);
	}

	private static byte[] readBytes(String jarId) {
		File entityFile = getFile(jarId);
		// A missing or unreadable file returns null without logging; only failures after this
		// check are logged.
		if (!entityFile.canRead()) {
			return null;
		}

		try {
			byte[] compressed = FileUtils.readFileToByteArray(entityFile);
			byte[] dataBytes = CompressionUtils.decompress(compressed);
			return dataBytes;
		} catch (Exception e) {
			logger.error("Problem reading module entity {} from file: {}.", jarId, entityFile, e);
			return null;
		}
	}

	public static PClasspathEntityLite readEntityLiteProto(String jarId) {
		byte[] dataBytes = readBytes(jarId);
		if (dataBytes == null) {
			return null;
		}

		try {
			// Unlike readEntityProto, this parse leaves the file's modification time unchanged.
			return PClasspathEntityLite.parseFrom(dataBytes);
		} catch (Exception e) {
			logger.error("Error parsing module entity lite buffer for {} ({} bytes).", jarId, dataBytes.length, e);
			return null;
		}
	}

	public static PClasspathEntity readEntityProto(String jarId) {
		byte[] dataBytes = readBytes(jarId);
		if (dataBytes == null) {
			return null;
		}

		try {
			// If touching the file throws after a good parse, the catch below logs it as a parse
			// error and null is returned.
			PClasspathEntity entityProto = PClasspathEntity.parseFrom(dataBytes);

			// Update the "last modified" time
			FileUtils.touch(getFile(jarId));

			return entityProto;
		} catch (Exception e) {
			logger.error("Error parsing module entity buffer for {} ({} bytes).", jarId, dataBytes.length, e);
			return null;
		}
	}

	public static boolean save(ClasspathEntity entity, MinimizedLogicalEntries minimizedLogicalEntries, TLongSet packages) {
		// toProto throws when the ID, minimized entries or packages are missing; that exception is
		// not caught here, and only a failed write returns false.
		PClasspathEntity entityProto = entity.toProto(minimizedLogicalEntries, packages);

		byte[] bytes = entityProto.toByteArray();
		byte[] compressed = CompressionUtils.compress(bytes);

		File file = getFile(entity.getId());
		File folderPath = new File(file.getParent());
		folderPath.mkdirs();

		try {
			FileUtils.writeByteArrayToFile(file, compressed);
			return true;
		} catch (IOException e) {
			logger.error("Error saving module entity to file: {}.", file, e);
			return false;
		}
	}
}
