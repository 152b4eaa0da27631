/*
 * A jar collector that drives three processors per jar: a physical sanitizer, a logical sanitizer
 * and a raw bytecode builder. It sends each class to whichever of them are active through one
 * reused multiplexed visitor. visitJar creates fresh processors and decides which run, visitClass
 * and endVisitClass forward each class to them, and endVisitJar closes them. It then either writes
 * builders and part files into the persistence, or deletes the physical part files. Per-jar state
 * lives in fields, so calls must follow the order visitJar, class pairs, endVisitJar, one jar at a
 * time. A map from hashed logical checksum to demolished checksum accumulates across all jars.
 */
package com.welbezo.bugtale.service.sanitizer;

import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.manager.classpath.building.MutableClasspathEntity;
import com.welbezo.common.discovery.ClassFileData;
import com.welbezo.common.jar.builder.physical.PhysicalBuilderEntry;
import com.welbezo.common.jar.builder.physical.PhysicalJarBuilder;
import com.welbezo.common.jar.collector.JarCollectorData;
import com.welbezo.common.jar.collector.JarDataCollector;
import com.welbezo.common.jar.collector.JarDataPersistence;
import com.welbezo.common.messages.ServiceProto.PResourceUrlType;
import com.welbezo.common.sanitizer.LogicalSanitizer;
import com.welbezo.common.sanitizer.PhysicalSanitizer;
import com.welbezo.common.sanitizer.RawBytecodeBuilder;
import com.welbezo.common.sanitizer.SanitizerUtil;
import com.welbezo.common.util.asm.visitors.multiplex.MultiplexedClassVisitor;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.hash.UniversalHasher;
import com.welbezo.common.util.string.SimpleStringConverter;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.objectweb.asm.ClassVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SanitizerCollector implements JarDataCollector
{
	private static Logger logger = LoggerFactory.getLogger(SanitizerCollector.class);

	/**
	 * Physical parts are capped at 5 * 1024 * 1024 = 5,242,880 bytes, and the raw builder uses the
	 * same cap.
	 */
	private static final int JAR_PHYSICAL_PART_MAXSIZE = 5 * 1024 * 1024;  // 5 MB
	/**
	 * Logical parts are capped at 100 * 1024 = 102,400 bytes.
	 */
	private static final int JAR_LOGICAL_PART_MAXSIZE = 100 * 1024;        //100 KB

	private static final File workFolder = new File(ServiceWorkFolders.SANITIZER);
	private static final File rawWorkFolder;

	static {
		// Both work folders are created once, when the class loads, before any builder writes into
		// them.
		workFolder.mkdirs();

		rawWorkFolder = new File(ServiceWorkFolders.SANITIZER_RAW);
		rawWorkFolder.mkdirs();
	}

	private final SimpleStringConverter converter;
	private final Map<String, MutableClasspathEntity> entities;
	private final String backendJarNonce;
	private final boolean uploadUnsanitizedBytecode;

	/**
	 * Slot 0 holds the physical visitor, slot 1 the logical one and slot 2 the raw one.
	 */
	private final ClassVisitor[] classVisitors;
	private final MultiplexedClassVisitor multiplexedClassVisitor;

	private ClasspathPhysicalSanitizer currPhysicalSanitizer;
	private boolean visitPhysical;
	private boolean shouldUploadPhysicalToBackend;

	private ClasspathLogicalSanitizer currLogicalSanitizer;
	private boolean visitLogical;

	private RawBytecodeBuilder currRawBuilder;
	private boolean visitRaw;

	/**
	 * Keys are UniversalHasher hashes of logical checksums. Two classes whose logical checksums
	 * hash alike keep only the later demolished checksum.
	 */
	private TLongObjectHashMap<String> classChecksumHashToDemolishedChecksum;

	public SanitizerCollector(final SimpleStringConverter converter, final Map<String, MutableClasspathEntity> entities, final String backendJarNonce, final boolean uploadUnsanitizedBytecode)
	{
		this.converter = converter;
		this.entities = entities;
		this.backendJarNonce = backendJarNonce;
		this.uploadUnsanitizedBytecode = uploadUnsanitizedBytecode;

		classVisitors = new ClassVisitor[3];
		// Arrays.asList returns a view backed by the array, so the slots rewritten in visitClass
		// are seen by the multiplexer without rebuilding it.
		multiplexedClassVisitor = new MultiplexedClassVisitor(Arrays.asList(classVisitors));

		classChecksumHashToDemolishedChecksum = new TLongObjectHashMap<String>();
	}

	/**
	 * Returns the live map, which keeps growing as more jars are visited.
	 */
	public TLongObjectHashMap<String> getClassChecksumHashToDemolishedChecksum()
	{
		return classChecksumHashToDemolishedChecksum;
	}

	/**
	 * Serializes the physical builder, writes it into the sanitizer work folder under a name
	 * derived from the jar name, and registers it as JAR_PHYSICAL_BUILDER. I/O errors propagate to
	 * the caller.
	 */
	private void persistPhsyicalBuilder(final String jarName, final PhysicalSanitizer physicalSanitizer, final JarDataPersistence persistence) throws IOException
	{
		final String physicalBuilderName = SanitizerUtil.toPhysicalBuilderFileName(jarName);

		final byte[] physicalBytes = physicalSanitizer.getPhysicalBuilder().build().toByteArray();
		final File physicalFile = new File(workFolder, physicalBuilderName);

		FileUtils.writeByteArrayToFile(physicalFile, physicalBytes);
		persistence.addEntity(jarName, physicalFile, PResourceUrlType.JAR_PHYSICAL_BUILDER);
	}

	private void persistRawPhsyicalBuilder(final String jarName, final RawBytecodeBuilder rawBytecodeBuilder, final JarDataPersistence persistence) throws IOException
	{
		final String physicalBuilderName = SanitizerUtil.toRawPhysicalBuilderFileName(jarName);

		final byte[] physicalBytes = rawBytecodeBuilder.getPhysicalBuilder().build().toByteArray();
		final File physicalFile = new File(rawWorkFolder, physicalBuilderName);

		FileUtils.writeByteArrayToFile(physicalFile, physicalBytes);
		persistence.addEntity(jarName, physicalFile, PResourceUrlType.JAR_RAW_PHYSICAL_BUILDER);
	}

	private void persistLogicalBuilder(final String jarName, final LogicalSanitizer logicalSanitizer, final JarDataPersistence persistence) throws IOException
	{
		final String logicalBuilderName = SanitizerUtil.toLogicalBuilderFileName(jarName);
		final byte[] logicalBytes = logicalSanitizer.getLogicalBuilder().build().toByteArray();
		final File logicalFile = new File(workFolder, logicalBuilderName);

		FileUtils.writeByteArrayToFile(logicalFile, logicalBytes);
		persistence.addEntity(jarName, logicalFile, PResourceUrlType.JAR_LOGICAL_BUILDER);
	}

	private void persistPhysicalEntries(final PhysicalSanitizer physicalSanitizer, final JarDataPersistence persistence)
	{
		persistEntries(physicalSanitizer, persistence, PResourceUrlType.JAR_PHYSICAL_ENTRIES);
	}

	private void persistRawEntries(final RawBytecodeBuilder rawBytecodeBuilder, final JarDataPersistence persistence)
	{
		persistEntries(rawBytecodeBuilder, persistence, PResourceUrlType.JAR_RAW_PHYSICAL_ENTRIES);
	}

	/**
	 * Registers each part file under its part name. The files stay on disk for the persistence to
	 * use.
	 */
	private void persistEntries(final PhysicalJarBuilder jarBuilder, final JarDataPersistence persistence, final PResourceUrlType urlType)
	{
		for (PhysicalBuilderEntry jarEntry : jarBuilder.getPhysicalEntries())
		{
			final String partName = jarEntry.getName();
			final File partFile = jarEntry.getFile();

			persistence.addEntity(partName, partFile, urlType);
		}
	}

	/**
	 * Used when a jar was physically visited but will not be uploaded. Deletion failures are
	 * silent.
	 */
	private void removeEntries(final PhysicalJarBuilder jarBuilder)
	{
		for (PhysicalBuilderEntry jarEntry : jarBuilder.getPhysicalEntries())
		{
			final File partFile = jarEntry.getFile();
			FileUtils.deleteQuietly(partFile);
		}
	}

	/**
	 * The physical builder, logical builder and physical entries are written first, and the raw
	 * builder and raw entries follow only when the raw pass ran. Any failure is rethrown as
	 * IllegalStateException, and entities registered before it stay registered.
	 */
	private void persistSanitizers(final String jarName, final PhysicalSanitizer physicalSanitizer, final LogicalSanitizer logicalSanitizer, final RawBytecodeBuilder rawBytecodeBuilder, final JarDataPersistence persistence)
	{
		try
		{
			persistPhsyicalBuilder(jarName, physicalSanitizer, persistence);
			persistLogicalBuilder(jarName, logicalSanitizer, persistence);

			persistPhysicalEntries(physicalSanitizer, persistence);

			if (visitRaw)
			{
				persistRawPhsyicalBuilder(jarName, rawBytecodeBuilder, persistence);
				persistRawEntries(rawBytecodeBuilder, persistence);
			}
		}
		catch (final Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// JarDataCollector methods

	@Override
	public boolean visitJar(final JarCollectorData jarData)
	{
		// All three processors are replaced for every jar and named by the jar's key, so no
		// per-jar state carries over. The entity map is shared with both sanitizers.
		currPhysicalSanitizer = new ClasspathPhysicalSanitizer(workFolder, jarData.getJar().getKey(), converter, JAR_PHYSICAL_PART_MAXSIZE, backendJarNonce, entities);
		currLogicalSanitizer = new ClasspathLogicalSanitizer(jarData.getJar().getKey(), converter, JAR_LOGICAL_PART_MAXSIZE, entities);
		currRawBuilder = new RawBytecodeBuilder(rawWorkFolder, jarData.getJar().getKey(), converter, JAR_PHYSICAL_PART_MAXSIZE, backendJarNonce);

		// Both checks run unconditionally, so each sanitizer gets its chance to begin its own
		// visit.
		visitPhysical = currPhysicalSanitizer.visitJar(jarData);
		visitLogical = currLogicalSanitizer.visitJar(jarData);

		shouldUploadPhysicalToBackend = currPhysicalSanitizer.shouldUploadJarToBackend(jarData);

		// The raw builder's visitJar is reached only when the first three conditions hold, because
		// of short-circuit evaluation. For example, a SERVICE_NEW jar with unsanitized upload
		// enabled still gets no raw pass, since shouldUploadPhysicalToBackend is false.
		visitRaw = visitPhysical && uploadUnsanitizedBytecode && shouldUploadPhysicalToBackend && currRawBuilder.visitJar(jarData);

		// This only warns; the jar is still processed for the physical side.
		if (visitPhysical && !visitLogical)
			logger.warn("Physical/logical processing mismatch for module ID {} (states: {}).", jarData.getJar().getKey(), jarData.getStates());

		// The jar's classes are walked if either sanitizer is active. The raw pass alone never
		// triggers a walk.
		return visitPhysical || visitLogical;
	}

	@Override
	public void jarVisitationEnded()
	{
		// UNUSED
	}

	@Override
	public void endVisitJar(final JarCollectorData jarData, final JarDataPersistence persistence)
	{
		// Processors are closed in the order physical, logical, raw, and only then are their
		// outputs persisted.
		if (visitPhysical)
			currPhysicalSanitizer.endVisitJar(jarData, persistence);

		if (visitLogical)
			currLogicalSanitizer.endVisitJar(jarData, persistence);

		if (visitRaw)
			currRawBuilder.endVisitJar(jarData, persistence);

		// A NEW jar always forces the physical visit, so whenever this branch runs the physical
		// sanitizer has been visited. A non-NEW jar that was visited has its part files deleted
		// instead.
		if (shouldUploadPhysicalToBackend)
			persistSanitizers(jarData.getJar().getKey(), currPhysicalSanitizer, currLogicalSanitizer, currRawBuilder, persistence);
		else if (visitPhysical)
			removeEntries(currPhysicalSanitizer);
	}

	@Override
	public ClassVisitor visitClass(final ClassFileData classFileData)
	{
		// Every slot is rewritten for each class, so a visitor from an earlier class is never
		// reused.
		final ClassVisitor physicalVisitor = visitPhysical ? currPhysicalSanitizer.visitClass(classFileData) : null;
		final ClassVisitor logicalVisitor = visitLogical ? currLogicalSanitizer.visitClass(classFileData) : null;
		final ClassVisitor rawVisitor = visitRaw ? currRawBuilder.visitClass(classFileData) : null;

		classVisitors[0] = physicalVisitor;
		classVisitors[1] = logicalVisitor;
		classVisitors[2] = rawVisitor;

		// Returns null when no processor wants the class. Otherwise it returns the one shared
		// multiplexer, which is valid only until the next visitClass call.
		if (physicalVisitor == null && logicalVisitor == null && rawVisitor == null)
			return null;

		return multiplexedClassVisitor;
	}

	@Override
	public void endVisitClass(final boolean success)
	{
		if (visitPhysical)
		{
			// The class is closed on the physical side before its checksum pair is read.
			currPhysicalSanitizer.endVisitClass(success);

			// Save checksums
			final Pair<String, String> checksumLogicalToDemolished = currPhysicalSanitizer.getChecksumLogicalToDemolished();

			// A mapping is recorded only when both checksums are present.
			if (checksumLogicalToDemolished.getFirst() != null && checksumLogicalToDemolished.getSecond() != null)
			{
				final long checksumHash = UniversalHasher.hash(checksumLogicalToDemolished.getFirst());
				classChecksumHashToDemolishedChecksum.put(checksumHash, checksumLogicalToDemolished.getSecond());
			}
		}

		if (visitLogical)
			currLogicalSanitizer.endVisitClass(success);

		if (visitRaw)
			currRawBuilder.endVisitClass(success);
	}

	@Override
	public String getName()
	{
		return "Sanitizer Collector";
	}

	@Override
	public String toString()
	{
		// Shows the physical visit flag, the upload flag, and the logical and raw visit flags for
		// the jar currently being processed.
		return String.format("%s (VP: %b, up? %b) (VL: %b) (VR: %b)", getName(), visitPhysical, shouldUploadPhysicalToBackend, visitLogical, visitRaw);
	}
}
